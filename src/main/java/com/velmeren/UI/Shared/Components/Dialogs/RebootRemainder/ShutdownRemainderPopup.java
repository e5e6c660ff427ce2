package com.velmeren.UI.Shared.Components.Dialogs.RebootRemainder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;

/**
 * At the end of the day (the drawer close), reminds the user to shut the device down when it has
 * run long enough to need a restart (ICDevice.isRebootNeeded); the next step runs once the
 * reminder is closed, or at once when no reminder is needed.
 */
public class ShutdownRemainderPopup extends DialogFragment {

    private static final String TAG = "ShutdownRemainderPopup";

    private Runnable mOnClosed;

    public static void showIfNeeded(FragmentManager fragmentManager, Runnable onClosed) {
        if (!ICDevice.isRebootNeeded() || fragmentManager == null || fragmentManager.isStateSaved()) {
            if (onClosed != null) {
                onClosed.run();
            }
            return;
        }
        ShutdownRemainderPopup popup = new ShutdownRemainderPopup();
        popup.mOnClosed = onClosed;
        popup.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CustomDialogBuilder(requireActivity())
                .setTitle(R.string.shutdown_reminder_title)
                .setMessage(R.string.shutdown_reminder_message)
                .setPositiveButton(R.string.app_general_ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Runnable onClosed = mOnClosed;
        mOnClosed = null;
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
