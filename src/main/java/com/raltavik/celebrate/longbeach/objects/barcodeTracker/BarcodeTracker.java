package com.raltavik.celebrate.longbeach.objects.barcodeTracker;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode seen by the detector and hands it to the listener when it first appears.
 * Called on the detector's thread.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private static final String TAG = BarcodeTracker.class.getSimpleName();

    private final BarcodeTackerDetectedListener mListener;

    public BarcodeTracker(BarcodeTackerDetectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (mListener != null) {
            mListener.onDetected(item);
        }
    }
}
