package com.velmeren.UI.RootPage;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Helpers.Anydesk.AnydeskManager;
import com.velmeren.Helpers.AppProcessManager;
import com.velmeren.Helpers.DefaultExceptionHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Permission.BluetoothPermissionHelper;
import com.velmeren.Helpers.RegisterTasksManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.SupportInfoTask;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.CriticalOperation.SyncBasedCriticalOperation;
import com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance.MaintenanceSettings;
import com.velmeren.UI.Modules.Update.AppUpdateDialogFragment;
import com.velmeren.UI.RootPage.Info.AboutDialog;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.RootPage.Info.Service.ServiceDialog;
import com.velmeren.UI.RootPage.Info.Service.VerifySupportCallPopupFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.WebTask;
import java.util.HashMap;

public class RootActivity extends AppCompatActivity implements
        ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener,
        PincodeDialog.EventListener,
        PresentationHelper.Listener {

    private TextView mCurrentTimeTexView;
    private TextView mModuleTitleTextView;
    private SyncIndicator mSyncIndicator;

    private boolean mIsClockVisible = false;

    private HashMap<Integer, Boolean> mPropagateEventMap = new HashMap<>();

    Handler mClockHandler = new Handler();
    Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {

            invalidateClockTimeView();

            // Re-posts itself, so the clock refreshes once a minute until removeCallbacks stops
            // the chain.
            mClockHandler.postDelayed(this, 1000 * 60);
        }
    };

    public void setClockVisible(boolean isVisible) {
        // Returning early keeps a second self-rescheduling chain from being posted, which would
        // refresh the clock twice per minute.
        if (mIsClockVisible == isVisible) {
            return;
        }

        mCurrentTimeTexView.setVisibility(isVisible? View.VISIBLE : View.GONE);
        mIsClockVisible = isVisible;

        if (isVisible) {
            mClockHandler.postDelayed(mClockTimerRunnable, 1000 * 60);
        } else {
            mCurrentTimeTexView.setVisibility(View.GONE);
            mClockHandler.removeCallbacks(mClockTimerRunnable);
        }

        // Refreshes at once because the first scheduled tick is a full minute away.
        invalidateClockTimeView();
    }



    private void invalidateClockTimeView() {
        mCurrentTimeTexView.setText(LocalizationManager.formatDate(DateUtil.now(), 1));
    }

    private void makeModuleTitleClickable(boolean isClickable, String defaultTitle) {
        String moduleTitle;
        if (isClickable) {
            moduleTitle = LocalizationManager.getString(R.string.app_update_available) + ": " + UpdateManager.getNewAppVersion() + " ›";
        } else {
            moduleTitle = defaultTitle;
        }

        setModuleTitle(moduleTitle);

        // setOnClickListener makes the view clickable, so setClickable must come after it to
        // switch taps off again when no update is offered.
        mModuleTitleTextView.setOnClickListener(v -> {
            showAppUpdateUI();
        });

        mModuleTitleTextView.setClickable(isClickable);
    }

    private void showAppUpdateUI() {
        AppUpdateDialogFragment.show(getSupportFragmentManager());
    }

    public void onLogin() {
        DeviceManager.recordLoginEvent("Login Screen");
        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
        startDisplayServers();
        hideLoginScreen();
        activateInitialModule();
        initializeSubSystems();
        setIsAutosyncActive(true);
        setScreenLocked(false);
        setIsLocationSwitchInProgress(false);
    }

    private void showFirstSyncDialog() {
        // Only one critical operation dialog at a time; a second call while one is shown does
        // nothing.
        if (getCriticalOperationDialog() != null) {
            return;
        }

        Runnable doOnConnectionProblems = new Runnable() {
            @Override
            public void run() {
                restartApp();
            }
        };

        CriticalOperationDialog syncDialog = new CriticalOperationDialog();
        syncDialog.setShowProgressNeeded(true);
        syncDialog.setShowStatusNeeded(false);
        // The null scenario is passed on purpose; execute builds a fresh FullSync scenario
        // asynchronously.
        syncDialog.showAndExecute(getSupportFragmentManager(), new FirstSyncOperation(doOnConnectionProblems, null));
    }

    private class FirstSyncOperation extends SyncBasedCriticalOperation {

        public FirstSyncOperation(Runnable doOnConnectionProblems, ICSyncScenario syncScenario) {
            super(doOnConnectionProblems, syncScenario);
        }

        @Override
        public void setIsObservingEvents(boolean isObserving) {
            super.setIsObservingEvents(isObserving);

            // Registered and unregistered together with the base observers so the status line
            // follows each started sync task.
            BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_START", mTaskDidStartReceiver);
        }

        private final BroadcastReceiver mTaskDidStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
                CriticalOperationDialog dialog = getCriticalOperationDialog();
                if (task == null || dialog == null) {
                    return;
                }

                // Shows the task's method name and resource separated by a space.
                String statusText = String.format("%s %s", task.getMethodName(), task.getResource());
                dialog.setStatusText(statusText);
            }
        };

        @Override
        protected void handleSyncError(Exception error, WebTask task) {
            DialogInterface.OnClickListener retryButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Skip the failed task and go on with the sync
                    SyncManager.getInstance().skipToNextTask();
                }
            };

            DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartOperation();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDisableCloseDialog(true);
                    closeDialog();
                }
            };

            ICAlertDialog.showSyncErrorDialog(error, task, retryButtonListener, tryAgainListener, cancelListener);
        }

        @Override
        public boolean execute(CriticalOperationDialog dialog) {

            if (dialog != null) {
                dialog.setStatusText(LocalizationManager.getString(R.string.root_syncing));
            }

            LogManager.log("execute: %s", this);

            ICSyncScenario.createScenarioAsync(ICSyncScenario.ScenarioType.FullSync, new Callback<SyncScenario>() {
                @Override
                public void onSuccess(SyncScenario scenario) {
                    // Events are observed only once a scenario exists; if creation yields null,
                    // nothing is queued and the dialog stays as it is.
                    if (scenario != null) {
                        setIsObservingEvents(true);
                        SyncManager.getInstance().addSyncScenario(scenario);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // On failure only the status text changes; the dialog stays open and execute
                    // has already returned true.
                    if (dialog != null) {
                        dialog.setStatusText("Sync failed: " + error.getMessage());
                    }
                }
            });

            return true;
        }
    }

    private class LogOutCriticalOperation extends SyncBasedCriticalOperation {

        public LogOutCriticalOperation(Runnable doOnConnectionProblems, ICSyncScenario syncScenario) {
            super(doOnConnectionProblems, syncScenario);
        }

        @Override
        protected void handleSyncError(Exception error, WebTask task) {
            // Stops observing before closing so no further sync events reach a closed dialog; the
            // error is then shown on the sync indicator instead.
            setIsObservingEvents(false);
            closeDialog();

            mSyncIndicator.setLastErrorForTask(error, task);
            mSyncIndicator.showLastSyncError();
        }
    }

    @Override
    public void onVerifySupportCallButtonPressed() {
        ICProgressDialog.show(R.string.processing);
        new SupportInfoTask((task, success, message, supportPhoneNumber) -> {
            ICProgressDialog.dismiss();

            if (!success) {
                ICAlertDialog.toastError(message);
                return;
            }

            VerifySupportCallPopupFragment.show(supportPhoneNumber, getSupportFragmentManager());

        }).execute();
    }

    @Override
    public void onSupportButtonPressed() {
        final InfoWebViewDialog.Type infoType = InfoWebViewDialog.Type.Support;
        new InfoWebViewDialog()
                .setType(infoType)
                .show(getSupportFragmentManager(), infoType.name());
    }

    @Override
    public void onUpdateButtonPressed() {
        UpdateManager.onUpdate();
    }

    @Override
    public void onAnydeskButtonPressed() {
        AnydeskManager.launch(this);
    }

    @Override
    public void onReleaseNotesButtonPressed() {
        UpdateManager.onReleaseNotes(getSupportFragmentManager());
    }

    @Override
    public void onExitButtonPressed() {
        AppProcessManager.onStop();
        DeviceManager.disconnectPrinters();
        DeviceManager.closePeripherals();
        finishAffinity();
        // finishAffinity only finishes activities; the process is killed a second later, after
        // printers and peripherals were shut down above.
        new Handler().postDelayed(this::exit, 1000);
    }

    private void exit () {
        System.exit(0);
    }

    @Override
    public void onRestartButtonPressed() {
        restartApp();
    }

    @Override
    public void onAboutButtonPressed() {
        AboutDialog dialog = new AboutDialog();
        dialog.show(getSupportFragmentManager(), "aboutDialog");
    }

    @Override
    public void onSelfOrderingSelected() {
        PincodeDialog.runActionWithPermission(null, 386,
                R.string.enter_managers_pincode_to_enter_selfordering_mode,
                R.string.user_has_no_permissions_to_enter_selfordering_mode,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee manager) {
                        // Both flags are persisted before switching modules, so the self-ordering
                        // state is already stored when the module starts.
                        Settings.putBool("SELF_ORDERING_ACTIVE", true);
                        Settings.putBool("SHOULD_RECREATE_ACTIVITY", ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering());
                        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
                        onModuleSelected(com.velmeren.Configuration.Module.getModuleByType(com.velmeren.Configuration.Module.Type.SELF_ORDERING));
                    }
                }, getSupportFragmentManager());
    }

    @Override
    public void onServiceButtonPressed() {
        ServiceDialog dialog = new ServiceDialog();
        dialog.show(getSupportFragmentManager(), "serviceDialog");
    }

    @Override
    public void onReferButtonPressed() {
        final InfoWebViewDialog.Type infoType = InfoWebViewDialog.Type.ReferAndEarn;
        new InfoWebViewDialog()
                .setType(infoType)
                .show(getSupportFragmentManager(), infoType.name());
    }

    /**
     * Must stay symmetric with stopDisplayServers, which stops the same four services.
     */
    private void startDisplayServers() {
        CustomerDisplayServer.getInstance().start();
        KitchenDisplayServer.getInstance().start();

        RegisterTasksManager.start();

        SumUpManager.start(getApplicationContext());
    }

    private void stopDisplayServers() {
        CustomerDisplayServer.getInstance().stop();
        KitchenDisplayServer.getInstance().stop();

        RegisterTasksManager.stop();

        SumUpManager.stop();
    }

    @Override
    public void onUserInteraction() {
        // Sent on every touch or key event, so receivers should keep their handling cheap.
        BroadcastManager.sendBroadcast(new Intent("USER_DID_INTERACT"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; an empty array, as for a cancelled request, counts as
        // denied.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Each helper claims its own request codes; the first one that returns true consumes the
        // result and nothing is broadcast.
        if (AnydeskManager.handlePermissionAccess(requestCode, isPermissionGranted)
                || UpdateManager.handlePermissionAccess(requestCode, isPermissionGranted)
                || LocationHelper.handlePermissionAccess(requestCode, isPermissionGranted)
                || BluetoothPermissionHelper.INSTANCE.handlePermissionAccess(requestCode, isPermissionGranted)) {
            return;
        }

        // A denied 103 request is not consumed here and falls through to the broadcast below.
        if (requestCode == 103 && isPermissionGranted) {
            ICDevice.onPermissionsGranted(requestCode);
            return;
        }

        Intent permissionGrantedIntent = new Intent("RUNTIME_PERMISSION_GRANTED");
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestCode);
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS", grantResults);

        // The propagate flag is consumed once per request code, so a later result with the same
        // code goes out without it unless it is stored again.
        if (mPropagateEventMap.containsKey(requestCode)) {
            permissionGrantedIntent.putExtra("PROPAGATE_EVENT", mPropagateEventMap.get(requestCode));
            mPropagateEventMap.remove(requestCode);
        }

        // Sticky, so a receiver that registers after the result arrived still gets it.
        BroadcastManager.sendStickyBroadcast(permissionGrantedIntent);
    }

    //region Service
    private void showDbServiceAlertIfNeeded() {
        // Only register configurations get this alert.
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        // Shown once per install: the flag is set right after show(), whether or not the user
        // reads the alert.
        boolean shown = Settings.getBool("DB_SERVICE_TIME_INITIAL_ALERT_SHOWN", false);
        if (shown) {
            return;
        }

        int days = MaintenanceSettings.getDays(MaintenanceSettings.Type.Orders);
        String message = LocalizationManager.getString(R.string.db_service_time_initial_message, String.valueOf(days));

        new CustomDialogBuilder(RootActivity.this)
                .setTitle(R.string.db_service_time_initial_title)
                .setMessage(message)
                .setNeutralButton(R.string.app_general_ok, null)
                .show();

        Settings.putBool("DB_SERVICE_TIME_INITIAL_ALERT_SHOWN", true);
    }

    private static class DatabaseServiceOperation extends CriticalOperationDialog.CriticalOperation {

        private final boolean mIsOnDemand;

        private AsyncTask<Void, Void, Exception> mDbServiceTask;

        private DatabaseServiceOperation(boolean isOnDemand) {
            mIsOnDemand = isOnDemand;
        }

        @Override
        public void stop() {
            // cancel(false) does not interrupt the worker thread; the cleanup notices it only
            // through isCancelled() at start, on each progress step and in finishTask.
            super.stop();
            if (mDbServiceTask != null) {
                mDbServiceTask.cancel(false);
            }
        }

        @Override
        public boolean execute(CriticalOperationDialog dialog) {
            // A non-null task means this instance has already started once, and the field is never
            // cleared, so a second execute on the same instance returns false.
            if (mDbServiceTask != null) {
                LogManager.log("Database service is already in progress, exiting from the DatabaseServiceOperation");
                return false;
            }

            if (dialog != null) {
                dialog.setStatusText(LocalizationManager.getString(R.string.database_service_in_progress));
            }

            mDbServiceTask = new DatabaseServiceTask(new Callback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    finishService();
                }

                @Override
                public void onProgress(Object object) {
                    Integer percentDone = (Integer) object;
                    CriticalOperationDialog dialog = getCriticalOperationDialog();
                    if (dialog != null && percentDone != null) {
                        dialog.setProgressValue(Math.round(percentDone));
                    }
                }

                @Override
                public void onError(Exception error) {
                    finishService();
                }

                void finishService() {
                    // Success and error both end here; the 3000 ms pause lets the final progress
                    // stay visible before the dialog closes and the restart or reboot is
                    // requested.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            // && binds tighter than ||, so this reboots when the service was
                            // requested on demand, or when it ran at night and the device reports
                            // a reboot is needed; every other case only restarts the app.
                            if (mIsOnDemand || DBManager.isServiceAtNight() && ICDevice.isRebootNeeded()) {
                                BroadcastManager.sendBroadcast(new Intent("APP_REBOOT_REQUEST"));
                            } else {
                                BroadcastManager.sendBroadcast(new Intent("APP_RESTART_REQUEST"));
                            }
                        }
                    }, 3000);
                }
            });

            mDbServiceTask.execute();

            return true;
        }

        private static class DatabaseServiceTask extends AsyncTask<Void, Void, Exception> {

            private final Callback<Void> mCallback;

            private DatabaseServiceTask(Callback<Void> callback) {
                mCallback = callback;
            }

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    performDatabaseCleanup();
                } catch (Exception e) {
                    finishTask(e);
                }

                return null;
            }

            private void performDatabaseCleanup() {
                if (isCancelled()) {
                    LogManager.log("Database service task is cancelled, exiting from the DatabaseServiceTask");
                    return;
                }

                DBManager.cleanUpOldData(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        finishTask(null);
                    }

                    @Override
                    public void onProgress(Object object) {
                        if (isCancelled()) {
                            return;
                        }

                        // Progress is reported from the cleanup thread, so it is posted to the
                        // main looper before touching the dialog; cancelled runs stop reporting.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onProgress(object);
                            }
                        });

                        // Slows the cleanup down outside production so the progress can be watched
                        if (!Settings.isProduction()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                // Restores the interrupt flag that sleep cleared, so later code
                                // can still see the interruption.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        ICException e = new ICException("Database service failed", error);
                        LogManager.log(e.getMessage());
                        finishTask(e);
                    }
                });
            }

            /**
             * A cancelled task never calls back, so neither onSuccess nor onError reaches the
             * operation and the dialog is not closed from here. Otherwise the result is posted to
             * the main looper because the callback drives dialog UI.
             */
            private void finishTask(final Exception error) {
                if (isCancelled()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            mCallback.onSuccess(null);
                        } else {
                            mCallback.onError(error);
                        }
                    }
                });
            }
        }
    }
    //endregion

    private void restartApp() {
        ICProgressDialog.show(R.string.restarting_ellipsis);
        ICDevice.scheduleAppLaunchAfterDelay(this, 3);
    }

    private void rebootDevice() {
        ICProgressDialog.show(R.string.rebooting_ellipsis);

        // The 3000 ms delay lets the rebooting dialog appear before the device call runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ICDevice.reboot(new Callback<Void>(){
                    @Override
                    public void onError(Exception error) {
                        ICProgressDialog.dismiss();
                        ICAlertDialog.toastError(R.string.reboot_failed);
                        restartApp();
                    }
                });
            }
        }, 3000);
    }
}
