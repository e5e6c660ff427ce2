/*
 * The static show stores the close callback on a new instance and then shows it. Cancel goes
 * straight to close; register validates the field, stores the POI id, shows a progress dialog and
 * asks AdyenManager to activate the payment provider. On success the dialog closes on the UI
 * thread. On failure the progress dialog goes away, the Adyen data is cleared and the error is
 * shown, while the dialog stays open for another try. close is the only place mOnClosed runs.
 */
package com.velmeren.UI.Shared.Scanner.Adyen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.Callback;

/**
 * Boards a device that is not itself an Adyen terminal to one: the terminal's POI id is scanned
 * (a scanner types it into the field) or typed, kept, and activated through the server. The
 * callback runs when the dialog closes, registered or not.
 */
public class AdyenRegisterDeviceDialog extends PopupFragment {

    /**
     * Run by close, after the dismiss.
     */
    private Runnable mOnClosed;
    private EditText mPoiIdEditText;

    public static AdyenRegisterDeviceDialog show(FragmentManager fragmentManager, Runnable onClosed) {
        AdyenRegisterDeviceDialog dialog = new AdyenRegisterDeviceDialog();
        dialog.mOnClosed = onClosed;
        PopupFragment.show(fragmentManager, dialog);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_adyen_register_device, container, false);
        mPoiIdEditText = view.findViewById(R.id.poi_id_edit_text);
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> close());
        view.findViewById(R.id.register_button).setOnClickListener(v -> register());
        return view;
    }

    private void register() {
        // Trimmed, so a scanned value that ends in whitespace still gives the bare id.
        String poiId = mPoiIdEditText.getText().toString().trim();
        // An empty field shows the hint as an error on the field, and nothing is stored or sent.
        if (TextUtils.isEmpty(poiId)) {
            mPoiIdEditText.setError(getString(R.string.adyen_register_device_hint));
            return;
        }

        // Stored before the activation request starts.
        Settings.putString(AdyenManager.POI_ID_KEY, poiId);
        ICProgressDialog.processing();
        AdyenManager.activatePaymentProvider(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ICProgressDialog.dismiss();
                // close dismisses the fragment and runs mOnClosed, so it is posted to the UI
                // thread rather than run wherever the callback arrives.
                ThreadsHelper.runOnUiThread(() -> close());
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                // A refused terminal is not kept.
                AdyenManager.clearData();
                // With a null exception no alert appears; the progress dialog is already gone and
                // the dialog stays open.
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        });
    }

    public void close() {
        // Allowing state loss lets the dismiss go through even after the host's state has been
        // saved, for example when a request finishes while the activity is in the background.
        dismissAllowingStateLoss();
        if (mOnClosed != null) {
            mOnClosed.run();
        }
    }
}
