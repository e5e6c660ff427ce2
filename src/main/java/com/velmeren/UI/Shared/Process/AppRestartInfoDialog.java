/*
 * A dialog fragment with a title, a message and an OK button that simply closes it. It is added
 * only through the static show, under a fixed tag.
 */
package com.velmeren.UI.Shared.Process;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;

/**
 * Tells the user the app has been started again after it stopped unexpectedly
 * (AppProcessManager's ACTION_APP_PROCESS_TERMINATED); shown once however often it is asked.
 */
public class AppRestartInfoDialog extends DialogFragment {

    /**
     * The fixed tag used to find a copy of this dialog that has already been added.
     */
    private static final String TAG = "AppRestartInfoDialog";

    public static void show(FragmentManager fragmentManager) {
        // Nothing is shown when there is no manager, or when the manager's state is already saved,
        // since committing then would throw IllegalStateException. It is also skipped when a
        // dialog under TAG is already present, which is what keeps it to one copy.
        if (fragmentManager == null || fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        new AppRestartInfoDialog().show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws if the fragment is not attached, so the dialog can only be built
        // while it is attached.
        return new CustomDialogBuilder(requireActivity())
                .setTitle(R.string.app_restart_info_title)
                .setMessage(R.string.app_restart_info_message)
                .setPositiveButton(R.string.app_general_ok, null)
                .create();
    }
}
