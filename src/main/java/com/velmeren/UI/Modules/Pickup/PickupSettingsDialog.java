/*
 * Shows one checkbox bound to the Settings flag for the pickup print button. The flag is read when
 * the dialog is built and written only on OK, after which the listener set beforehand is notified.
 */
package com.velmeren.UI.Modules.Pickup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * The pickup list's settings: whether its tickets pages show a print button. The listener runs
 * after a save, so the list is shown again with the setting.
 */
public class PickupSettingsDialog extends ICDialogFragment {

    public interface Listener {
        void onSettingsSaved();
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The checkbox is built in code and captured by the OK handler, which reads its state when
        // pressed. Cancel has no handler and leaves the stored flag unchanged.
        final CheckBox printButtonBox = new CheckBox(getActivity());
        printButtonBox.setText(R.string.pickup_settings_show_print_button);
        printButtonBox.setChecked(Settings.getBool(Settings.SHOW_PRINT_BUTTON_FOR_PICKUP_ORDERS));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pickup_settings_title)
                .setView(printButtonBox)
                .setNegativeButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.app_general_ok, (dialog, which) -> {
                    Settings.putBool(Settings.SHOW_PRINT_BUTTON_FOR_PICKUP_ORDERS, printButtonBox.isChecked());
                    // Without a listener the setting is still saved, just with no callback.
                    if (mListener != null) {
                        mListener.onSettingsSaved();
                    }
                })
                .create();
    }
}
