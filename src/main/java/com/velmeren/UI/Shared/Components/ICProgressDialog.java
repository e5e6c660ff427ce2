/*
 * Tracks one app-wide progress dialog, shown on the activity that ActivityManagerBase supplies.
 * The resource-id overloads resolve their strings through LocalizationManager and all lead to
 * show(String, String, Integer). That method builds the dialog with createDialog and hands it to
 * show(ProgressDialog), which dismisses any dialog held in sCurrentDialog before showing and
 * tracking the new one. updateProgress and dismiss then act on the latest tracked dialog.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public final class ICProgressDialog extends ActivityManagerBase {
    /**
     * The dialog shown most recently through show(ProgressDialog); dismiss sets it back to null.
     */
    private static ProgressDialog sCurrentDialog;

    public static ProgressDialog processing() {
        return show(R.string.processing, R.string.processing_your_data);
    }

    public static ProgressDialog show(int title) {
        return show(LocalizationManager.getString(title), null, null);
    }

    public static ProgressDialog show(int title, int message) {
        return show(title, message, null);
    }

    public static ProgressDialog show(int title, int message, Integer maxProgress) {
        return show(
                LocalizationManager.getString(title),
                LocalizationManager.getString(message),
                maxProgress
        );
    }

    public static ProgressDialog loading() {
        return loading(R.string.please_wait);
    }

    public static ProgressDialog loading(int message) {
        return show(R.string.loading, message);
    }

    public static ProgressDialog createDialog(String title, String message, Integer maxProgress) {
        Activity activity = getActivity();
        // Returns null when there is no current activity, and show(String, String, Integer) passes
        // that null back to the caller, so callers must check the result.
        if (activity == null) {
            return null;
        }

        ProgressDialog dialog = new ProgressDialog(activity) {
            @Override
            public void onBackPressed() {
                // The dialog is not cancelable, so the base back handling leaves it open. The back
                // press is passed on to the current activity instead.
                super.onBackPressed();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        };
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setIndeterminate(true);
        // A max switches the dialog to a determinate horizontal bar. The null number format hides
        // the count text, such as "40/100".
        if (maxProgress != null) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgressNumberFormat(null);
            dialog.setIndeterminate(false);
            dialog.setMax(maxProgress);
        }

        return dialog;
    }

    public static ProgressDialog show(String title, String message, Integer maxProgress) {
        LogManager.log("Showing progress dialog '%s': '%s'", title, message);

        ProgressDialog dialog = createDialog(title, message, maxProgress);
        if (dialog == null) {
            return null;
        }

        show(dialog);

        return dialog;
    }

    public static void show(ProgressDialog dialog) {
        // Dismissing first keeps only one tracked dialog on screen. Otherwise the earlier dialog
        // would stay up with no reference left to close it.
        dismiss();

        dialog.show();
        sCurrentDialog = dialog;

        Window window = dialog.getWindow();
        if (window != null) {
            ICDevice.showDeviceBars(window.getDecorView());
        }
    }

    public static void updateProgress(int progress) {
        // Ignored when no dialog is tracked or the tracked one is no longer showing.
        if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
            sCurrentDialog.setProgress(progress);
        }
    }

    public static void dismiss() {
        if (sCurrentDialog == null) {
            return;
        }

        // Any exception from dismiss is ignored, and the reference is cleared anyway, so the next
        // show starts fresh.
        try {
            sCurrentDialog.dismiss();
        } catch (Exception ignored) {

        }

        sCurrentDialog = null;
    }

    public static void onDestroy(Activity activity) {
        // Only the activity that getActivity currently returns closes the dialog; destroying any
        // other activity leaves the dialog in place.
        if (activity == getActivity()) {
            dismiss();
        }
    }
}
