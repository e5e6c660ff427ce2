/*
 * Builds a three-button alert for the update version that UpdateManager reports. Update hands off
 * to UpdateManager.onUpdate. Release notes passes the parent fragment manager, so UpdateManager
 * shows them from the screen under this dialog. Cancel only closes the dialog.
 */
package com.velmeren.UI.Modules.Update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * The update prompt: names the new version the server offers and starts the update or shows the
 * release notes.
 */
public class AppUpdateDialogFragment extends DialogFragment {

    /**
     * Shown under a fixed tag, so the dialog can be found by that tag in the fragment manager.
     */
    public static void show(FragmentManager fragmentManager) {
        new AppUpdateDialogFragment().show(fragmentManager, "AppUpdateDialogFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_update_available)
                .setMessage(LocalizationManager.getString(R.string.app_update_message, UpdateManager.getNewAppVersion()))
                .setPositiveButton(R.string.info_update, (dialog, which) -> UpdateManager.onUpdate())
                .setNeutralButton(R.string.info_release_notes, (dialog, which) -> UpdateManager.onReleaseNotes(getParentFragmentManager()))
                .setNegativeButton(R.string.app_general_cancel, null)
                .create();
    }
}
