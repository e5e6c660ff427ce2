package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBNotification;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.FlavorSpecificDependencyManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Login.LoginFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.Service.FranposNotificationPopup;
import com.velmeren.UI.RootPage.Sync.SyncDialog;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Process.AppRestartInfoDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICPresentationFragment;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener, InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {
    public static final String BACK_BUTTON_DID_PRESS = "BACK_BUTTON_DID_PRESS";
    private static final int CONFIG_THEME_RELEVANT_MASK = 4612;
    public static final String DB_SERVICE_DIALOG_TAG = "DB_SERVICE_DIALOG_TAG";
    public static final String SHOULD_RECREATE_ACTIVITY = "SHOULD_RECREATE_ACTIVITY";
    public static final String LOW_STORAGE_WARNING_ALERT = "LOW_STORAGE_WARNING_ALERT";
    public static final String TIME_ZONE_WARNING_ALERT = "TIME_ZONE_WARNING_ALERT";
    public static final int FULL_TO_AUTOSYNC_PERCENTAGE = 25;
    public static final int MAINTENANCE_COUNT_DOWN = 30;

    public static final int MODULE_DETAIL_CONTAINER_ID = R.id.module_detail_container;

    private static final long ORDERS_COUNT_REFRESH_DEBOUNCE_MS = 500;

    public static final String IS_SCREEN_LOCKED = "IS_SCREEN_LOCKED";
    public static final String IS_LOCATION_SWITCH_IN_PROGRESS = "IS_LOCATION_SWITCH_IN_PROGRESS";

    /**
     * Static, so the current module is shared by all instances and outlives activity recreation.
     */
    private static com.velmeren.Configuration.Module sCurrentModule = null;

    private static boolean sIsInitialized = false;
    public static boolean isInForeground = false;

    private UserInterceptFrameLayout mRootView;
    private FrameLayout mDisabledBackground;
    private ProgressBar mHorizontalSyncProgress;

    private Handler           mHandler                   = new Handler(Looper.getMainLooper());
    private ModuleListFragment mModuleListFragment;
    private DrawerLayout      mDrawerLayout;
    private View              mDrawerView;
    private Button            mNavigationDrawerButton;
    private Button            mInfoButton;
    private Button            mPrinterManagerButton;
    private FrameLayout       mPrinterManagerContainer;
    private TextView          mPrinterManagerTasksBadge;
    private View              mGoalContainer;
    private ProgressBar       mGoalProgressBar;
    private TextView          mGoalTextView;
    private Button            mLocationSwitchButton;
    private TextView          mModuleTitleTextView;
    private String            mModuleTitle;
    private Button            mConnectedDevicesButton;
    private FrameLayout       mConnectedDevicesContainer;
    private TextView          mConnectedDevicesBadge;
    private ViewGroup         mModuleActionsLayout;
    private Button            mBackButton;
    private SyncIndicator     mSyncIndicator;
    private View              mSmsStoreNumberContainer;
    private TextView          mSmsStoreNumberTextView;
    private TextView          mRemainingSmsQuantityTextView;
    private TextView          mCompanyIdTextView;
    private TextView          mCurrentUserNameTextView;
    private TextView          mCurrentUserEmailTextView;
    private TextView          mCurrentTimeTexView;
    private TextView          mOnlineOrderingDisabledIcon;
    private TextView          mThirdPartyOrderingDisabledIcon;

    /**
     * 60 * 1000 = 60000 ms, one clock refresh per minute.
     */
    public static final int CLOCK_UPDATE_INTERVAL = 60 * 1000;
    private boolean mIsClockVisible = false;

    private View mFranposNotificationContainer;
    private TextView mFranposNotificationTextView;
    private View mInfoContainer;
    private ScannerSearchView mSearchView;
    private OptionFormItem  mProductFilterView;
    private View            mHeaderShadowView;
    private ViewGroup       mHeaderView;

    private boolean mLogoutWasForcedByLockedAccount = false;
    private boolean mIsDbServiceAlertShown;

    /**
     * Volatile because the counts are replaced from receivers and refresh code that may run on
     * different threads. Null means the counts must be reloaded.
     */
    private volatile BaseOrdersListFragment.OrdersCountByStatus mOrdersCountByStatus;
    private DateFilterFragment.DateFilter mOrdersDateFilter;
    private DateFilterFragment.DateFilter mOrdersOnHoldDateFilter;

    private Map<com.velmeren.Configuration.Module.Type, List<View>> mModuleActionsMap = new LinkedHashMap<>();
    private Map<com.velmeren.Configuration.Module.Type, View.OnClickListener> mModuleBackActionsMap = new LinkedHashMap<>();
    /**
     * Weak keys: an entry is dropped once its tag string is no longer strongly referenced
     * elsewhere.
     */
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    private ICPresentationFragment mPresentationFragment;

    /**
     * Idle sign-out check. Sign-out is skipped while a payment dialog is open, while Self-Ordering
     * mode is on, or before the first sync has finished. In those cases the inactivity timer is
     * reset instead, so the check comes round again rather than being dropped.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean paymentDialogActive = getPaymentDialog() != null;
            // All three conditions are evaluated and OR-ed together so any one of them blocks
            // sign-out, and the log line can report each reason separately.
            boolean shouldIgnoreIdleSignOut = paymentDialogActive;

            final boolean selfOrderingActive = Settings.getBool("SELF_ORDERING_ACTIVE");
            shouldIgnoreIdleSignOut |= selfOrderingActive;

            final boolean firstSyncDidFinish = Settings.getBool("FIRST_SYNC_DID_FINISH");
            shouldIgnoreIdleSignOut |= !firstSyncDidFinish;

            if (shouldIgnoreIdleSignOut) {
                LogManager.log(String.format(
                    "Ignoring idle sign out, reason: payment dialog is still on screen [%s], Self-Ordering mode is enabled [%s], First sync is not finished [%s]",
                    paymentDialogActive, selfOrderingActive, !firstSyncDidFinish));
                resetInactivityTimer();
                return;
            }
            onSignOut();
        }
    };

    private Configuration mLastConfig;

    private View.OnClickListener mInfoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showInfoPopUp(view);
        }
    };

    private final View.OnClickListener mFranposNotificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FranposNotificationPopup fragment = new FranposNotificationPopup();
            fragment.show(getSupportFragmentManager(), "FranposNotificationPopup");
        }
    };

    private boolean mIsObservingBroadcasts = false;
    private boolean mIsAutosyncActive = false;
    private boolean mColdStartFullSyncRequested = false;
    private boolean mIsSyncAllowed = true;
    private boolean mIsCurrentCompanyProductSyncFinished = false;
    private int mAutosyncCount = 1;

    /**
     * Held in one field so every scheduling of the debounced refresh uses the same Runnable
     * instance.
     */
    private final Runnable mRefreshOrdersCountRunnable = this::refreshOrdersCountByStatus;

    OfflineDrawerCloseFragment.OfflineCloseDrawerTask mCloseDrawerTask;

    private HashMap<Integer, Boolean> mPropagateEventMap = new HashMap<>();

    /**
     * Location switch runs in a fixed order: stop sync, wait 200 ms on the main looper, upload all
     * data, and only then show the login dialog at the company list.
     */
    private View.OnClickListener mLocationSwitchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                @Override
                public void run() {
                    // Posting to the main looper means the upload and the dialog start on the UI
                    // thread whichever thread the stop-sync callback arrives on.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadAllData(new Runnable() {
                                @Override
                                public void run() {
                                    LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                                    loginDialogFragment.setLoginFragmentInitialState(LoginFragment.State.COMPANY_LIST);
                                    loginDialogFragment.setListener(new LoginDialogFragment.EventListener() {
                                        @Override
                                        public void onCompanySelected(LoginDialogFragment dialog) {
                                            // The switch is marked in progress only once a company
                                            // is actually picked. Cancelling the list clears the
                                            // flag again and closes the dialog.
                                            setIsLocationSwitchInProgress(true);
                                        }

                                        @Override
                                        public void onLoginSuccess(LoginDialogFragment dialog) {
                                            onLogin();
                                        }

                                        @Override
                                        public void onCompanyListCancel(LoginDialogFragment dialog) {
                                            setIsLocationSwitchInProgress(false);
                                            dialog.dismiss();
                                        }
                                    });
                                    showLoginDialog(loginDialogFragment);
                                }
                            });
                        }
                    }, 200);
                }
            });
        }
    };

    /**
     * The company cache is cleared first so the kitchen display restart and the customer display
     * notification both read the new company data.
     */
    private final BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCompany.clearCurrentCompanyCache();
            KitchenDisplayServer.getInstance().start();
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
            // Stale order counts are dropped and a refresh is scheduled, so the previous company's
            // numbers are not reused.
            mOrdersCountByStatus = null;
            scheduleOrdersCountRefresh();

            invalidateModuleTitle();
            invalidateOrderingChannelIndicators();
            changeDefaultCountryISOCodeIfNeeded();
        }
    };

    private final BroadcastReceiver mDBMemorableSettingsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBMemorableSettings.clearEnabledMemorableSettingCache();
        }
    };

    private final BroadcastReceiver mDBSpecialOrdersDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBSpecialOrder.reloadCache();
        }
    };

    private final BroadcastReceiver mKitchenDisplayServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateConnectedDevicesView();
        }
    };
    private final BroadcastReceiver mCustomerDisplayServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateConnectedDevicesView();
        }
    };
    private final BroadcastReceiver mLocalSyncServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateConnectedDevicesView();
        }
    };

    /**
     * Permission caches are cleared before invalidateView so the redraw uses the new permissions.
     */
    private BroadcastReceiver mAccessPermissionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBEmployee.clearPermissionsCache();
            DBCompany.clearPermissionsCache();
            DBBooking.clearAllowToSeeAppointmentDetailsCache();
            invalidateView();
        }
    };
    private BroadcastReceiver mPartnerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBPartner.clearCurrentPartnerCache();
            ICAppearanceManager.invalidateLastPartnerBranding(false);
        }
    };
    /**
     * A full sync on session open is started only for display-app configurations.
     */
    private BroadcastReceiver mSessionOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Settings.isDisplayAppConfig()) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }
        }
    };
    /**
     * Display-app configurations keep running after session close: no login dialog and no flavor
     * cleanup.
     */
    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.log("+++++++++++ APP SESSION CLOSED +++++++++++");
            if (Settings.isDisplayAppConfig()) {
                return;
            }

            FlavorSpecificDependencyManager.onSessionClose();

            DBNotification.clearCache();
            showLoginDialog();

            // The locked-account error is delayed 1 second so it appears on top of the login
            // dialog shown just above. The flag is cleared in every case, so a later ordinary
            // logout shows no such error.
            if (mLogoutWasForcedByLockedAccount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ICAlertDialog.error(LocalizationManager.getString(R.string.account_locked));
                    }
                }, 1000);
            }
            mLogoutWasForcedByLockedAccount = false;
        }
    };

    /**
     * Clearing sCurrentModule before activateModule makes the same module go through activation
     * again instead of being seen as already current. Nothing happens when no module is active.
     */
    private final BroadcastReceiver mSessionRestoredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Trigger a module re-activation.
            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            if (currentModule != null) {
                sCurrentModule = null;
                activateModule(currentModule, null);
            }
        }
    };

    /**
     * Posted to the main-looper handler so the indicator view is changed on the UI thread.
     */
    private BroadcastReceiver mSyncDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };
    /**
     * The sync dialog is dismissed allowing state loss because the sync can end while the activity
     * has already saved its state. A normal dismiss would throw then.
     */
    private BroadcastReceiver mSyncDidEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderReloadingHelper.clear();

            SyncDialog syncDialog = getSyncDialog();
            if (syncDialog != null) {
                syncDialog.dismissAllowingStateLoss();
            }
            onSyncDidFinish();
            changeDefaultCountryISOCodeIfNeeded();
            SyncErrorManager.save();
        }
    };

    /**
     * The sticky broadcast is cleared first so a receiver registered later does not get it again
     * and show the dialog twice. The restart info dialog is never shown in debug builds.
     */
    private final BroadcastReceiver mAppProcessTerminationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("ACTION_APP_PROCESS_TERMINATED");

            if (!Settings.isDebug()) {
                AppRestartInfoDialog.show(getSupportFragmentManager());
            }
        }
    };

    private final BroadcastReceiver mPaymentTerminalAssignmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared before the device check so the sticky broadcast is consumed even on devices
            // that ignore it.
            BroadcastManager.clearStickyBroadcast("ADYEN_ACTION_DEVICE_REASSIGNMENT");

            if (!ICDevice.isAdyenPosTerminal()) {
                return;
            }

            // The alert offers only a close button, and closing it exits the app.
            ICAlertDialog.alert(
                    LocalizationManager.getString(R.string.register_payment_device),
                    LocalizationManager.getString(R.string.prompt_to_complete_device_boarding),
                    null, R.string.app_general_close, null, null,
                    (dialog, which) -> exit(), null);
        }
    };

    private final BroadcastReceiver mPrintQueueUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidatePrintManagerView();
        }
    };

    private final BroadcastReceiver mMerchantTypeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.initializeDevices();
        }
    };

    private final BroadcastReceiver mPrinterChangeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.selectNewDefaultPrinter();
            invalidatePrintManagerView();
        }
    };

    /**
     * Prints a receipt for the order whose mobile id is in the "mobileId" extra. A missing extra
     * yields 0. That id, or any other invalid id, is ignored, as is an id with no stored order.
     */
    private final BroadcastReceiver mOrderPrintRequestedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long orderMid = intent.getLongExtra("mobileId", 0);
            if (!SyncableEntity.isValidEntityId(orderMid)) {
                return;
            }

            DBOrder orderToPrint = DBOrder.findByMobileId(DBOrder.class, orderMid);
            if (orderToPrint == null) {
                return;
            }

            // The extra keys are the enum class simple names, e.g. "RenderMode" and "ReceiptType".
            String renderModeExtra = ReceiptSettings.RenderMode.class.getSimpleName();
            String receiptTypeExtra = ReceiptSettings.ReceiptType.class.getSimpleName();

            // Without the extras, the print defaults to RECEIPT_PRINT mode and CUSTOMER_COPY type.
            ReceiptSettings.RenderMode renderMode = intent.hasExtra(renderModeExtra)
                    ? (ReceiptSettings.RenderMode) intent.getSerializableExtra(renderModeExtra)
                    : ReceiptSettings.RenderMode.RECEIPT_PRINT;
            ReceiptSettings.ReceiptType receiptType = intent.hasExtra(receiptTypeExtra)
                    ? (ReceiptSettings.ReceiptType) intent.getSerializableExtra(receiptTypeExtra)
                    : ReceiptSettings.ReceiptType.CUSTOMER_COPY;

            ReceiptSettings receiptSettings = new ReceiptSettings(renderMode, receiptType);
            OrderDetailsDialog.printReceiptForOrder(orderToPrint, receiptSettings, getSupportFragmentManager());
        }
    };

}
