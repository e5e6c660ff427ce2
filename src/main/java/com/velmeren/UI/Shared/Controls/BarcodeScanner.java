/*
 * Reuses the camera helper to run a barcode scan instead of a photo capture. scanBarcode picks a
 * camera with getAvailableCameraId and launches the ZXing scanner from the stored fragment. The
 * fragment must forward its activity result to handleActivityResult, which reports the decoded
 * text through the same photo callback.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class BarcodeScanner extends FranposCamera {

    public BarcodeScanner(Context context, Fragment fragment, CameraCallback callback) {
        super(context, fragment, callback);
    }

    public void scanBarcode(Context context) {
        int cameraId = getAvailableCameraId(context);
        // With no usable camera the scan silently doesn't start.
        if (cameraId == NO_CAMERA) {
            return;
        }

        try {
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(mFragment);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt(LocalizationManager.getString(R.string.scan_barcode));
            integrator.setCameraId(cameraId);
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        } catch (Exception e) {
            LogManager.log("Error opening camera: " + e.getMessage());
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent runs first so capture and crop results are still handled there.
        super.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null && result.getContents() != null) {
                String contents = result.getContents();
                // The bitmap argument is null and the scanned text travels in the fileName
                // parameter.
                mCallback.onPhotoTaken(null, contents);
            } else {
                LogManager.log("The user canceled the scan or something went wrong");
            }
        }
    }
}
