/*
 * Formats the app version, the device id and the current company's name and id into one about
 * message, shown in an alert with a single done button.
 */
package com.velmeren.UI.RootPage.Info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Shows the app version, this device and the current location, for support calls.
 */
public class AboutDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DBCompany company = DBCompany.currentCompany();
        // With no current company the name shows as "-" and the id as 0, so the format still gets
        // all four arguments.
        String message = LocalizationManager.getString(R.string.about_message,
                LocalizationManager.getAppVersion(),
                ICDevice.getDeviceId(),
                company != null ? company.name : "-",
                company != null ? company.id : 0);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.info_about)
                .setMessage(message)
                .setPositiveButton(R.string.app_general_done, null)
                .create();
    }
}
