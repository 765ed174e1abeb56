package com.raltavik.celebrate.longbeach.objects.barcodeTracker;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives one Barcode per call, even though the parameter name is plural.
 */
public interface BarcodeTackerDetectedListener {
    void onDetected(Barcode barcodes);
}
