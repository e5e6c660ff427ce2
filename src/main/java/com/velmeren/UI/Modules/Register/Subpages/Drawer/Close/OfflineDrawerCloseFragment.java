/*
 * Closes the drawer offline, generating the Z report locally instead of syncing. Presetting the
 * prepared flag makes the parent's initialSetup skip the sync and call onReportDataPrepared. Here
 * that method runs a one-shot background task that generates and saves the report for the active
 * register. On success it hands control back to the parent's onReportLoaded; on failure it
 * dismisses the screen and shows a localized error.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OfflineDrawerCloseFragment extends DrawerCloseFragment {
    public OfflineDrawerCloseFragment() {
        // Set in the constructor, so every initialSetup takes the prepared branch.
        mIsReportDataPrepared = true;
    }

    private OfflineCloseDrawerTask mCloseDrawerTask;

    @Override
    protected void onReportDataPrepared() {
        generateReport();
    }

    private void generateReport() {
        setState(State.Waiting);
        setLoadingMessage(R.string.cash_register_calculating_totals);

        LogManager.log("Drawer Close > Close drawer in offline mode");

        // If a task is already running, the loading state is reapplied but no second task is
        // started.
        if (mCloseDrawerTask != null) {
            return;
        }

        // Passing true makes the task only generate the report, without stamping a close time or
        // employee. The task field is cleared in both outcomes, so a later setup can run again.
        mCloseDrawerTask = new OfflineCloseDrawerTask(new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                mCloseDrawerTask = null;
                OfflineDrawerCloseFragment.this.onReportLoaded();
            }

            @Override
            public void onError(Exception e) {
                mCloseDrawerTask = null;

                setState(State.Default);

                notifyListenerAboutFinish(false);
                // The error text includes the exception message when there is one, and falls back
                // to a generic message for a null exception.
                if (e != null) {
                    ICAlertDialog.error(String.format(
                            LocalizationManager.getString(R.string.error_z_report_generation_failed_format),
                            e.getMessage()));
                } else {
                    ICAlertDialog.error(R.string.error_z_report_generation_failed);
                }
            }
        }, true);

        mCloseDrawerTask.execute();
    }


    /**
     * Runs once: the executor is shut down after its single run, so a second execute call would be
     * rejected by the ExecutorService.
     */
    public static class OfflineCloseDrawerTask {
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        private final Callback<Void> mCallback;
        private final boolean mGenerateReportOnly;

        public OfflineCloseDrawerTask(Callback<Void> callback, boolean generateReportOnly) {
            mCallback = callback;
            mGenerateReportOnly = generateReportOnly;
        }

        public void execute() {
            mExecutor.execute(() -> {
                LogManager.log("Drawer Close > Generate a report in offline mode");
                Exception error = null;

                // Any exception is caught and passed to the callback's onError on the UI thread
                // instead of ending the worker.
                try {
                    generateOfflineDrawerReport();
                } catch (Exception e) {
                    error = e;
                }

                mExecutor.shutdown();

                // A copy that is effectively final, so the UI-thread lambda can capture it.
                Exception finalError = error;
                ThreadsHelper.runOnUiThread(() -> {
                    LogManager.log("Drawer Close > Completed with result [success=%s], [error=%s]",
                            finalError == null,
                            finalError != null ? finalError.getMessage() : "null");

                    if (mCallback == null) {
                        LogManager.log("Drawer close > Callback is null");
                        return;
                    }

                    if (finalError == null) {
                        mCallback.onSuccess(null);
                    } else {
                        mCallback.onError(finalError);
                    }
                });
            });
        }

        private void generateOfflineDrawerReport() throws Exception {
            DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
            // With no active register, the exception message becomes the error text shown by the
            // caller.
            if (cashRegister == null) {
                LogManager.log("GENERATE Z REPORT ERROR: NO OPEN CASH REGISTER FOUND");
                throw new Exception(LocalizationManager.getString(R.string.cash_register_not_found_error));
            }
            cashRegister.removeFromCache();

            cashRegister.generateCloseDrawerReport();

            // Only a full close stamps the close time and current user and marks the register
            // updated; the register is saved in both modes.
            if (!mGenerateReportOnly) {
                cashRegister.closeDateTime = DateUtil.sqlNow();
                cashRegister.closeEmployeeId = UserSession.getInstance().getCurrentUserId();
                cashRegister.markAsUpdated();
            }

            cashRegister.saveWithoutRelations();
        }
    }
}
