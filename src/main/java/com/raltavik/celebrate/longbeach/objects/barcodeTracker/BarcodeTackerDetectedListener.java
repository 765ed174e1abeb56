package com.raltavik.celebrate.longbeach.objects.barcodeTracker;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives one Barcode per call.
 */
public interface BarcodeTackerDetectedListener {
    void onDetected(Barcode barcode);
}
