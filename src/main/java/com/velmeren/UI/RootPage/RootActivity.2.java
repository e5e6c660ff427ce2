package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.NotificationManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Root screen hosting the modules. It reacts to sync, company, session, and data-change broadcasts
 * by updating the sync indicator, clearing model caches, and showing alerts.
 */
public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {
    private SyncIndicator mSyncIndicator;

    /**
     * Bound to the main looper. Receivers post indicator updates through it so UI work runs on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsObservingBroadcasts = false;
    /**
     * Set when product sync for the current company finishes, and reset on every company switch.
     */
    private boolean mIsCurrentCompanyProductSyncFinished = false;

    /**
     * Alerts currently shown, keyed by the action that raised them, used to avoid duplicates.
     */
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    /**
     * Handles database maintenance requests: silently, at once on demand, or through a 30-second
     * countdown dialog with a 10-minute snooze.
     */
    private final BroadcastReceiver mDbServiceRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky request is cleared first so it is not delivered again when receivers
            // re-register. A snooze re-sends it as sticky, so it survives until some receiver
            // picks it up.
            BroadcastManager.clearStickyBroadcast("DB_SERVICE_REQUIRED");

            boolean isOnDemand = intent.getBooleanExtra("DB_SERVICE_REQUIRED_ON_DEMAND_KEY", false);
            // Non-register configurations run maintenance silently, with no dialog and no snooze.
            final boolean shouldCleaningBeSilent = !Settings.isRegisterAppConfig();

            if (shouldCleaningBeSilent) {
                LogManager.log("Db service is performing silently...");
                new DatabaseServiceOperation(isOnDemand)
                        .execute(null);
            } else {
                processDbServiceInteractingWithUser(isOnDemand);
            }
        }

        // Shows the maintenance prompt, or starts maintenance directly when the request is on
        // demand.
        private void processDbServiceInteractingWithUser(boolean isOnDemand) {
            LogManager.log("Db service interaction with user...");
            // Requests are dropped with no open session, or while the alert is already up. This
            // keeps repeated broadcasts from stacking dialogs.
            if (!UserSession.getInstance().isOpened() || isDbServiceAlertShown()) {
                LogManager.log("Db service alert is not needed, ignored.");
                return;
            }

            // On-demand requests skip the countdown and start maintenance right away.
            if (isOnDemand) {
                performDatabaseMaintenance(true);
            } else {
                // Created in onReceive, so it posts to the thread that delivered the broadcast.
                // The snooze delay runs on this handler, not on mHandler.
                final Handler handler = new Handler();
                final String message = LocalizationManager.getString(R.string.db_service_is_needed);

                // The placeholder in this message gets the int 30 here and a string on every tick,
                // so it must accept both, as %s does.
                CustomDialogBuilder builder = new CustomDialogBuilder(RootActivity.this)
                        .setMessage(String.format(message, 30))
                        .setCancelable(false)
                        .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performDatabaseMaintenance(false);
                            }
                        })
                        .setNegativeButton(R.string.snooze_ten_minutes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LogManager.log("Snoozing Db service for 10 min...");

                                // Ten minutes, or 600000 ms, before the request is broadcast
                                // again.
                                final long SNOZE_MILLIS = TimeUnit.MINUTES.toMillis(10);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BroadcastManager.sendStickyBroadcast(new Intent("DB_SERVICE_REQUIRED"));
                                    }
                                }, SNOZE_MILLIS);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setDbServiceAlertShown(false);
                            }
                        });

                final AlertDialog alertDialog = builder.create();

                // 30000 ms matches the 30 in the first message. Each tick shows whole seconds
                // left, zero-padded to two digits: 29999 ms gives "29", and 4500 ms gives "04".
                CountDownTimer timer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String strCount = String.valueOf(millisUntilFinished / 1000);
                        if (strCount.length() == 1) {
                            strCount = "0" + strCount;
                        }
                        alertDialog.setMessage(String.format(message, strCount));
                    }

                    @Override
                    public void onFinish() {
                        // The timer is not cancelled when the dialog is dismissed, so these checks
                        // stop it from running maintenance after OK or snooze was already pressed,
                        // or after the activity is gone.
                        if (!isFinishing() && !isDestroyed() && alertDialog.isShowing() && isDbServiceAlertShown()) {
                            LogManager.log("Db service alert auto-closing...");
                            // Clicking the positive button runs performDatabaseMaintenance(false)
                            // through the same listener a user tap would use.
                            Button acceptButton = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            acceptButton.performClick();
                        } else {
                            LogManager.log("Db service alert auto-closing is cancelled...");
                        }
                    }
                };

                alertDialog.show();
                // The flag is set only once the dialog is shown. The dismiss listener clears it,
                // for any button and for auto-close.
                setDbServiceAlertShown(true);

                timer.start();
            }
        }
    };

    /**
     * Sync failures are handled on the main thread and ignored while the login dialog is open.
     */
    private BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(() -> {
                if (getLoginDialog() != null) {
                    // don't show sync errors and sync state when the Login dialog is shown
                    return;
                }

                Exception syncError = (Exception) intent.getSerializableExtra("SYNC_ERROR_KEY");
                WebTask webTask = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");

                // The failing task is recorded before the timeout check, so timeouts are recorded
                // too.
                SyncErrorManager.addError(webTask);

                final ICException icException = new ICException(syncError);
                // A timeout stops the whole sync instead of setting an error on the indicator.
                if (icException.isTimeoutError()) {
                    SyncManager.getInstance().stop();
                } else {
                    mSyncIndicator.setLastErrorForTask(syncError, webTask);
                }
            });
        }
    };

    private BroadcastReceiver mSyncTaskDidFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
            // Runs directly on the delivering thread, with no post to mHandler.
            SyncErrorManager.removeError(task);
        }
    };

    private BroadcastReceiver mSyncTaskDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };

    private BroadcastReceiver mSyncDidProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(() -> {
                float progress = intent.getFloatExtra("SYNC_PROGRESS_KEY", 0f);
                mSyncIndicator.setProgress(progress);
                // Progress is a fraction scaled to percent. The cast truncates, so 0.425 gives 42
                // and 0.999 gives 99.
                setHorizontalSyncProgress((int) (progress * 100));
            });
        }
    };

    private BroadcastReceiver mDeviceOperationsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("WrongConstant")
        public void onReceive(Context context, final Intent intent) {
            // Any pending operation of any type counts. With none, sync is left running.
            int pendingOperationsCount = DBDeviceOperation
                    .getPendingOperations(DBDeviceOperation.OperationType.Any)
                    .size();

            if (pendingOperationsCount == 0) {
                return;
            }

            try {
                LogManager.log("Device operations received: %s, stopping sync to execute...", pendingOperationsCount);

                final String eventName = SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class);
                // This receiver stops observing its own event while sync is stopped and
                // diagnostics run, so further device-operation changes cannot start another stop.
                // Only onSuccess re-attaches it, and only if the activity is still observing
                // broadcasts.
                BroadcastManager.observeBroadcast(false, eventName, this);

                // Inside the anonymous Runnable and Callback, "this" no longer means the receiver,
                // so it is captured here.
                final BroadcastReceiver receiver = this;
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        Diagnostics.performDiagnosticsOnDemand(new Callback<Object>() {
                            @Override
                            public void onSuccess(Object data) {
                                BroadcastManager.observeBroadcast(mIsObservingBroadcasts, eventName, receiver);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    };

    private BroadcastReceiver mTaskDataPageDidChangeReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("WrongConstant")
        public void onReceive(Context context, final Intent intent) {
            final WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
            // Reads the same key the progress broadcast uses, but as an int page number. Page and
            // count default to 0 when absent.
            final int page = intent.getIntExtra("SYNC_PROGRESS_KEY", 0);
            final int pageCount = intent.getIntExtra("SYNC_DATAPAGES_COUNT_KEY", 0);

            mHandler.post(() -> mSyncIndicator.setDataPageInfo(task, page, pageCount));
        }
    };

    private BroadcastReceiver mCurrentUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            invalidateCurrentUserData();
        }
    };

    private BroadcastReceiver mCompanyWillSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Teardown before the company changes: devices first, then autosync and sync, display
            // servers, and local sync. Modules are reset last.
            DeviceManager.setExternalDisplayEnabled(false);
            DeviceManager.disconnectPrinters();
            DeviceManager.closePeripherals();

            setIsAutosyncActive(false);
            SyncManager.getInstance().stop();

            stopDisplayServers();

            LocalSyncServer.getInstance().stop();
            // The local sync client is left running in the walkin configuration.
            if (!Settings.isAppConfig("walkin")) {
                LocalSyncClient.getInstance().stop();
            }

            NotificationManager.stop(null);
            setCurrentModule(null);

            com.velmeren.Configuration.Module.resetAll();
        }
    };

    private BroadcastReceiver mCompanyDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The endpoint is set up first, then caches tied to the previous company are dropped.
            setupEndPoint();
            invalidateWebViewsCache();

            ICAppearanceManager.invalidateLastPartnerBranding(false);
            DBCustomPaymentMethod.invalidateCurrentList();

            DBTax.clearCache();
            DBTaxCategory.clearCache();
            DBConversation.clearUnreadMessageCountsCache();
            DBBooking.clearCheckOutCache();
            // The product sync flag is reset so the EZLinks state is recomputed as not synced
            // until this company's product sync broadcast arrives.
            mIsCurrentCompanyProductSyncFinished = false;
            updateEZLinksInegrationManagerState();
            invalidateNewVersionStatus(null, null, null);
            changeDefaultCountryISOCodeIfNeeded();
        }
    };

    private BroadcastReceiver mModuleListDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            activateInitialModule();
        }
    };

    private BroadcastReceiver mNewAppVerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            invalidateNewVersionStatus(
                    intent.getStringExtra("NEW_APP_VER_INFO"),
                    intent.getStringExtra("NEW_APP_NAME_INFO_KEY"),
                    intent.getStringExtra("NEW_APP_URL_INFO_KEY")
            );
        }
    };

    private BroadcastReceiver mSyncIntervalDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning autosync off and on again restarts it with the new interval.
            setIsAutosyncActive(false);
            setIsAutosyncActive(true);
        }
    };

    private BroadcastReceiver mShowClockSettingsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be present. A missing value throws when unboxed to boolean.
            boolean newValue = (boolean) intent.getSerializableExtra("showClock");
            setClockVisible(newValue);
        }
    };

    private BroadcastReceiver mInetStatusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The extra must be present. A missing value throws when unboxed to boolean.
            boolean isOnline = (boolean) intent.getSerializableExtra("INET_CONNECTION_AVAILABLE_KEY");
            mHandler.post(() -> mSyncIndicator.setOnline(isOnline));
        }
    };

    private BroadcastReceiver mLogOutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogOut();
        }
    };

    private BroadcastReceiver mSignOutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignOut();
        }
    };

    private BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateWebViewsCache();
            invalidateCurrentUserData();
        }
    };

    private BroadcastReceiver mReceiptDesignerSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBReceiptDesignerSettings.resetCache();
        }
    };

    private BroadcastReceiver mDiscountAppliedToCategoriesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBDiscount.clearCachedCategories();
        }
    };

    private BroadcastReceiver mDiscountAppliedToProductServiceDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBDiscount.clearCachedProducts();
        }
    };

    private BroadcastReceiver mTaxDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBTax.clearCache();
        }
    };

    private BroadcastReceiver mRelatedProductDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBRelatedProduct.clearCache();
        }
    };

    private BroadcastReceiver mCategoryDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCategory.clearCache();
        }
    };

    private BroadcastReceiver mFormFieldSettingsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBFormFieldSettings.clearCache();
        }
    };

    private BroadcastReceiver mLoyaltyProgramDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBLoyaltyProgram.clearCache();
        }
    };

    private BroadcastReceiver mTipSettingsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBTipSettings.clearCache();
        }
    };

    private BroadcastReceiver mPaymentSettingsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBPaymentSettings.clearCachedSettings();
        }
    };

    private BroadcastReceiver mBookingRestrictionDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBBookingRestriction.clearEmployeeLimitsCache();
        }
    };

    private BroadcastReceiver mProductAttributesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBProductService.clearRequiredAttributes();
        }
    };

    private BroadcastReceiver mMenuModifierSetDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBProductService.clearRequiredModifiers();
        }
    };

    private BroadcastReceiver mDBMigrationFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String backupFilePath = intent.getStringExtra("FAILED_DB_PATH_KEY");

            DialogInterface.OnClickListener sendButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadBackupDBFile(backupFilePath);
                }
            };

            new CustomDialogBuilder(RootActivity.this)
                    .setTitle(R.string.app_general_error)
                    .setMessage(R.string.migration_failed_message)
                    .setPositiveButton(R.string.app_general_upload, sendButtonListener)
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();
        }
    };

    private BroadcastReceiver mDisplayLastSyncErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is checked on the delivering thread before posting, and a null indicator
            // is skipped.
            if (mSyncIndicator != null && mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mHandler.post(() -> mSyncIndicator.showLastSyncError());
            }
        }
    };

    private BroadcastReceiver mActivateModuleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The type and user info come from the broadcast extras and are cast unchecked.
            com.velmeren.Configuration.Module.Type type = (com.velmeren.Configuration.Module.Type) intent.getSerializableExtra("ACTIVATE_MODULE_KEY_FOR_TYPE");
            Map<String, Object> userInfo = (HashMap<String, Object>) intent.getSerializableExtra("ACTIVATE_MODULE_USER_INFO");

            activateModuleType(type, userInfo);
        }
    };

    private BroadcastReceiver mCustomerDisplayDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The server is started and the external display enabled before clients are told that
            // settings changed.
            CustomerDisplayServer.getInstance().start();
            DeviceManager.setExternalDisplayEnabled(true);

            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }
    };

    protected BroadcastReceiver mProductSyncDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set before the update so the EZLinks state sees the finished product
            // sync.
            mIsCurrentCompanyProductSyncFinished = true;
            updateEZLinksInegrationManagerState();
        }
    };

    protected BroadcastReceiver mDeviceValidatedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notifications start only after the device is validated. Time zone and storage checks
            // use the company values from the broadcast.
            NotificationManager.start(null);

            String companyTimeZoneID = intent.getStringExtra("companyTimeZone");
            String companyTime = intent.getStringExtra("companyTime");

            checkCompanyTimeZone(companyTimeZoneID, companyTime);
            checkDeviceStorage();
        }
    };

    protected BroadcastReceiver mLocationAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The entry keeps a single location alert on screen. Dismissing the alert removes it,
            // so a later request can show a new one.
            if (mVisibleAlertsMap.containsKey("LOCATION_ACCESS_REQUEST_ACTION")) {
                return;
            }

            String alertMessage = LocalizationManager.getString(R.string.location_permission_required_to_charge);

            // The button opens the device GPS settings.
            AlertDialog alert = ICAlertDialog.warning(alertMessage, (dialog, which) -> {
                LocationHelper.openGpsSettings();
            });
            alert.setOnDismissListener(dialogInterface -> mVisibleAlertsMap.remove("LOCATION_ACCESS_REQUEST_ACTION"));

            mVisibleAlertsMap.put("LOCATION_ACCESS_REQUEST_ACTION", alert);
        }
    };
}
