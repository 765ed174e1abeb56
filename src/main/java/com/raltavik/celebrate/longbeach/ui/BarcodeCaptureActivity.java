/*
 * Scans barcodes with the back camera and returns the first one found as this activity's result.
 * The camera source is built once the camera permission is held, either in onCreate or after the
 * grant. It is started only when it exists and the preview surface has been created, and
 * startCameraSource checks both, so whichever event comes last starts the camera. Detections
 * arrive on the detector's thread and are moved to the UI thread before the result is set.
 * Destroying the surface stops the camera, and onDestroy releases it.
 */
package com.raltavik.celebrate.longbeach.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.raltavik.celebrate.longbeach.objects.barcodeTracker.BarcodeTackerDetectedListener;
import com.raltavik.celebrate.longbeach.objects.barcodeTracker.BarcodeTracker;
import com.raltavik.celebrate.longbeach.utilities.Log;

import java.io.IOException;

/**
 * Shows the camera preview and scans for barcodes. The first barcode found is returned to the
 * caller under the extra "Barcode" with result code CommonStatusCodes.SUCCESS.
 * Extras read: "AutoFocus" and "UseFlash" (booleans).
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTackerDetectedListener {
    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    /**
     * onRequestPermissionsResult ignores results whose request code differs from this one.
     */
    private static final int RC_CAMERA_PERMISSION = 2;

    private SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    /**
     * True between surfaceCreated and surfaceDestroyed; the camera is started only while it holds.
     */
    private boolean mSurfaceReady = false;
    /**
     * Read and written only on the UI thread, so the check and set in onDetected need no lock.
     */
    private boolean mDetected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(mSurfaceCallback);
        setContentView(mSurfaceView);

        // With the permission already held, the source is built now and surfaceCreated starts it
        // later.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    RC_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults, as when the request is cancelled, counts as denied, and the
        // activity finishes without setting a result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            // The surface may already exist at this point, so a start is tried at once; otherwise
            // surfaceCreated does it.
            startCameraSource();
        } else {
            Log.w(TAG, "Camera permission denied");
            finish();
        }
    }

    private void createCameraSource() {
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        try {
            BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
            // The MultiProcessor makes one BarcodeTracker per barcode it sees, all reporting to
            // this activity, so one scan can bring several onDetected calls.
            detector.setProcessor(new MultiProcessor.Builder<>(new MultiProcessor.Factory<Barcode>() {
                @Override
                public Tracker<Barcode> create(Barcode barcode) {
                    return new BarcodeTracker(BarcodeCaptureActivity.this);
                }
            }).build());

            if (!detector.isOperational()) {
                // The detector's native parts may still be downloading; it starts working once
                // they arrive.
                Log.w(TAG, "Barcode detector is not operational yet");
            }

            if (useFlash) {
                Log.w(TAG, "CameraSource has no flash setting; flash is not used");
            }

            mCameraSource = new CameraSource.Builder(this, detector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(autoFocus)
                    .build();
        } catch (RuntimeException e) {
            // On failure mCameraSource stays null, so startCameraSource returns at once and no
            // preview runs.
            Log.e(TAG, "Cannot create the barcode camera source", e);
        }
    }

    private void startCameraSource() {
        // Both conditions are needed, because permission and surface creation can complete in
        // either order.
        if (mCameraSource == null || !mSurfaceReady) {
            return;
        }
        try {
            mCameraSource.start(mSurfaceView.getHolder());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start the camera", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
            // Cleared so that a later surface callback finds no released source to stop or start.
            mCameraSource = null;
        }
    }

    /**
     * Called by the tracker, on the detector's thread, for each new barcode. Only the first one
     * is returned.
     */
    @Override
    public void onDetected(final Barcode barcode) {
        // setResult and finish run on the UI thread, not on the detector thread that calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDetected) {
                    return;
                }
                mDetected = true;
                Intent data = new Intent();
                data.putExtra("Barcode", barcode);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceReady = true;
            startCameraSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceReady = false;
            // Only stopped, not released, so a recreated surface can start the same source again.
            if (mCameraSource != null) {
                mCameraSource.stop();
            }
        }
    };
}
