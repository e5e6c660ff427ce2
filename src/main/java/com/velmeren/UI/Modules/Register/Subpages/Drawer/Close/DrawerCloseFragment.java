/*
 * Runs the drawer-close screen. On setup it hands SyncManager a runnable, to run after the current
 * sync stops, that finalizes completed orders in the background and then queues a cash-register
 * sync scenario; when that scenario completes, the report data counts as prepared. Loading stays
 * up until both the report and the form view are ready. Closing first confirms any cash error and
 * can print a permission-gated Z report; it then saves the form's register, queues another sync,
 * and signs the user out or offers to clock out. A sync-failure broadcast before the data is
 * prepared, or a paused SyncManager on resume, dismisses the screen and requests the last sync
 * error.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryPopup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Shared.Components.Dialogs.RebootRemainder.ShutdownRemainderPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;

public class DrawerCloseFragment
    extends DrawerOperationFragment
    implements DrawerCloseFormFragment.EventListener {
    /**
     * Outlives each initialSetup call, so a repeated setup reuses prepared data instead of syncing
     * again; subclasses may preset it.
     */
    protected boolean mIsReportDataPrepared;
    /**
     * Both ready flags are reset on every setup, and loading ends only once both are true,
     * whichever arrives last.
     */
    private boolean mIsFormViewReady;
    private boolean mIsReportReady;

    /**
     * Non-null while a prepare pass is pending or running, which lets initialSetup join that pass
     * instead of starting a second one; cleared when the view is gone or on a sync error.
     */
    private Runnable mPrepareDataRunnable;

    @Override
    protected int getTitleId() {
        return R.string.drawer_close;
    }

    @Override
    protected Class<? extends DrawerFormFragment> getOperationFormFragmentClass() {
        return DrawerCloseFormFragment.class;
    }

    @Override
    public DrawerCloseFormFragment getOperationFormFragment() {
        return (DrawerCloseFormFragment) super.getOperationFormFragment();
    }

    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once data is prepared, later sync failures, such as from the sync queued after
            // closing, no longer dismiss the screen.
            if (mIsReportDataPrepared) {
                return;
            }

            dismissAndShowLastSyncError();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcast(observe, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A paused SyncManager is handled like a failed sync, even if the data was already
        // prepared.
        if (SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
            dismissAndShowLastSyncError();
        }
    }

    protected void dismissAndShowLastSyncError() {
        // Clearing the runnable lets the next initialSetup start a fresh prepare pass.
        mPrepareDataRunnable = null;
        setState(State.Default);

        notifyListenerAboutFinish(false);
        BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
    }

    /**
     * Reset the form and start sales data sync
     */
    @Override
    protected void initialSetup() {
        mIsFormViewReady = false;
        mIsReportReady = false;

        getOperationFormFragment().setListener(this);

        // Prepared data is reused; this marks only the report as ready, and loading still waits
        // for onFormViewReady.
        if (mIsReportDataPrepared) {
            onReportDataPrepared();
        } else {
            if (mPrepareDataRunnable != null) {
                LogManager.log("Drawer Close > Data sync already in progress.");

                setState(State.Waiting);
                // Keeps the message the running pass already set, for example sales syncing,
                // rather than resetting it to the generic syncing text.
                setLoadingMessage(mLoadingMessage == null ? R.string.root_syncing : mLoadingMessage);
                return;
            }

            setState(State.Waiting);
            setLoadingMessage(R.string.root_syncing);

            mPrepareDataRunnable = new Runnable() {
                @Override
                public void run() {
                    // The fragment may have lost its view by the time the sync stops; clearing the
                    // runnable lets a later setup restart the pass.
                    if (DrawerCloseFragment.this.getView() == null) {
                        mPrepareDataRunnable = null;
                        return;
                    }

                    // Database work runs off the UI thread, and the result comes back to the UI
                    // thread before the scenario is added.
                    ThreadsHelper.runOnBackground(() -> {
                        DBOrder.finalizeCompletedOrdersIfNeeded();
                        final boolean shouldSyncSales = DBCashRegister.isSalesDataSyncRequired();
                        ThreadsHelper.runOnUiThread(() -> {
                            if (DrawerCloseFragment.this.getView() != null) {
                                syncAndGenerateReportData(shouldSyncSales);
                            } else {
                                mPrepareDataRunnable = null;
                            }
                        });
                    });
                }
            };

            SyncManager.getInstance().stopSyncAndRunAction(mPrepareDataRunnable);
        }
    }

    protected void syncAndGenerateReportData(boolean shouldSyncSales) {
        setState(State.Waiting);
        // For example, shouldSyncSales true shows the sales-syncing message, and false shows only
        // the totals calculation.
        setLoadingMessage(shouldSyncSales ? R.string.cash_register_syncing_sales : R.string.cash_register_calculating_totals);

        LogManager.log("Drawer Close > Sales data sync needed: %s", shouldSyncSales);

        Runnable completionRunnable = new Runnable() {
            @Override
            public void run() {
                if (DrawerCloseFragment.this.getView() == null) {
                    mPrepareDataRunnable = null;
                    return;
                }

                onReportDataPrepared();
            }
        };
        // The scenario calls completionRunnable when it finishes, and that runnable marks the data
        // prepared only if the view still exists.
        SyncScenario scenario = ICSyncScenario.cashRegisterDataSyncScenario(shouldSyncSales, completionRunnable);
        SyncManager.getInstance().addSyncScenario(scenario);
    }

    protected void onReportDataPrepared() {
        mIsReportDataPrepared = true;
        onReportLoaded();
    }

    protected void onReportLoaded() {
        mIsReportReady = true;

        dismissLoadingIfReady();
    }

    @Override
    public void onFormViewReady() {
        mIsFormViewReady = true;
        dismissLoadingIfReady();
    }

    private void dismissLoadingIfReady() {
        // If the report arrives first, this returns; the later onFormViewReady call then finds
        // both flags true, reloads the form and leaves Waiting.
        if (mIsReportReady && mIsFormViewReady) {
            getOperationFormFragment().setCashRegister(null);
            getOperationFormFragment().reloadData();

            setState(State.Default);
        }
    }

    @Override
    protected void processCashDrawerOperation() {
        // Invalid item values stop the close with nothing saved.
        if (!getOperationFormFragment().validateItemValues()) {
            LogManager.log("Drawer Close > Validation failed");
            return;
        }

        LogManager.log("Drawer Close > Processing cash drawer operation");

        // Denominations are harvested before formToModel builds the register, so the saved model
        // reflects them.
        harvestDenominations();

        DBCashRegister dbCashRegister = getOperationFormFragment().formToModel();
        // The register is saved locally first; the sync queued next passes no completion runnable,
        // so nothing on this screen waits on it.
        dbCashRegister.saveWithoutRelations();

        SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
            @Override
            public void run() {
                ThreadsHelper.runOnBackground(() -> {
                    final boolean shouldSyncSales = DBCashRegister.isSalesDataSyncRequired();
                    ThreadsHelper.runOnUiThread(() -> {
                        SyncScenario scenario = ICSyncScenario.cashRegisterDataSyncScenario(shouldSyncSales, null);
                        SyncManager.getInstance().addSyncScenario(scenario);
                    });
                });
            }
        });

        // The finishing steps run through the shutdown reminder popup, which calls
        // onFinishOperation.
        ShutdownRemainderPopup.showIfNeeded(getChildFragmentManager(), this::onFinishOperation);
    }

    /**
     * Reports a successful finish. A clocked-in user is offered a clock-out, which opens the time
     * clock module with that employee preselected; declining, or not being clocked in, sends a
     * sign-out request.
     */
    private void onFinishOperation() {
        notifyListenerAboutFinish(true);

        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (currentUser != null && currentUser.isClockedIn()) {
            ICAlertDialog.confirm(
                    R.string.drawer_close_clock_out_prompt,
                    R.string.empty,
                    R.string.drawer_close_clock_out, R.string.app_general_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivateModuleIntentBuilder intentBuilder =
                                    IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.TIME_CLOCK));
                            intentBuilder.putUserInfo("EMPLOYEE_TO_SELECT_KEY", currentUser);
                            intentBuilder.broadcast();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BroadcastManager.sendBroadcast(new Intent("SIGN_OUT_REQUEST"));
                        }
                    });
        } else {
            BroadcastManager.sendBroadcast(new Intent("SIGN_OUT_REQUEST"));
        }
    }

    /**
     * PincodeDialog checks the current employee against feature 351 and, on approval by whichever
     * employee, prints the report and passes completion on; without approval, completion is never
     * called.
     */
    protected void onPrintZReportIfPermissible(Callback<Void> completion) {
        final int feature_id = 351;
        final int pincode_prompt = R.string.enter_managers_pincode_to_reprint_z_report;
        final DBEmployee employee = DBEmployee.getCurrentUser();

        PincodeDialog.runActionWithPermission(employee, feature_id, pincode_prompt,
                R.string.user_has_no_permissions_to_reprint_z_report,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        onPrintZReport(completion);
                    }
                }, getFragmentManager());
    }

    @Override
    public void onPrintZReport(Callback<Void> completion) {
        final DBCashRegister currentRegister = getOperationFormFragment().getCashRegister();
        if (currentRegister == null) {
            ICAlertDialog.error(R.string.cash_register_not_found_error);
            return;
        }
        // The form values are written into the clone through formToModel, and that clone is what
        // the printed report shows.
        final DBCashRegister mergedRegister = currentRegister.clone();

        LogManager.log("Drawer Close > Z Report printing");

        harvestDenominations();

        DrawerCloseSummaryPopup.showPrintableReport(
                getOperationFormFragment().formToModel(mergedRegister),
                getChildFragmentManager(),
                true,
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        LogManager.log("Drawer Close > Z Report printed");

                        // Completion may be null, in which case printing just ends.
                        if (completion != null) {
                            completion.onSuccess(null);
                        }
                    }
                });
    }

    @Override
    public void onCloseDrawer(double cashErrorAmount) {
        // A zero cash error closes straight away; any other amount needs confirmation first.
        checkCashError(cashErrorAmount, mCloseDrawerCallback);
    }

    @Override
    public void onPrintZReportAndCloseDrawer(double cashErrorAmount) {
        // Closing happens only after the permission check passes and the print finishes, so a
        // denied or cancelled print leaves the drawer open.
        checkCashError(cashErrorAmount, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                onPrintZReportIfPermissible(mCloseDrawerCallback);
            }
        });
    }

    /**
     * The shared final step of both close paths, which runs the actual cash drawer operation.
     */
    Callback<Void> mCloseDrawerCallback = new Callback<Void>() {
        @Override
        public void onSuccess(Void object) {
            processCashDrawerOperation();
        }
    };

    private void checkCashError(double cashErrorAmount, final Callback<Void> callback) {
        // An exact double comparison: any nonzero difference, however small, shows the dialog.
        if (cashErrorAmount == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // The sign chooses the wording: 5.25 reads as over and -3.00 as short, and the amount is
        // formatted with its sign unchanged.
        String overShort = LocalizationManager.getString(
                cashErrorAmount > 0 ? R.string.cash_error_over : R.string.cash_error_short);
        overShort = overShort.toLowerCase();
        String message = LocalizationManager.getString(
                R.string.the_drawer_cash_is_short_or_over_format,
                overShort,
                Money.formatCurrency(cashErrorAmount));

        // Cancel has no listener, so the callback runs only on continue.
        ICAlertDialog.confirm(
                LocalizationManager.getString(R.string.app_general_confirm),
                message,
                R.string.app_general_continue,
                R.string.app_general_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                },
                null);
    }
}
