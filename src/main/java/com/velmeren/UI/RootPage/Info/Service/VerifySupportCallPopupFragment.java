/*
 * Keeps the support phone number in the fragment's arguments and formats it into an alert with a
 * single done button.
 */
package com.velmeren.UI.RootPage.Info.Service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Shows the support phone number the server gave, so the user can check that a caller who says
 * they are support calls from it.
 */
public class VerifySupportCallPopupFragment extends DialogFragment {
    private static final String PHONE_NUMBER_KEY = "PHONE_NUMBER_KEY";

    public static void show(String supportPhoneNumber, FragmentManager fragmentManager) {
        VerifySupportCallPopupFragment fragment = new VerifySupportCallPopupFragment();
        Bundle arguments = new Bundle();
        // The number is stored in arguments rather than a field, so it survives the system
        // recreating the dialog.
        arguments.putString(PHONE_NUMBER_KEY, supportPhoneNumber);
        fragment.setArguments(arguments);
        fragment.show(fragmentManager, "VerifySupportCallPopupFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment has no arguments, which happens if it is created
        // without going through show.
        String phoneNumber = requireArguments().getString(PHONE_NUMBER_KEY);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.info_verify_support_call)
                .setMessage(LocalizationManager.getString(R.string.verify_support_call_message, phoneNumber))
                .setPositiveButton(R.string.app_general_done, null)
                .create();
    }
}
