/*
 * Runs the app's root screen: a header bar, a drawer listing modules, and a container where the
 * current module's fragment is shown. setObservingBroadcasts ties dozens of local-broadcast
 * receivers to the activity lifecycle; it turns them on in onCreate and onResume and off in
 * onPause and onDestroy. Those receivers clear model caches, redraw the header, raise alerts and
 * steer sync. Module changes go through activateModule and setCurrentModule, which keep the static
 * current module, the drawer selection and each module's header actions in step. Login, PIN lock,
 * idle sign-out and logout share persisted Settings flags with the sync code, which runs periodic
 * short and full scenarios and can restart the app after the first full sync. Database maintenance
 * runs as a critical operation that ends by broadcasting a restart or reboot request back to this
 * activity.
 */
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
import android.content.DialogInterface;
import android.os.CountDownTimer;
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
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.NotificationManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;
import java.util.concurrent.TimeUnit;
import android.text.TextUtils;
import android.text.format.DateUtils;
import androidx.core.app.ActivityCompat;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Syncronization.Specific.Sumup.SumUpKioskManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.Devices.XPrinter.FranposPrinter;
import com.velmeren.Helpers.ResourcePageWarmer;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayPresentation;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Manager.PrintQueueManagerDialog;
import com.velmeren.UI.RootPage.ConnectedDevices.ConnectedDevicesDialog;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import android.widget.EditText;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Devices.LandiPrinter.LandiManager;
import com.velmeren.Helpers.AppProcessManager;
import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import android.util.Pair;
import android.webkit.CookieManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NotificationReceipt;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Orders.Request.OrderRequestUpdateTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.RootPage.Info.Service.Operations.DbUploadingCriticalOperation;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Synchronization.SyncScenario;
import android.util.TypedValue;
import com.velmeren.Configuration.Module.Type;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterTaskManager;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.UI.CriticalOperation.SyncBasedCriticalOperation;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import com.velmeren.Helpers.Anydesk.AnydeskManager;
import com.velmeren.Helpers.DefaultExceptionHandler;
import com.velmeren.Helpers.Permission.BluetoothPermissionHelper;
import com.velmeren.Helpers.RegisterTasksManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.SupportInfoTask;
import com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance.MaintenanceSettings;
import com.velmeren.UI.Modules.Update.AppUpdateDialogFragment;
import com.velmeren.UI.RootPage.Info.AboutDialog;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.RootPage.Info.Service.ServiceDialog;
import com.velmeren.UI.RootPage.Info.Service.VerifySupportCallPopupFragment;

/**
 * Implements the drawer, info-popup, PIN and external-display helper callbacks, so those
 * components call straight back into this activity instead of using broadcasts. The
 * external-display callbacks are showPreso and clearPreso further down.
 */
public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener, InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {
    /**
     * Action name broadcast by onBackPressed after the task is moved to the back. The code below
     * sends the literal string rather than this constant, so the two must stay equal.
     */
    public static final String BACK_BUTTON_DID_PRESS = "BACK_BUTTON_DID_PRESS";
    private static final int CONFIG_THEME_RELEVANT_MASK = 4612;
    /**
     * Fragment tag under which performDatabaseMaintenance shows the maintenance dialog, and under
     * which it looks the dialog up again to dismiss an older copy before showing a new one.
     */
    public static final String DB_SERVICE_DIALOG_TAG = "DB_SERVICE_DIALOG_TAG";
    /**
     * Settings key read by recreateActivityIfNeeded. onSelfOrderingSelected sets it for portrait
     * self-ordering layouts, and onDestroy clears it so a stale value cannot recreate the next
     * instance.
     */
    public static final String SHOULD_RECREATE_ACTIVITY = "SHOULD_RECREATE_ACTIVITY";
    /**
     * Keys in mVisibleAlertsMap that stop a second low-storage or wrong-time alert from opening
     * while the first is still on screen.
     */
    public static final String LOW_STORAGE_WARNING_ALERT = "LOW_STORAGE_WARNING_ALERT";
    public static final String TIME_ZONE_WARNING_ALERT = "TIME_ZONE_WARNING_ALERT";
    public static final int FULL_TO_AUTOSYNC_PERCENTAGE = 25;
    public static final int MAINTENANCE_COUNT_DOWN = 30;

    public static final int MODULE_DETAIL_CONTAINER_ID = R.id.module_detail_container;

    private static final long ORDERS_COUNT_REFRESH_DEBOUNCE_MS = 500;

    /**
     * Settings keys, so the lock and location-switch states outlive the activity and the process.
     * After a session restore, onCreate reads both to show the PIN screen or force a logout.
     */
    public static final String IS_SCREEN_LOCKED = "IS_SCREEN_LOCKED";
    public static final String IS_LOCATION_SWITCH_IN_PROGRESS = "IS_LOCATION_SWITCH_IN_PROGRESS";

    /**
     * Static, so the current module survives activity recreation. onCreate calls Module.resetAll
     * when it detects a recreation, and the session-restored receiver nulls this field to force a
     * reactivation.
     */
    private static com.velmeren.Configuration.Module sCurrentModule = null;

    /**
     * Process-wide flag set at the end of onCreate. A later onCreate in the same process sees
     * true, logs a recreation and skips the cold-start module activation and full sync. The
     * display-app and forced-logout branches return before this flag is set.
     */
    private static boolean sIsInitialized = false;
    /**
     * Set to true in onResume and to false in onPause.
     */
    public static boolean isInForeground = false;

    private UserInterceptFrameLayout mRootView;
    private FrameLayout mDisabledBackground;
    private ProgressBar mHorizontalSyncProgress;

    /**
     * Main-looper handler for UI updates posted from broadcast receivers, and for the idle-timeout
     * and orders-count runnables.
     */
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
     * Written on a background thread by refreshOrdersCountByStatus and read on the UI thread by
     * the title and tooltip code; volatile makes the new object visible across those threads. Null
     * means the count has to be reloaded.
     */
    private volatile BaseOrdersListFragment.OrdersCountByStatus mOrdersCountByStatus;
    /**
     * Date filters last reported by the orders list through ORDERS_RELOADED. The count query uses
     * the same filters, so the title total follows what the list last loaded.
     */
    private DateFilterFragment.DateFilter mOrdersDateFilter;
    private DateFilterFragment.DateFilter mOrdersOnHoldDateFilter;

    /**
     * Header actions and back-button handlers per module type. Modules register them through
     * setModuleActionsViews and setUpBackButton, and activateModule applies them again each time
     * that module type becomes current.
     */
    private Map<com.velmeren.Configuration.Module.Type, List<View>> mModuleActionsMap = new LinkedHashMap<>();
    private Map<com.velmeren.Configuration.Module.Type, View.OnClickListener> mModuleBackActionsMap = new LinkedHashMap<>();
    /**
     * Alerts currently on screen, keyed by a string. Receivers check the key before showing a new
     * alert, and each alert's dismiss listener removes its own key.
     */
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    /**
     * Fragment shown on the external display. It is kept so showPreso can dismiss the previous
     * presentation before creating a new one, and so clearPreso can dismiss it.
     */
    private ICPresentationFragment mPresentationFragment;

    /**
     * Idle sign-out task posted by resetInactivityTimer. Any of three conditions defers it instead
     * of signing out: an open payments dialog, active self-ordering, or an unfinished first sync.
     * Deferring re-arms the timer, so the same check runs again after another full timeout.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean paymentDialogActive = getPaymentDialog() != null;
            boolean shouldIgnoreIdleSignOut = paymentDialogActive;

            final boolean selfOrderingActive = Settings.getBool("SELF_ORDERING_ACTIVE");
            shouldIgnoreIdleSignOut |= selfOrderingActive;

            final boolean firstSyncDidFinish = Settings.getBool("FIRST_SYNC_DID_FINISH");
            shouldIgnoreIdleSignOut |= !firstSyncDidFinish;

            if (shouldIgnoreIdleSignOut) {
                LogManager.log(String.format(
                    "Ignoring idle sign out, reason: payment dialog is still on screen [%s], Self-Ordering mode is enabled [%s], First sync is not finished [%s]",
                    paymentDialogActive, selfOrderingActive, !firstSyncDidFinish));
                // Re-arming goes through resetInactivityTimer, so it only happens for register
                // configs that still have the company's idle timeout enabled.
                resetInactivityTimer();
                return;
            }
            onSignOut();
        }
    };

    /**
     * Baseline for the diffs in onConfigurationChanged. getLastConfig captures it lazily, and it
     * is replaced after every change.
     */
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

    /**
     * Mirrors the last value passed to setObservingBroadcasts, so repeated calls with the same
     * value do nothing. The device-operations receiver also reads it to restore its own
     * registration.
     */
    private boolean mIsObservingBroadcasts = false;
    /**
     * Whether the autosync timer is armed. setIsAutosyncActive uses it to ignore a request that
     * matches the current state.
     */
    private boolean mIsAutosyncActive = false;
    /**
     * Set by onCreate when it starts the cold-start full sync, and consumed by the next onStart,
     * which then skips its device-time check.
     */
    private boolean mColdStartFullSyncRequested = false;
    /**
     * False while a payments dialog is open. startSyncInBackground refuses to start any scenario
     * while it is false.
     */
    private boolean mIsSyncAllowed = true;
    /**
     * Becomes true after a product sync scenario finishes for the current company, and false again
     * on company switch. It is one of the inputs to the golf integration ready flag.
     */
    private boolean mIsCurrentCompanyProductSyncFinished = false;
    /**
     * Counts autosync runs starting from 1, so that for register apps every fourth run is a full
     * sync; see mAutosyncTimerRunnable.
     */
    private int mAutosyncCount = 1;

    /**
     * One shared instance, so removeCallbacks in scheduleOrdersCountRefresh can cancel the pending
     * refresh. A new lambda on each call would never match the pending one.
     */
    private final Runnable mRefreshOrdersCountRunnable = this::refreshOrdersCountByStatus;

    /**
     * Non-null while a self-ordering drawer close is running. closeDrawerIfNeeded returns early
     * while it is set, and the task's callback clears it.
     */
    OfflineDrawerCloseFragment.OfflineCloseDrawerTask mCloseDrawerTask;

    /**
     * Propagate flags per permission request id. A flag is stored when a request broadcast carries
     * one, then copied onto the matching result broadcast and removed.
     */
    private HashMap<Integer, Boolean> mPropagateEventMap = new HashMap<>();

    /**
     * Location switch. It stops sync, waits briefly, uploads pending data and then opens the login
     * dialog on its company list. Picking a company marks the switch as in progress; cancelling
     * the list clears the mark and closes the dialog.
     */
    private View.OnClickListener mLocationSwitchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                @Override
                public void run() {
                    // Posts the upload onto the main looper with a 200 ms delay, so the upload
                    // dialog and the login dialog are created on the UI thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // uploadAllData runs this completion at once when nothing is waiting
                            // to be sent, or when a location switch is already marked as in
                            // progress.
                            uploadAllData(new Runnable() {
                                @Override
                                public void run() {
                                    LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                                    loginDialogFragment.setLoginFragmentInitialState(LoginFragment.State.COMPANY_LIST);
                                    loginDialogFragment.setListener(new LoginDialogFragment.EventListener() {
                                        @Override
                                        public void onCompanySelected(LoginDialogFragment dialog) {
                                            // Persisted in Settings. If the app restarts
                                            // mid-switch, onCreate sees this flag after restoring
                                            // the session and forces a logout.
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
     * Company settings changed. It clears the cached company, starts the kitchen display server,
     * tells customer display clients to reload settings, and then refreshes the title, the
     * ordering-channel icons and the country code.
     */
    private final BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCompany.clearCurrentCompanyCache();
            KitchenDisplayServer.getInstance().start();
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
            // Drops the cached orders count and schedules a debounced reload. Until the reload
            // lands, invalidateModuleTitle shows the title without a count.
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

    /**
     * This receiver and the next two redraw the connected-devices badge when a kitchen display,
     * customer display or local-sync server starts, stops, or gains or loses a client.
     */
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
     * Clears the employee, company and appointment-visibility permission caches before
     * invalidateView, so the redrawn header reads fresh permissions.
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
     * Only display-app configs start a full sync when a session opens. Other configs start their
     * syncs from onCreate and onLogin.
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
     * Session closed. Display apps ignore it; other configs run the flavor hook, clear cached
     * notifications and show the login dialog.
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

            if (mLogoutWasForcedByLockedAccount) {
                // Posts the locked-account error one second after the login dialog has been
                // requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ICAlertDialog.error(LocalizationManager.getString(R.string.account_locked));
                    }
                }, 1000);
            }
            // Cleared in every case, so only the forced logout that set the flag produces the
            // locked-account error.
            mLogoutWasForcedByLockedAccount = false;
        }
    };

    private final BroadcastReceiver mSessionRestoredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Trigger a module re-activation.
            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            if (currentModule != null) {
                // Nulling the static module first makes activateModule treat the same module as
                // new. It then redisplays the module's fragment instead of taking the same-module
                // shortcut.
                sCurrentModule = null;
                activateModule(currentModule, null);
            }
        }
    };

    /**
     * Updates the indicator through mHandler, as the other sync receivers do, so the view is
     * always touched on the main looper.
     */
    private BroadcastReceiver mSyncDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };
    /**
     * Sync ended. It clears order reload state, closes any sync dialog, resets the indicator one
     * second later and refreshes the country code, then saves the recorded sync errors. The
     * delayed reset may also restart the app; see restartAppIfNeeded.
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
     * Sticky event, cleared first so it is handled once. Outside debug builds it shows
     * AppRestartInfoDialog.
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

    /**
     * Sticky reassignment event, cleared on receipt. Only the payment-terminal device type checked
     * by ICDevice reacts, with an alert whose close button ends the process through exit.
     */
    private final BroadcastReceiver mPaymentTerminalAssignmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("ADYEN_ACTION_DEVICE_REASSIGNMENT");

            if (!ICDevice.isAdyenPosTerminal()) {
                return;
            }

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

    /**
     * A printer connected or disconnected. A new default printer is chosen before the
     * print-manager badge is redrawn.
     */
    private final BroadcastReceiver mPrinterChangeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.selectNewDefaultPrinter();
            invalidatePrintManagerView();
        }
    };

    /**
     * Prints an order given by mobile id. An invalid id or an order that cannot be found is
     * ignored without feedback.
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

            String renderModeExtra = ReceiptSettings.RenderMode.class.getSimpleName();
            String receiptTypeExtra = ReceiptSettings.ReceiptType.class.getSimpleName();

            // Render mode and receipt type are optional extras keyed by their enum class names.
            // When an extra is missing, a customer-copy receipt print is used.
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

    /**
     * Database service request. Non-register configs clean up silently with no dialog. Register
     * configs involve the user, unless no session is open or the alert is already on screen.
     */
    private final BroadcastReceiver mDbServiceRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first, so the sticky event is acted on once. The snooze path sends it again
            // later to ask once more.
            BroadcastManager.clearStickyBroadcast("DB_SERVICE_REQUIRED");

            boolean isOnDemand = intent.getBooleanExtra("DB_SERVICE_REQUIRED_ON_DEMAND_KEY", false);
            // Only register configs show the countdown alert or the on-demand dialog; every other
            // config goes straight to the silent operation.
            final boolean shouldCleaningBeSilent = !Settings.isRegisterAppConfig();

            if (shouldCleaningBeSilent) {
                LogManager.log("Db service is performing silently...");
                new DatabaseServiceOperation(isOnDemand)
                        .execute(null);
            } else {
                processDbServiceInteractingWithUser(isOnDemand);
            }
        }

        private void processDbServiceInteractingWithUser(boolean isOnDemand) {
            LogManager.log("Db service interaction with user...");
            if (!UserSession.getInstance().isOpened() || isDbServiceAlertShown()) {
                LogManager.log("Db service alert is not needed, ignored.");
                return;
            }

            if (isOnDemand) {
                performDatabaseMaintenance(true);
            } else {
                // Handler used to post the ten-minute snooze.
                final Handler handler = new Handler();
                final String message = LocalizationManager.getString(R.string.db_service_is_needed);

                // The message is formatted with 30 here and then with the countdown text on each
                // tick, so the string resource must take exactly one argument.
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

                                // The snooze sends the sticky request again after ten minutes,
                                // which brings this receiver back with the same alert.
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
                                // Any kind of dismissal clears the shown flag. Both the receiver's
                                // guard and the timer's onFinish check that flag.
                                setDbServiceAlertShown(false);
                            }
                        });

                final AlertDialog alertDialog = builder.create();

                // Counts down 30 s in 1 s ticks and rewrites the message with a two-digit number.
                // For example, 9000 ms left gives "9", which is padded to "09".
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
                        // Auto-accepts only if the activity is alive, the alert is still showing
                        // and the flag is still set. A snooze or dismissal before the end
                        // therefore cancels the auto-accept.
                        if (!isFinishing() && !isDestroyed() && alertDialog.isShowing() && isDbServiceAlertShown()) {
                            LogManager.log("Db service alert auto-closing...");
                            Button acceptButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            acceptButton.performClick();
                        } else {
                            LogManager.log("Db service alert auto-closing is cancelled...");
                        }
                    }
                };

                alertDialog.show();
                // The flag is set after show, so a second request during the countdown is rejected
                // by the guard at the top of this method.
                setDbServiceAlertShown(true);

                timer.start();
            }
        }
    };

    /**
     * Sync task failure, ignored while the login dialog is up. The failed task is recorded; a
     * timeout then stops the whole sync, while any other error is shown on the indicator.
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

                // The error stays recorded until a later SYNC_TASK_DID_FINISH for the same task
                // removes it.
                SyncErrorManager.addError(webTask);

                final ICException icException = new ICException(syncError);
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
            SyncErrorManager.removeError(task);
        }
    };

    private BroadcastReceiver mSyncTaskDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };

    /**
     * Progress arrives as a fraction. For example, 0.42 sets the indicator to 0.42 and the
     * horizontal bar to (int)(0.42 * 100) = 42.
     */
    private BroadcastReceiver mSyncDidProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(() -> {
                float progress = intent.getFloatExtra("SYNC_PROGRESS_KEY", 0f);
                mSyncIndicator.setProgress(progress);
                setHorizontalSyncProgress((int) (progress * 100));
            });
        }
    };

    /**
     * Device operations arrived. If any are pending, it stops sync and runs on-demand diagnostics.
     * It unregisters itself meanwhile, so further change events for the same table do not start a
     * second run.
     */
    private BroadcastReceiver mDeviceOperationsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("WrongConstant")
        public void onReceive(Context context, final Intent intent) {
            int pendingOperationsCount = DBDeviceOperation
                    .getPendingOperations(DBDeviceOperation.OperationType.Any)
                    .size();

            if (pendingOperationsCount == 0) {
                return;
            }

            try {
                LogManager.log("Device operations received: %s, stopping sync to execute...", pendingOperationsCount);

                final String eventName = SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class);
                BroadcastManager.observeBroadcast(false, eventName, this);

                final BroadcastReceiver receiver = this;
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        Diagnostics.performDiagnosticsOnDemand(new Callback<Object>() {
                            @Override
                            public void onSuccess(Object data) {
                                // Restores the registration from the current observing state. If
                                // the activity paused during diagnostics, the receiver therefore
                                // stays unregistered.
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

    /**
     * Per-task data page progress, such as page 3 of 10, passed to the indicator on the main
     * looper. A missing page or count extra reads as 0.
     */
    private BroadcastReceiver mTaskDataPageDidChangeReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("WrongConstant")
        public void onReceive(Context context, final Intent intent) {
            final WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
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

    /**
     * Company about to change. It shuts down the external display, printers, peripherals,
     * autosync, sync, the display servers, the local-sync server and notifications, then clears
     * the current module and resets all modules.
     */
    private BroadcastReceiver mCompanyWillSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            DeviceManager.setExternalDisplayEnabled(false);
            DeviceManager.disconnectPrinters();
            DeviceManager.closePeripherals();

            setIsAutosyncActive(false);
            SyncManager.getInstance().stop();

            stopDisplayServers();

            LocalSyncServer.getInstance().stop();
            // The walk-in config keeps its local-sync client running across the switch.
            if (!Settings.isAppConfig("walkin")) {
                LocalSyncClient.getInstance().stop();
            }

            NotificationManager.stop(null);
            setCurrentModule(null);

            com.velmeren.Configuration.Module.resetAll();
        }
    };

    /**
     * Company changed. It repoints the webservice endpoint, drops web cookies, branding and the
     * payment-method, tax, conversation and checkout caches, and marks the new company's product
     * sync as unfinished.
     */
    private BroadcastReceiver mCompanyDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            setupEndPoint();
            invalidateWebViewsCache();

            ICAppearanceManager.invalidateLastPartnerBranding(false);
            DBCustomPaymentMethod.invalidateCurrentList();

            DBTax.clearCache();
            DBTaxCategory.clearCache();
            DBConversation.clearUnreadMessageCountsCache();
            DBBooking.clearCheckOutCache();
            // Stays false until PRODUCT_SYNC_SCENARIO_DID_FINISH, so the golf integration waits
            // for the new company's products.
            mIsCurrentCompanyProductSyncFinished = false;
            updateEZLinksInegrationManagerState();
            // Passing nulls clears the stored new-version info and redraws the view for the new
            // company.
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

    /**
     * Turning autosync off and on re-arms the timer with the new interval. setIsAutosyncActive
     * ignores a request that matches the current state, so a single call with true would not
     * reschedule.
     */
    private BroadcastReceiver mSyncIntervalDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setIsAutosyncActive(false);
            setIsAutosyncActive(true);
        }
    };

    private BroadcastReceiver mShowClockSettingsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newValue = (boolean) intent.getSerializableExtra("showClock");
            setClockVisible(newValue);
        }
    };

    private BroadcastReceiver mInetStatusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean isOnline = (boolean) intent.getSerializableExtra("INET_CONNECTION_AVAILABLE_KEY");
            mHandler.post(() -> mSyncIndicator.setOnline(isOnline));
        }
    };

    /**
     * Log out asks for confirmation and uploads first. Sign out, in the next receiver, may only
     * lock the screen; see onSignOut.
     */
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

    /**
     * Employee or employee-goal data changed. Web cookies are dropped, and the header's user name,
     * email and sales goal are redrawn.
     */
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

    /**
     * Migration failed. It offers to upload the backup database file whose path the intent
     * carries.
     */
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
            if (mSyncIndicator != null && mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mHandler.post(() -> mSyncIndicator.showLastSyncError());
            }
        }
    };

    /**
     * Activates a module by type, with optional user info for its page. activateModuleType ignores
     * a null or unknown type.
     */
    private BroadcastReceiver mActivateModuleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            com.velmeren.Configuration.Module.Type type = (com.velmeren.Configuration.Module.Type) intent.getSerializableExtra("ACTIVATE_MODULE_KEY_FOR_TYPE");
            Map<String, Object> userInfo = (HashMap<String, Object>) intent.getSerializableExtra("ACTIVATE_MODULE_USER_INFO");

            activateModuleType(type, userInfo);
        }
    };

    /**
     * Advertisement, display, loyalty or discount data changed. It starts the customer display
     * server, enables the external display and tells clients to reload settings.
     */
    private BroadcastReceiver mCustomerDisplayDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomerDisplayServer.getInstance().start();
            DeviceManager.setExternalDisplayEnabled(true);

            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }
    };

    /**
     * A product sync finished for the current company; the flag is reset on company switch.
     */
    protected BroadcastReceiver mProductSyncDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsCurrentCompanyProductSyncFinished = true;
            updateEZLinksInegrationManagerState();
        }
    };

    /**
     * The server validated the device. It starts notifications, then checks the company time zone
     * and the device's free storage.
     */
    protected BroadcastReceiver mDeviceValidatedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
            // Only one location alert at a time; the dismiss listener frees the key.
            if (mVisibleAlertsMap.containsKey("LOCATION_ACCESS_REQUEST_ACTION")) {
                return;
            }

            String alertMessage = LocalizationManager.getString(R.string.location_permission_required_to_charge);

            AlertDialog alert = ICAlertDialog.warning(alertMessage, (dialog, which) -> {
                LocationHelper.openGpsSettings();
            });
            alert.setOnDismissListener(dialogInterface -> mVisibleAlertsMap.remove("LOCATION_ACCESS_REQUEST_ACTION"));

            mVisibleAlertsMap.put("LOCATION_ACCESS_REQUEST_ACTION", alert);
        }
    };

    /**
     * Protocol or time-zone mismatch reported by a local-network peer: local sync, kitchen display
     * or customer display.
     */
    protected BroadcastReceiver mProtocolVersionErrorListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            int incompatibleProtocolVersion = intent.getIntExtra("PROTOCOL_INCOMPATIBLE_VERSION_KEY", 0);
            int currentProtocolVersion = intent.getIntExtra("PROTOCOL_CURRENT_VERSION_KEY", 0);
            String senderName = intent.getStringExtra("PROTOCOL_SENDER_NAME_KEY");
            String timeZoneId = intent.getStringExtra("PROTOCOL_SENDER_TIME_ZONE_KEY");

            // A zero incompatible version together with a time-zone id means the peer only
            // reported a different time zone, not a protocol mismatch.
            boolean isTimeZoneIssue = incompatibleProtocolVersion == 0 && !TextUtils.isEmpty(timeZoneId);
            // Non-register configs never show these alerts. On a time-zone issue they try to adopt
            // the peer's time zone and ignore any error.
            if (!Settings.isRegisterAppConfig()) {
                if(isTimeZoneIssue) {
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    LocalizationManager.setDeviceTimeZoneWithPermission(timeZone, new Callback<TimeZone>() {
                        @Override
                        public void onError(Exception details) {}
                    });
                }
                return;
            }

            // A peer that sends no name is shown under a generic name.
            if (TextUtils.isEmpty(senderName)) senderName = "Network device";

            // One alert key per event, peer and issue kind. For example,
            // KDS_PROTOCOL_VERSION_ERROR_EVENT from "Kitchen Display" gives
            // KDS_PROTOCOL_VERSION_ERROR_EVENT_kitchendisplay, with _TZ appended for a time-zone
            // issue.
            String messageKey = String.format("%s_%s%s", action,
                    senderName.toLowerCase().replace(" ", ""),
                    isTimeZoneIssue ? "_TZ" : "");

            // Skipped while the same alert is still on screen.
            if (mVisibleAlertsMap.get(messageKey) != null) return;

            // Local-sync mismatches repeat at most every 15 minutes; display mismatches repeat at
            // most every 5.
            int repeatingFrequencyInMinutes = "LS_PROTOCOL_VERSION_ERROR_EVENT".equals(action) ? 15 : 5;

            String message;
            // A time-zone issue names the peer's zone and this device's zone.
            if (isTimeZoneIssue) {
                message = LocalizationManager.getString(R.string.time_zone_warning_message_local_network, senderName,
                        TimeZoneInfo.getFormattedTimeZoneName(TimeZone.getTimeZone(timeZoneId)),
                        LocalizationManager.getCurrentTimeZoneInfo());
            } else if (incompatibleProtocolVersion > currentProtocolVersion) {
                // The update-client message is used when the peer's incompatible version is higher
                // than this device's version; otherwise the update-server message is used.
                message = LocalizationManager.getString(R.string.version_error_update_client_format,
                        senderName, senderName);
            } else {
                message = LocalizationManager.getString(R.string.version_error_update_server_format, senderName);
            }

            // The last alert time is stored in Settings per alert key, so the throttle survives
            // restarts.
            String idxMessageKey = String.format("%s%s", messageKey, "_LAST_ALERT_TIME_KEY");
            Date lastAlertTimestamp = new Date(Settings.getLong(idxMessageKey));
            long diffInMinutes = DateUtil.dateDifference(lastAlertTimestamp, TimeUnit.MINUTES);

            // Time-zone alerts skip the throttle and are limited only by the on-screen check. For
            // example, a display mismatch last shown 7 minutes ago alerts again (7 > 5), while a
            // local-sync one does not (7 ≤ 15).
            if (isTimeZoneIssue || diffInMinutes > repeatingFrequencyInMinutes) {
                AlertDialog alertDialog = ICAlertDialog.warning(message);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mVisibleAlertsMap.remove(messageKey);
                    }
                });
                mVisibleAlertsMap.put(messageKey, alertDialog);

                // The time is stored only when an alert is actually shown, so suppressed repeats
                // do not push the next alert further back.
                Settings.putLong(idxMessageKey, DateUtil.now().getTime());
            }
        }
    };

    /**
     * Sticky time-zone update. It clears the event and the localization cache. Checkout-capable
     * configs then push the new settings to display and local-sync clients and broadcast a company
     * data change.
     */
    private BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("TIME_ZONE_UPDATE");

            LocalizationManager.resetCache();

            if (Settings.isCheckoutCapableAppConfig()) {
                CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
                KitchenDisplayServer.getInstance().notifyClientsSettingsDidChange();
                LocalSyncServer.getInstance().notifyClientsSettingsDidChange();

                IntentBuilder.dataDidChange(DBCompany.class).broadcast();
            }
        }
    };

    /**
     * Loyalty program changed, registered as a sticky event. It resets the current program's
     * time-frame settings and does nothing when no program is current.
     */
    private BroadcastReceiver mLoyaltyProgramDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
            if (loyaltyProgram == null) return;
            loyaltyProgram.resetLoyaltyTimeFrameSettings();
        }
    };

    /**
     * Order saved, updated or deleted. It refreshes the orders count, accepts the linked order
     * request once the order is finalized, and recomputes the order's send-to-kitchen task.
     */
    private final BroadcastReceiver mOrderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DBOrder order = (DBOrder) intent.getSerializableExtra("ORDER_KEY");
            if (order == null) return;

            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            // Only the orders module shows a count, so in other modules the cache is dropped
            // rather than reloaded.
            if(currentModule != null && currentModule.type == com.velmeren.Configuration.Module.Type.ORDERS) {
                scheduleOrdersCountRefresh();
            } else {
                mOrdersCountByStatus = null;
            }

            // Finalized orders also trigger a redraw of the user data and today's sales goal.
            if(order.isFinalized()) {
                finalizeOrderRequestIfNeeded(order);
                invalidateCurrentUserData();
            }

            // Orders from the kiosk source get kitchen tasks only on the device acting as
            // local-sync server.
            if (Objects.equals(order.orderSourceId, DBOrder.OrderSource.SumupKiosk.getId())
                    && !LocalSyncManager.isServer()) {
                return;
            }

            createSendToKitchenInTimeTaskIfNeeded(order, action);
        }
    };

    /**
     * The orders list reloaded. It keeps the list's date filters for the count query and schedules
     * a refresh; the event is ignored outside the orders module.
     */
    private final BroadcastReceiver mOrdersReloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            if (currentModule == null || currentModule.type != com.velmeren.Configuration.Module.Type.ORDERS) return;

            // Either filter may be absent from the intent, in which case null is stored and passed
            // to the count query.
            mOrdersDateFilter = (DateFilterFragment.DateFilter) intent.getSerializableExtra("ORDERS_DATE_FILTER_EXTRAS");
            mOrdersOnHoldDateFilter = (DateFilterFragment.DateFilter) intent.getSerializableExtra("ORDERS_ON_HOLD_DATE_FILTER_EXTRAS");
            scheduleOrdersCountRefresh();
        }
    };

    /**
     * Shipping info changed. It sets the orders badge to the current number of unprocessed online
     * orders, with IS_INCREMENTAL false.
     */
    private BroadcastReceiver mOrderShippingInfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long ordersCount = DBOrder.getNotProcessedOnlineOrdersCount();
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, ordersCount)
                    .putExtra("IS_INCREMENTAL", false).broadcast();
        }
    };

    private final BroadcastReceiver mSmsStoreNumberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSmsStoreNumberContainer == null || mSmsStoreNumberTextView == null) return;

            mHandler.post(() -> {
                String sspNumber = intent.getStringExtra("SMS_STORE_NUMBER_KEY");

                // An empty number clears the label; otherwise the label reads "SMS" followed by
                // the formatted phone number.
                String formattedSspNumber = TextUtils.isEmpty(sspNumber) ? "" :
                        String.format("SMS %s", LocalizationManager.formatPhoneNumber(sspNumber));
                mSmsStoreNumberTextView.setText(formattedSspNumber);
            });
        }
    };

    private final BroadcastReceiver mRemainingSmsQuantityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSmsStoreNumberContainer == null || mRemainingSmsQuantityTextView == null) return;

            mHandler.post(() -> {
                int remainingSmsQuantity = intent.getIntExtra("REMAINING_SMS_QUANTITY", -1);
                // A missing extra reads as -1, and any value of zero or less hides the label.
                boolean isAvailable = remainingSmsQuantity > 0;
                mRemainingSmsQuantityTextView.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
                if (!isAvailable) return;

                String remainingSmsQuantityString = LocalizationManager.getString(R.string.remaining, remainingSmsQuantity);
                mRemainingSmsQuantityTextView.setText(remainingSmsQuantityString);
            });
        }
    };

    private final BroadcastReceiver mCustomerDisplayRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCompany.customerDisplayRegisteredHandler();
        }
    };

    /**
     * Shows or hides the dimmed overlay behind a customer edit screen. Taps on the overlay are
     * broadcast as DISABLED_BACKGROUND_PRESSED, as wired in onCreate.
     */
    private final BroadcastReceiver mCustomerEditStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDisabledBackground == null) return;

            boolean isCusatomerEditFragmentActive = (boolean) intent.getSerializableExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE");
            mHandler.post(() -> mDisabledBackground.setVisibility(isCusatomerEditFragmentActive ? View.VISIBLE : View.GONE));
        }
    };

    private final BroadcastReceiver mFranposNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateFranposNotificationView();
        }
    };

    protected BroadcastReceiver mAppRestartRequestListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            restartApp();
        }
    };

    protected BroadcastReceiver mAppRebootRequestListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            rebootDevice();
        }
    };

    /**
     * Lets non-activity code request runtime permissions through this activity; the result arrives
     * in onRequestPermissionsResult.
     */
    protected BroadcastReceiver mRuntimePermissionRequestListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int requestId = intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0);
            String[] permissions = intent.getStringArrayExtra("EXTRA_RUNTIME_PERMISSIONS_LIST");

            // The propagate flag is kept per request id until the result comes back.
            if (intent.hasExtra("PROPAGATE_EVENT")) {
                mPropagateEventMap.put(requestId, intent.getBooleanExtra("PROPAGATE_EVENT", false));
            }

            // A missing or empty permission list skips the request entirely, so no result
            // broadcast follows.
            if (permissions != null && permissions.length > 0) {
                ActivityCompat.requestPermissions(RootActivity.this, permissions, requestId);
            }
        }
    };

    protected BroadcastReceiver mFailedDbInsertEventListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.recordException("Entity failed to save");
            DeviceManager.recordAnalyticsEvent("db_insertion_failed");
        }
    };

    /**
     * Idle timeout toggled. Enabling re-arms the timer, subject to resetInactivityTimer's own
     * conditions; disabling cancels any pending sign-out.
     */
    private BroadcastReceiver mIdleTimeoutDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isIdleTimeoutEnabled = (boolean) intent.getSerializableExtra("IDLE_TIMEOUT");
            if (isIdleTimeoutEnabled) {
                resetInactivityTimer();
            } else {
                mHandler.removeCallbacks(mTimeOutRunnable);
            }
        }
    };

    protected BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a closed dialog, which allows sync.
            boolean isPaymentDialogOpened = intent.getBooleanExtra("EXTRA_IS_OPENED", false);

            // Sync is paused while the payment dialog is open
            mIsSyncAllowed = !isPaymentDialogOpened;
            if (mIsSyncAllowed) {
                SyncManager.getInstance().resume();
            } else {
                SyncManager.getInstance().pause();
            }

            LogManager.log("Payment dialog is %s, sync is %sALLOWED",
                    isPaymentDialogOpened ? "OPENED" : "CLOSED",
                    mIsSyncAllowed ? "" : "NOT ");
        }
    };

    /**
     * Online orders downloaded. With no ids, or when the company cannot receive online orders,
     * only the ordering-channel icons are refreshed.
     */
    protected BroadcastReceiver mOnlineOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> orderIds = intent.getIntegerArrayListExtra("ENTITIES_IDS");
            if (orderIds == null || orderIds.isEmpty()) {
                invalidateOrderingChannelIndicators();
                return;
            }
            if (!DBCompany.canReceiveOnlineOrders()) {
                invalidateOrderingChannelIndicators();
                return;
            }
            // The sound plays once per broadcast, not once per order.
            if (Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND")) {
                AudioManager.notificationRingtone();
            }

            List<DBOrder> orders = DBOrder.queryForAllWithFieldIn(DBOrder.class,
                    "id", orderIds.toArray()).execute();
            // Passing the action name lets processDownloadedOnlineOrders create send-to-kitchen
            // tasks for these orders.
            processDownloadedOnlineOrders(orders, intent.getAction());
            // The orders badge change uses the number of downloaded ids; for example, 3 new orders
            // send 3.
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, orderIds.size()).broadcast();
            invalidateOrderingChannelIndicators();
        }
    };

    /**
     * Each account-receivable download sends a badge change of 1 for the orders module.
     */
    protected BroadcastReceiver mAccountReceivableOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, 1L).broadcast();
        }
    };

    /**
     * Order requests downloaded. The gating is the same as for online orders, but the orders
     * processed are the sample orders built from each request.
     */
    protected BroadcastReceiver mOrderRequestDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> orderIds = intent.getIntegerArrayListExtra("ENTITIES_IDS");
            if (orderIds == null || orderIds.isEmpty()) {
                return;
            }
            if (!DBCompany.canReceiveOnlineOrders()) {
                return;
            }
            if (Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND")) {
                AudioManager.notificationRingtone();
            }

            List<DBOrderRequest> orderRequests = DBOrder.queryForAllWithFieldIn(DBOrderRequest.class,
                    "id", orderIds.toArray()).execute();
            if (orderRequests == null) return;

            List<DBOrder> orders = ListHelper.map(orderRequests, DBOrderRequest::getSampleOrder);
            // A null notification name means no send-to-kitchen tasks are created for these sample
            // orders.
            processDownloadedOnlineOrders(orders, null);
            // The delivery/pickup badge receives the number of requests found, which can be lower
            // than the number of ids sent.
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.DELIVERY_PICKUP_ORDERS, orderRequests.size()).broadcast();
        }
    };

    private BroadcastReceiver mLocalSyncStateDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mLocalSyncStateDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mPushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Local-sync client failure. It toasts the generic message, with the exception text appended
     * when there is one, then tries to restore the local-sync network.
     */
    private BroadcastReceiver mLocalSyncClientErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = LocalizationManager.getString(R.string.walkin_failed_to_connect_to_server);
            Exception e = (Exception) intent.getSerializableExtra("error");
            if (e != null) {
                String errorMessage = e.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    message += ": " + errorMessage;
                }
            }
            LogManager.log("LocalSyncClient error: %s", message);

            ICAlertDialog.toastError(message);
            restoreLocalSyncNetworkIfNeeded();
        }
    };

    private BroadcastReceiver mForceLogoutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to true, so a forced logout without this extra also shows the
            // locked-account error after the login dialog.
            mLogoutWasForcedByLockedAccount = intent.getBooleanExtra("EXTRA_FORCE_LOGOUT_NOTIFY_USER", true);

            performForcedLogOut();
        }
    };

    /**
     * The server asks for an update. The first listener stops sync and cancels the prompt; the
     * second opens the update dialog.
     */
    private BroadcastReceiver mAppUpdateRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("MESSAGE_KEY");
            ICAlertDialog.confirm(LocalizationManager.getString(R.string.please_update_app),
                    message,
                    R.string.remind_me_later,
                    R.string.download_now,
                    (dialog, which) -> {
                        SyncManager.getInstance().stop();

                        dialog.cancel();
                    },
                    (dialog, which) -> showAppUpdateUI());
        }
    };

    /**
     * Created when the activity is constructed, so it uses that thread's looper.
     */
    Handler mAutosyncHandler = new Handler();

    /**
     * Reschedules itself after each run, so it fires every getSyncInterval milliseconds until
     * setIsAutosyncActive(false) removes it.
     */
    Runnable mAutosyncTimerRunnable = new Runnable() {

        public void run() {
            // Register apps do a full sync on every fourth run, short syncs otherwise
            boolean shouldDoIncrementalSync = Settings.isRegisterAppConfig() && (mAutosyncCount % 4 != 0);
            // With the counter starting at 1, runs 1–3 are short, run 4 is full, runs 5–7 are
            // short and run 8 is full. Other configs always run full syncs.
            ICSyncScenario.ScenarioType syncType = shouldDoIncrementalSync ? ICSyncScenario.ScenarioType.ShortSync : ICSyncScenario.ScenarioType.FullSync;
            SyncManager manager = SyncManager.getInstance();
            // A run that finds a sync already in progress is skipped but still counted, so skipped
            // runs shift which run ends up being full.
            if(manager.getState() != SyncManager.State.IN_PROGRESS) {
                LogManager.log("Autosync (%s)...", syncType);
                startSyncInBackground(syncType);
            } else {
                LogManager.log("Autosync (%s) is skipped (already in progress)", syncType);
            }
            mAutosyncHandler.postDelayed(this, getSyncInterval());
            // Incremented after rescheduling; the next run reads the new count.
            mAutosyncCount++;
        }
    };

    /**
     * Tap on the sync indicator: in the error state it shows the last error, when idle it starts a
     * full sync, and while syncing it opens the sync dialog or a stop prompt.
     */
    private final View.OnClickListener mOnSyncIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mSyncIndicator.showLastSyncError();
            }
            if (mSyncIndicator.getState() == SyncIndicator.State.DEFAULT) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }
            if (mSyncIndicator.getState() == SyncIndicator.State.SYNCING) {
                onSyncIndicatorClickDuringSync();
            }
        }
    };

    /**
     * Stored in Settings, so a locked screen stays locked across restarts; onCreate shows the PIN
     * screen when it is set.
     */
    public boolean isScreenLocked() {
        return Settings.getBool("IS_SCREEN_LOCKED");
    }

    /**
     * Writes only on an actual change. Each change re-evaluates the golf integration flag, which
     * requires an unlocked screen.
     */
    public void setScreenLocked(boolean isScreenLocked) {
        if (isScreenLocked() == isScreenLocked) {
            return;
        }

        Settings.putBool("IS_SCREEN_LOCKED", isScreenLocked);

        /*
            Update EZLinks state if any after screen lock/unlock.
         */
        updateEZLinksInegrationManagerState();
    }

    boolean isLocationSwitchInProgress() {
        return Settings.getBool("IS_LOCATION_SWITCH_IN_PROGRESS");
    }

    void setIsLocationSwitchInProgress(boolean isLocationSwitchInProgress) {
        if (isLocationSwitchInProgress() == isLocationSwitchInProgress) {
            return;
        }

        Settings.putBool("IS_LOCATION_SWITCH_IN_PROGRESS", isLocationSwitchInProgress);
    }

    /**
     * True while the maintenance countdown alert is showing; its dismiss listener clears it.
     */
    public boolean isDbServiceAlertShown() {
        return mIsDbServiceAlertShown;
    }

    public void setDbServiceAlertShown(boolean dbServiceAlertShown) {
        this.mIsDbServiceAlertShown = dbServiceAlertShown;
    }

    /**
     * Clock refresh timer, started and stopped by setClockVisible; the runnable reposts itself
     * every 60 s.
     */
    Handler mClockHandler = new Handler();
    Runnable mClockTimerRunnable = new Runnable() {
        public void run() {
            invalidateClockTimeView();
            mClockHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Registers every receiver of this activity when passed true and unregisters them all when
     * passed false, passing the same flag to each call. onCreate and onResume turn observing on;
     * onPause and onDestroy turn it off. The early return makes repeated calls harmless.
     */
    public void setObservingBroadcasts(boolean isObserving) {
        if (isObserving == mIsObservingBroadcasts) return;
        mIsObservingBroadcasts = isObserving;

        IntentActionsGroup actionsGroup = new IntentActionsGroup();

        // Permission-change actions come from a shared group, so all of them reach the one
        // receiver that clears permission caches.
        actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);

        BroadcastManager.observeBroadcasts(isObserving, mAccessPermissionChangeReceiver, actionsGroup.toArray());

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBPartner.class), mPartnerDataDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mEmployeeDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployeeGoal.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBReceiptDesignerSettings.class), mReceiptDesignerSettingsReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToCategories.class), mDiscountAppliedToCategoriesDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToProductService.class), mDiscountAppliedToProductServiceDataDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mTaxDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBTax.class),
                SyncableEntity.getDataDidChangeEventName(DBTaxCategory.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBRelatedProduct.class), mRelatedProductDataDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mCategoryDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCategory.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisementCategoryMap.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class), mFormFieldSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class), mLoyaltyProgramDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBTipSettings.class), mTipSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBPaymentSettings.class), mPaymentSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBProductAttributes.class), mProductAttributesDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBMenuModifierSet.class), mMenuModifierSetDataDidChangeReceiver);

        // Session open, close and restore events drive the login dialog and module reactivation.
        BroadcastManager.observeBroadcast(isObserving, "SESSION_OPEN_EVENT", mSessionOpenReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SESSION_CLOSE_EVENT", mSessionCloseReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SESSION_RESTORED_EVENT", mSessionRestoredReceiver);
        // Sticky registrations pair with receivers that call clearStickyBroadcast on receipt, so
        // each such event is handled once.
        BroadcastManager.observeStickyBroadcast(isObserving, "DB_SERVICE_REQUIRED", mDbServiceRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "USER_DID_SWITCH_ON_DEVICE_EVENT", mCurrentUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, "COMPANY_WILL_SWITCH_EVENT", mCompanyWillSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, "COMPANY_DID_SWITCH_EVENT", mCompanyDidSwitchReceiver);

        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_START", mSyncDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_STOP", mSyncDidEndReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_FAIL", mSyncDidFailReceiver);

        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_START", mSyncTaskDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_FINISH", mSyncTaskDidFinishedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_PROGRESS", mSyncDidProgressReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DATAPAGE_DID_CHANGE", mTaskDataPageDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, "MIGRATION_FAILED_ERROR", mDBMigrationFailedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ACTIVATE_MODULE_BROADCAST", mActivateModuleReceiver);
        BroadcastManager.observeBroadcast(isObserving, "DISPLAY_LAST_SYNC_ERROR", mDisplayLastSyncErrorReceiver);

        // This receiver unregisters itself during diagnostics and re-registers afterwards; see
        // mDeviceOperationsDataDidChangeReceiver.
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class), mDeviceOperationsDataDidChangeReceiver);

        // The advertisement and loyalty change events also reach other receivers registered in
        // this method.
        BroadcastManager.observeBroadcasts(isObserving,
                mCustomerDisplayDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class),
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class));

        BroadcastManager.observeBroadcast(isObserving, "MODULE_LIST_DID_CHANGE", mModuleListDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "NEW_APP_VER_STATUS_CHANGED", mNewAppVerStatusReceiver);
        BroadcastManager.observeBroadcast(isObserving, "INET_CONNECTION_STATUS_DID_CHANGE", mInetStatusDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "LOG_OUT_REQUEST", mLogOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SIGN_OUT_REQUEST", mSignOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_INTERVAL_DID_CHANGE", mSyncIntervalDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "showClockSettingsDidChange", mShowClockSettingsDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_SERVER_DID_START", mLocalSyncStateDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_SERVER_DID_STOP", mLocalSyncStateDidStopReceiver);

        BroadcastManager.observeBroadcast(isObserving, "PUSH_NOTIFICATION_DID_RECEIVE", mPushNotificationReceiver);

        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_CLIENT_ERROR", mLocalSyncClientErrorReceiver);

        BroadcastManager.observeBroadcast(isObserving, "FORCE_LOGOUT_REQUESTED", mForceLogoutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "APP_UPDATE_REQUESTED", mAppUpdateRequestReceiver);

        BroadcastManager.observeBroadcast(isObserving, "PRODUCT_SYNC_SCENARIO_DID_FINISH", mProductSyncDidSyncListener);

        BroadcastManager.observeBroadcast(isObserving, "DEVICE_VALIDATED", mDeviceValidatedListener);

        BroadcastManager.observeBroadcast(isObserving, "LOCATION_ACCESS_REQUEST_ACTION", mLocationAccessReceiver);
        BroadcastManager.observeBroadcasts(isObserving,
                mProtocolVersionErrorListener,
                "LS_PROTOCOL_VERSION_ERROR_EVENT",
                "KDS_PROTOCOL_VERSION_ERROR_EVENT",
                "CD_PROTOCOL_VERSION_ERROR_EVENT");

        BroadcastManager.observeBroadcast(isObserving, "APP_RESTART_REQUEST", mAppRestartRequestListener);
        BroadcastManager.observeBroadcast(isObserving, "APP_REBOOT_REQUEST", mAppRebootRequestListener);
        BroadcastManager.observeStickyBroadcast(isObserving, "ACTION_APP_PROCESS_TERMINATED", mAppProcessTerminationReceiver);
        BroadcastManager.observeBroadcast(isObserving, "RUNTIME_PERMISSION_REQUEST", mRuntimePermissionRequestListener);

        BroadcastManager.observeBroadcast(isObserving, "FAILED_INSERT_EVENT", mFailedDbInsertEventListener);

        BroadcastManager.observeBroadcast(isObserving, "IDLE_TIMEOUT_DID_CHANGE", mIdleTimeoutDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "PAYMENTS_DIALOG_TAG", mPaymentDialogStateReceiver);

        BroadcastManager.observeBroadcast(isObserving, "ONLINE_ORDER_DOWNLOAD_FINISHED", mOnlineOrderDownloadedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ACCOUNT_RECEIVABLE_ORDER_DOWNLOAD_FINISHED", mAccountReceivableOrderDownloadedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ORDER_REQUEST_DOWNLOAD_FINISHED", mOrderRequestDownloadedReceiver);

        BroadcastManager.observeStickyBroadcast(isObserving, "TIME_ZONE_UPDATE", mTimeZoneReceiver);

        // A second receiver on the loyalty program event name, registered as sticky, alongside the
        // cache-clearing one registered earlier.
        BroadcastManager.observeStickyBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class), mLoyaltyProgramDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mOrderChangedReceiver,
                "ORDER_DID_SAVE",
                "ORDER_UPDATED",
                "ORDER_DELETED");

        // These single-action groups use observeBroadcasts with one action; the effect matches
        // observeBroadcast.
        BroadcastManager.observeBroadcasts(isObserving, mOrdersReloadedReceiver, "ORDERS_RELOADED");
        BroadcastManager.observeBroadcasts(isObserving, mOrderShippingInfoChangedReceiver, "SHIPPING_INFO_CHANGED");

        BroadcastManager.observeBroadcasts(isObserving, mSmsStoreNumberReceiver, "SMS_STORE_NUMBER_RECEIVED");
        BroadcastManager.observeBroadcasts(isObserving, mRemainingSmsQuantityReceiver, "REMAINING_SMS_QUANTITY_RECEIVED");

        BroadcastManager.observeBroadcasts(isObserving, mFranposNotificationReceiver, "FRANPOS_NOTIFICATION_UPDATED");

        BroadcastManager.observeBroadcasts(isObserving, mCustomerDisplayRegisteredReceiver, "CUSTOMER_DISPLAY_REGISTERED");

        BroadcastManager.observeBroadcasts(isObserving, mCustomerEditStateChangedReceiver, "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED");

        BroadcastManager.observeStickyBroadcast(isObserving, "ADYEN_ACTION_DEVICE_REASSIGNMENT", mPaymentTerminalAssignmentReceiver);

        BroadcastManager.observeBroadcasts(isObserving, mPrintQueueUpdatedReceiver, "PRINT_QUEUE_UPDATED");

        BroadcastManager.observeStickyBroadcast(isObserving, "ACTION_MERCHANT_TYPE_CHANGED", mMerchantTypeChangedReceiver);
        BroadcastManager.observeBroadcasts(isObserving, mPrinterChangeStateReceiver, "PRINTER_CONNECTION_STATUS_CHANGED");

        BroadcastManager.observeBroadcast(isObserving, "ORDER_PRINT_REQUESTED", mOrderPrintRequestedReceiver);

        BroadcastManager.observeBroadcasts(isObserving, mDBMemorableSettingsDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBMemorableSettings.class));
        BroadcastManager.observeBroadcasts(isObserving, mDBSpecialOrdersDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBSpecialOrder.class));

        BroadcastManager.observeBroadcasts(isObserving, mKitchenDisplayServerStateChangeReceiver,
                "KITCHEN_DISPLAY_SERVER_DID_START", "KITCHEN_DISPLAY_SERVER_DID_STOP",
                "KITCHEN_DISPLAY_CLIENT_CONNECTED", "KITCHEN_DISPLAY_CLIENT_DISCONNECTED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mCustomerDisplayServerStateChangeReceiver,
                "CUSTOMER_DISPLAY_SERVER_DID_START", "CUSTOMER_DISPLAY_SERVER_DID_STOP",
                "CUSTOMER_DISPLAY_CLIENT_CONNECTED", "CUSTOMER_DISPLAY_CLIENT_DISCONNECTED",
                "CUSTOMER_DISPLAY_REGISTERED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mLocalSyncServerStateChangeReceiver,
                "LOCAL_SYNC_SERVER_DID_START", "LOCAL_SYNC_SERVER_DID_STOP",
                "LOCAL_SYNC_CLIENT_CONNECTED", "LOCAL_SYNC_CLIENT_DISCONNECTED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mBookingRestrictionDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBBookingRestriction.class));

        // The kiosk manager's foreground flag follows the observing state.
        SumUpKioskManager.isForeground = isObserving;
    }

    public Module getCurrentModule() {
        return sCurrentModule;
    }

    /**
     * Records the new current module and activates it explicitly only when leaving a fullscreen
     * dialog module for a normal one. It then updates the drawer selection, redraws the header and
     * may recreate the activity.
     */
    public void setCurrentModule(Module nextModule) {
        LogManager.log("Current module is set to %s", nextModule);

        boolean isPreviousModuleDialogBased = sCurrentModule instanceof FullscreenDialogModule;
        boolean isNextModuleDialogBased = nextModule instanceof FullscreenDialogModule;

        // For example, moving from a FullscreenDialogModule to any other module gives true, so
        // onActivated runs; moving between two non-dialog modules gives false.
        boolean isExplicitActivationNeeded = isPreviousModuleDialogBased && !isNextModuleDialogBased;

        sCurrentModule = nextModule;

        if (nextModule != null && isExplicitActivationNeeded) {
            nextModule.onActivated();
        }

        // The drawer list is updated even when nextModule is null, as happens on company switch.
        mModuleListFragment.checkItemForModule(nextModule);

        invalidateView();

        // A pending recreate request is acted on here, after the module switch, as when entering
        // portrait self-ordering.
        recreateActivityIfNeeded(false);
    }

    /**
     * Recreates when forced, as from the debug menu, or when the setting asks for it. The setting
     * is cleared first, so the new instance does not recreate again.
     */
    private void recreateActivityIfNeeded(boolean force) {
        boolean shouldRecreateActivity = force || Settings.getBool("SHOULD_RECREATE_ACTIVITY", false);
        if (!shouldRecreateActivity) {
            return;
        }

        Settings.putBool("SHOULD_RECREATE_ACTIVITY", false);
        recreate();
    }

    /**
     * Adds additional view to the root header view for top bar actions.
     *
     * @param moduleType         Concrete module type to bind with actions.
     * @param moduleActionsViews Module root action views to as top bar actions.
     */
    public void setModuleActionsViews(Module.Type moduleType, List<View> moduleActionsViews) {
        // Stored so activateModule can put these views back whenever this module type becomes
        // current again.
        mModuleActionsMap.put(moduleType, moduleActionsViews);
        showModuleActionViews(moduleActionsViews);
    }

    /**
     * Replaces the top bar module actions with the given views. If the list is null, the actions layout is hidden.
     *
     * @param moduleActionsViews list of views needed to show
     */
    private void showModuleActionViews(List<View> moduleActionsViews) {
        // Removing first detaches the views, so the same list can be added again on a later
        // activation.
        mModuleActionsLayout.removeAllViews();

        if (moduleActionsViews == null) {
            mModuleActionsLayout.setVisibility(View.GONE);
            return;
        }

        mModuleActionsLayout.setVisibility(View.VISIBLE);

        // Each action gets wrap-content width and full bar height, replacing whatever layout
        // params it had.
        for (View moduleAction : moduleActionsViews) {
            mModuleActionsLayout.addView(moduleAction);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            moduleAction.setLayoutParams(params);
        }
    }

    /**
     * Mark module to show up back action in top bar.
     *
     * @param moduleType      Concrete module type to bind with back action.
     * @param onClickListener Listener for back action to back to.
     */
    public void setUpBackButton(Module.Type moduleType, View.OnClickListener onClickListener) {
        // Stored per type, like the actions. A null listener later hides the back button and shows
        // the actions for that module.
        mModuleBackActionsMap.put(moduleType, onClickListener);
        showBackAction(onClickListener);
    }

    /**
     * Updates back button visibility depending on the passed {@link View.OnClickListener}.
     * If a listener is passed, it is set up as an onClick handler for the back button, and the back
     * button becomes visible while the module actions and navigation button are hidden. If the
     * listener is null, the back button is hidden and the module actions and navigation button
     * are shown instead. Does nothing if the back button is not available.
     *
     * @param onClickListener the OnClickListener for the back button
     */
    private void showBackAction(View.OnClickListener onClickListener) {
        if (mBackButton == null) {
            return;
        }

        boolean showBackAction = onClickListener != null;

        mBackButton.setVisibility(showBackAction ? View.VISIBLE : View.GONE);
        mBackButton.setOnClickListener(onClickListener);

        mModuleActionsLayout.setVisibility(showBackAction ? View.GONE : View.VISIBLE);
        if (mNavigationDrawerButton != null) {
            mNavigationDrawerButton.setVisibility(showBackAction ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Registers a FragmentLifecycleCallbacks that measures and logs the view-inflation time of
     * every fragment (ModuleDetailFragment subclasses and ICDialogFragment subclasses), including
     * nested ones. Only active in non-production builds.
     */
    private void setupInflationPerfLogging() {
        if (Settings.isProduction()) {
            return;
        }
        // Weak keys, so a fragment destroyed before its view is created does not stay in the map.
        Map<Fragment, Long> inflateStartNanos = new WeakHashMap<>();
        // Counts per class name for the life of the activity, so repeated inflations can be
        // flagged.
        Map<String, Integer> inflationCounts = new HashMap<>();

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(
                            @NonNull FragmentManager fm,
                            @NonNull Fragment f,
                            @Nullable Bundle savedInstanceState) {
                        // Only module and popup fragments get a start time; other fragments are
                        // skipped when their view is created.
                        if (f instanceof ModuleDetailFragment || f instanceof ICDialogFragment) {
                            inflateStartNanos.put(f, System.nanoTime());
                        }
                    }

                    @Override
                    public void onFragmentViewCreated(
                            @NonNull FragmentManager fm,
                            @NonNull Fragment f,
                            @NonNull View v,
                            @Nullable Bundle savedInstanceState) {
                        Long start = inflateStartNanos.remove(f);
                        if (start == null) return;
                        // For example, a fragment created at 1,000,000,000 ns whose view is
                        // created at 1,042,000,000 ns logs 42 ms. A second inflation of the same
                        // class logs count 2 with the RE-INFLATION tag.
                        long ms = (System.nanoTime() - start) / 1_000_000L;
                        String kind = (f instanceof ICDialogFragment) ? "Popup" : "Module";
                        String name = f.getClass().getSimpleName();
                        int count = inflationCounts.merge(name, 1, Integer::sum);
                        String reinflation = count > 1 ? " [RE-INFLATION]" : "";
                        LogManager.performanceLog("PERF [%s] %s inflated in %s ms (inflation count: %s)%s",
                                kind,
                                name,
                                ms,
                                count,
                                reinflation);
                    }
                },
                /* recursive= */ true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the view-inflation time of module and popup fragments, and how often each is re-inflated.
        setupInflationPerfLogging();

        // Landscape only for tablets or customer-display configs that are not in portrait
        // self-ordering. For example, a tablet in portrait self-ordering gets sensor portrait, and
        // a phone always does.
        boolean hasPortraitSelfOrderingLayout = Settings.getBool("SELF_ORDERING_ACTIVE", false) && ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering();
        boolean isLargeScreenDevice = ICDevice.isTablet() || Settings.isCustomerDisplayAppConfig();
        setRequestedOrientation(!hasPortraitSelfOrderingLayout && isLargeScreenDevice ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // App-wide managers are set up here, before the session restore and sync calls below.
        Webservice.setup();

        PincodeDialog.setup(this);

        DeviceManager.setup(this);
        FranposPrinter.setup();
        UpdateManager.setup();
        SyncManager.setup();
        SyncErrorManager.setup();
        LocalSyncManager.setup();
        FlavorSpecificDependencyManager.setup(this);
        FlavorSpecificDependencyManager.onActivityCreate();

        // sIsInitialized is still true, so the activity was recreated in a live process. Modules
        // are reset before the new layout is inflated.
        if (sIsInitialized) {
            LogManager.log("%s recreated, initialized: %s, saved activity state: %s.", this, sIsInitialized, savedInstanceState != null ? savedInstanceState.toString() : null);
            DeviceManager.recordAnalyticsEvent("root_activity_recreated", String.format("Initialized: %s", sIsInitialized));

            Module.resetAll();

            if (!Settings.isProduction()) {
                ICAlertDialog.toastMessage("RootActivity recreated!");
            }
        }

        LogManager.lineSeparator();
        LogManager.log("%s is created of app %s (%s) on device %s (%s, %s)", this, Settings.appConfigName(), LocalizationManager.getAppVersion(), ICDevice.getDebugName(), ICDevice.getMacAddress(), ICDevice.getIpAddress());
        LogManager.lineSeparator();

        setContentView(R.layout.activity_module_list);
        ResourcePageWarmer.schedule(this);

        // The drawer's module list is a layout fragment found by id, not added in code.
        mModuleListFragment = (ModuleListFragment) getSupportFragmentManager().findFragmentById(R.id.module_list);

        mHeaderView = findViewById(R.id.header);
        mHeaderShadowView = findViewById(R.id.headerShadow);
        mConnectedDevicesContainer = findViewById(R.id.connectedDevicesContainer);
        mConnectedDevicesButton = findViewById(R.id.connectedDevicesButton);
        mConnectedDevicesBadge = findViewById(R.id.connectedDevicesBadge);
        mSyncIndicator = findViewById(R.id.syncIndicator);
        mHorizontalSyncProgress = findViewById(R.id.horizontal_sync_progress);
        mInfoContainer = findViewById(R.id.info_button_container);
        mInfoButton = findViewById(R.id.info_button);
        mCompanyIdTextView = findViewById(R.id.company_id_text_view);
        mModuleTitleTextView = findViewById(R.id.textModuleTitleTextView);
        mCurrentTimeTexView = findViewById(R.id.currentTimeTexView);
        mLocationSwitchButton = findViewById(R.id.locationSwitchButton);
        mPrinterManagerContainer = findViewById(R.id.printerManagerContainer);
        mPrinterManagerButton = findViewById(R.id.printerManagerButton);
        mPrinterManagerTasksBadge = findViewById(R.id.printerManagerTasksBadge);
        mCurrentUserNameTextView = findViewById(R.id.currentUserNameTextView);
        mCurrentUserEmailTextView = findViewById(R.id.currentUserEmailTextView);
        mGoalContainer = findViewById(R.id.goalContainer);
        mSmsStoreNumberContainer = findViewById(R.id.smsStoreNumberContainer);
        mGoalTextView = findViewById(R.id.goalProgressTextView);
        mSmsStoreNumberTextView = findViewById(R.id.smsStoreNumberTextView);
        mRemainingSmsQuantityTextView = findViewById(R.id.remainingSmsQuantityTextView);
        mGoalProgressBar = findViewById(R.id.goalProgressBar);
        mSearchView = findViewById(R.id.searchView);
        mModuleActionsLayout = findViewById(R.id.moduleRootActionsLayout);
        mRootView = findViewById(R.id.main_container);
        mNavigationDrawerButton = findViewById(R.id.navigation_drawer_button);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerView = findViewById(R.id.drawer_view);
        mBackButton = findViewById(R.id.back_button);
        mDisabledBackground = findViewById(R.id.disabled_background);
        mProductFilterView = findViewById(R.id.productFilterOptionItem);
        mFranposNotificationContainer = findViewById(R.id.franposNotificationContainer);
        mFranposNotificationTextView = findViewById(R.id.franposNotificationTextView);
        mOnlineOrderingDisabledIcon = findViewById(R.id.onlineOrderingDisabledIcon);
        mThirdPartyOrderingDisabledIcon = findViewById(R.id.thirdPartyOrderingDisabledIcon);

        // Every touch on the root container restarts the idle sign-out timer.
        mRootView.setUserActionListener(new UserInterceptFrameLayout.UserActionListener() {
            @Override
            public void onUserAction() {
                resetInactivityTimer();
            }
        });

        mSyncIndicator.setProgress(0);
        // The network callback tells changes only; a network missing at start is read here.
        mSyncIndicator.setOnline(NetworkingManager.isDefaultNetworkAvailable());
        mSyncIndicator.setOnClickListener(mOnSyncIndicatorClickListener);
        setHorizontalSyncProgress(0);

        // The optional header views are null-checked before their listeners are set.
        if (mInfoButton != null) {
            mInfoButton.setOnClickListener(mInfoButtonListener);
        }

        if (mFranposNotificationTextView != null) {
            mFranposNotificationTextView.setOnClickListener(mFranposNotificationListener);
        }

        if (mLocationSwitchButton != null) {
            mLocationSwitchButton.setOnClickListener(mLocationSwitchButtonListener);
        }

        if (mPrinterManagerButton != null) {
            mPrinterManagerButton.setOnClickListener(v -> PrintQueueManagerDialog.show(getSupportFragmentManager()));
        }

        if (mConnectedDevicesButton != null) {
            mConnectedDevicesButton.setOnClickListener(v -> ConnectedDevicesDialog.show(getSupportFragmentManager()));
        }

        if (mNavigationDrawerButton != null) {
            mNavigationDrawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
                        mDrawerLayout.closeDrawer(mDrawerView);
                    } else {
                        mDrawerLayout.openDrawer(mDrawerView);
                    }
                }
            });
        }

        if (mDisabledBackground != null) {
            mDisabledBackground.setOnClickListener(v -> {
                Intent intent = new Intent("DISABLED_BACKGROUND_PRESSED");
                BroadcastManager.sendBroadcast(intent);
            });
        }

        mModuleListFragment.setListener(this);

        // Starts observing before the start path below, so events raised during restore or login
        // are received.
        setObservingBroadcasts(true);

        // Display apps use company database 0, clear the static module and activate their fixed
        // module. They return before sIsInitialized is set.
        if (Settings.isDisplayAppConfig()) {
            DBManager.connectToCompanyDB(0);
            sCurrentModule = null;
            activateInitialModule();
            return;
        } else if (UserSession.getInstance().restore()) {
            // A location switch left in progress, for example when the app died mid-switch, ends
            // in a forced logout instead of resuming.
            if (isLocationSwitchInProgress()) {
                performForcedLogOut();
                return;
            }

            // Completed orders are finalized before the start module is activated.
            DBOrder.finalizeCompletedOrdersIfNeeded();

            // Cold start only: activate the start module, run migrations and device setup, start a
            // full sync, and note it so onStart skips its own time check.
            if (!sIsInitialized) {
                activateInitialModule();
                initializeSubSystems();
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                mColdStartFullSyncRequested = true;
                // Posted so the messages badge is refreshed after the initial module has been activated.
                mHandler.post(MessagesFragment::invalidateModuleBadge);
            }

            // A lock saved before the restart is restored by showing the PIN screen over the
            // module.
            if (isScreenLocked()) {
                showPinCodeScreen();
            }
        } else {
            // No session: connect to database 0 and ask for login.
            DBManager.connectToCompanyDB(0);
            showLoginDialog();
        }

        // Reached by the restored-session and login paths; the display-app and forced-logout
        // branches return earlier.
        sIsInitialized = true;
    }

    public OptionFormItem getProductFilterItem() {
        return mProductFilterView;
    }

    private void setHorizontalSyncProgress(int progress) {
        if (mHorizontalSyncProgress == null) {
            return;
        }
        mHorizontalSyncProgress.setProgress(progress);
    }

    /**
     * Only register configs whose company has idle timeout enabled arm the sign-out. The old post
     * is removed first, so at most one sign-out is pending.
     */
    private void resetInactivityTimer() {
        if (Settings.isRegisterAppConfig() && DBCompany.idleTimeout()) {
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.postDelayed(mTimeOutRunnable, DBCompany.getIdleTimeoutInMilliseconds());
        }
    }

    /**
     * External display attached. It is ignored once destroyed or after state saving, when a
     * fragment cannot be shown; a previous presentation is dismissed before the new one is shown.
     */
    @Override
    public void showPreso(Display display) {
        if (isDestroyed()) {
            return;
        }

        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }

        if (mPresentationFragment != null) {
            mPresentationFragment.dismiss();
        }

        mPresentationFragment = new CustomerDisplayPresentation();
        mPresentationFragment.setDisplay(this, display);

        // The display model gets the presentation's context; clearPreso resets it to null.
        DBCustomerDisplay.setPresentationContext(mPresentationFragment.getContext());
        mPresentationFragment.show(getSupportFragmentManager(), "CUSTOMER DISPLAY");

        DeviceManager.checkOverlaysPermission(true);
    }

    /**
     * dismissAllowingStateLoss lets the presentation close even after instance state has been
     * saved.
     */
    @Override
    public void clearPreso(boolean switchToInline){
        if (mPresentationFragment != null) {
            mPresentationFragment.dismissAllowingStateLoss();
        }
        mPresentationFragment = null;

        DBCustomerDisplay.setPresentationContext(null);
    }

    /**
     * Runs in order: migrations, device setup, the one-time maintenance notice, then the
     * local-sync network restore.
     */
    private void initializeSubSystems() {
        UpdateManager.applyMigrations();
        DeviceManager.initializeDevices();
        showDbServiceAlertIfNeeded();
        restoreLocalSyncNetworkIfNeeded();
    }

    /**
     * Returns the activated module, or null for a null type or a type with no module.
     */
    private Module activateModuleType(Module.Type type, Map<String, Object> userInfo) {
        if (type == null) {
            return null;
        }

        Module module = Module.getModuleByType(type);
        if (module == null) {
            return null;
        }

        activateModule(module, userInfo);

        return module;
    }

    private void showInfoPopUp(View anchor) {
        InfoPopUpWindow infoPopUpWindow = new InfoPopUpWindow(this);
        infoPopUpWindow.setListener(this);
        infoPopUpWindow.showAsDropDown(anchor);
    }

    /**
     * Chooses the start module. It starts from the company default (register when there is no
     * company), and each app-config check below can override it. Later checks win, so an active
     * self-ordering flag beats every config.
     */
    private void activateInitialModule() {
        mModuleListFragment.invalidateModuleList();

        DBCompany company = DBCompany.currentCompany();
        com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.Type.REGISTER;

        if (company != null) {
            moduleType = company.getDefaultModuleType();
        }

        if (Settings.isAppConfig("walkin")) {
            moduleType = com.velmeren.Configuration.Module.Type.WALK_IN;
        }

        if (Settings.isAppConfig("selfCheckout")) {
            moduleType = com.velmeren.Configuration.Module.Type.SELF_CHECKOUT;
        }

        if (Settings.isCustomerDisplayAppConfig()) {
            moduleType = com.velmeren.Configuration.Module.Type.CUSTOMER_DISPLAY;
        }

        if (Settings.isAppConfig("kitchenDisplay")) {
            moduleType = com.velmeren.Configuration.Module.Type.KITCHEN_DISPLAY;
        }

        if (Settings.getBool("SELF_ORDERING_ACTIVE")) {
            moduleType = com.velmeren.Configuration.Module.Type.SELF_ORDERING;
        }

        // The company may map the chosen type to another type before activation.
        moduleType = com.velmeren.Configuration.Module.getTypeForCompany(moduleType);

        com.velmeren.Configuration.Module activatedModule = activateModuleType(moduleType, null);
        com.velmeren.Configuration.Module currentModule = getCurrentModule();

        // Fall back to a module from the list when the preferred one could not be activated
        if (activatedModule == null || !activatedModule.isAvailable()
                || currentModule == null || !currentModule.isAvailable()) {
            // Fallback when the chosen module was not activated or is unavailable. For example,
            // with modules [A, B, C], a tablet activates A and a phone activates B.
            List<com.velmeren.Configuration.Module> modulesInList = mModuleListFragment.getModulesInList();
            if (!modulesInList.isEmpty()) {
                activateModule(modulesInList.get(ICDevice.isTablet() ? 0 : 1), null);
            }
        }
    }

    /**
     * Refreshes the user, resets the sync indicator and observes broadcasts. Non-display apps then
     * arm autosync only with a full session, show login otherwise, and restart the idle timer and
     * location tracking.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LogManager.log("%s is resumed: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        LogManager.log("Most recent configuration: %s", getLastConfig().toString());

        invalidateCurrentUserData();

        // Any state left from before the pause is reset; the next sync event sets it again.
        mSyncIndicator.setState(SyncIndicator.State.DEFAULT);

        setObservingBroadcasts(true);
        isInForeground = true;


        if (Settings.isDisplayAppConfig()) {
            return;
        }

        // A session counts as full only when it is open and both the company id and the user id
        // are valid.
        boolean hasSession = UserSession.getInstance().isOpened() &&
                SyncableEntity.isValidEntityId(UserSession.getInstance().getCurrentCompanyId()) &&
                SyncableEntity.isValidEntityId(UserSession.getInstance().getCurrentUserId());

        setIsAutosyncActive(hasSession);

        if (!hasSession) {
            showLoginDialog();
        }

        // The timer is re-armed here, since onPause removed it.
        resetInactivityTimer();

        restoreLocalSyncNetworkIfNeeded();

        LocationHelper.start(this);
        LocationHelper.showLocationAccessAlertIfNeeded();

        AppProcessManager.onResume();

        // A resume clears the relaunch-attempt counter.
        Settings.removeKey("APP_RELAUNCH_ATTEMPTS");

        invalidateConnectedDevicesView();
    }

    /**
     * Mirror of onResume: hides the keyboard, then stops autosync, broadcasts, location tracking
     * and the idle timer before calling super.
     */
    @Override
    protected void onPause() {
        com.velmeren.Configuration.Module module = getCurrentModule();
        if (module != null && module.getModulePageFragment() != null) {
            module.getModulePageFragment().hideKeyboard();
        }

        setIsAutosyncActive(false);

        LogManager.log("%s is paused: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        setObservingBroadcasts(false);
        isInForeground = false;

        LocationHelper.stop();

        mHandler.removeCallbacks(mTimeOutRunnable);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogManager.log("%s is started: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        // Display servers start on every start; stopDisplayServers runs only on company switch.
        startDisplayServers();

        String lastStopTimeStr = Settings.getString("LAST_ACTIVITY_STOP_TIME_FORMATTED", "");
        // Consumes the cold-start flag, so only the first onStart after onCreate's full sync skips
        // the check.
        boolean veryFirstLaunch = mColdStartFullSyncRequested;
        mColdStartFullSyncRequested = false;

        // Uses the stop time saved by onStop. If LocalizationManager reports the device time
        // differs from it, the running sync is stopped and a full sync started.
        if (!veryFirstLaunch && !TextUtils.isEmpty(lastStopTimeStr)) {
            if (LocalizationManager.isTimeDiffersFromDevice(lastStopTimeStr)) {
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                    }
                });
            }
        }

        DeviceManager.onStart(this);
        DeviceManager.setCustomerDisplayIdle(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogManager.log("%s is re-started: %s", this, Settings.appConfigName());
    }

    @Override
    protected void onStop() {
        LogManager.log("%s is stopped: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        AppProcessManager.onStop();

        DeviceManager.onStop(this);

        // Checked in onStart() to detect device time changes while the activity was stopped
        Settings.putString(
                "LAST_ACTIVITY_STOP_TIME_FORMATTED",
                SyncableEntity.getSendDateFormatter().format(DateUtil.now())
        );

        super.onStop();
    }

    /**
     * Routed to finishAndRemoveTask, so the exit button also removes the task.
     */
    @Override
    public void finishAffinity() {
        finishAndRemoveTask();
    }

    /**
     * In production, the back press moves the task to the back and broadcasts, but only while this
     * window has focus, so a dialog on top blocks it. Other builds show a debug menu instead.
     */
    @Override
    public void onBackPressed() {
        final Runnable backPressRunnable = new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(true);
                BroadcastManager.sendBroadcast(new Intent("BACK_BUTTON_DID_PRESS"));
            }
        };

        if (Settings.isProduction()) {
            if (hasWindowFocus()) {
                backPressRunnable.run();
            }
            return;
        }

        // The selected index maps to the branches below, so the order must stay as listed: back,
        // recreate, delayed recreate, then the customer display, kitchen display and local-sync
        // server toggles. Display apps get only the first three.
        String[] debugOptionsArray;

        if (Settings.isDisplayAppConfig()) {
            debugOptionsArray = new String[]{"Go back", "Re-create activity", "Re-create activity with 5s delay"};
        } else {
            debugOptionsArray = new String[]{
                    "Go back",
                    "Re-create activity",
                    "Re-create activity with 5s delay",
                    (CustomerDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " CD server",
                    (KitchenDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " KDS server",
                    ((LocalSyncServer.getInstance().isRunning() ? "Stop" : "Start")) + " LS server"
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Debug options:");
        builder.setItems(debugOptionsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    backPressRunnable.run();
                } else if (which == 1) {
                    recreateActivityIfNeeded(true);
                } else if (which == 2) {
                    // Waits 5 s and then forces a recreation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recreateActivityIfNeeded(true);
                        }
                    }, 5000);
                } else if (which == 3) {
                    if (CustomerDisplayServer.getInstance().isRunning()) {
                        CustomerDisplayServer.getInstance().stop();
                    } else {
                        CustomerDisplayServer.getInstance().start();
                    }

                } else if (which == 4) {
                    if (KitchenDisplayServer.getInstance().isRunning()) {
                        KitchenDisplayServer.getInstance().stop();
                    } else {
                        KitchenDisplayServer.getInstance().start();
                    }
                } else if (which == 5) {
                    if (LocalSyncServer.getInstance().isRunning()) {
                        LocalSyncServer.getInstance().stop();
                    } else {
                        LocalSyncServer.getInstance().start();
                    }
                }
            }
        });

        AlertDialog menuDialog = builder.create();
        menuDialog.show();
    }

    @Override
    public void onLowMemory() {
        // Records device info, an exception and an analytics event before handing over to super.
        DBDeviceInfo.logDeviceInfo();
        DeviceManager.recordException("Low Memory");
        DeviceManager.recordAnalyticsEvent("root_activity_low_memory");
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is intentionally not called, so no instance state is saved

    }

    /**
     * Copies the configuration on first use. onResume logs it, so the baseline is captured there
     * before most changes.
     */
    private Configuration getLastConfig() {
        if (mLastConfig == null) {
            mLastConfig = new Configuration(getResources().getConfiguration());
        }

        return mLastConfig;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super, so it reflects the keyboard state before the change.
        final boolean wasKeyboardVisible = isKeyboardVisible();

        super.onConfigurationChanged(newConfig);

        LogManager.log("%s configuration changed: %s", this, newConfig.toString());
        // Bits are set for every field that differs from the stored baseline.
        int diff = newConfig.diff(getLastConfig());

        // Density, UI mode or locale changes clear the cached theme values.
        if ((diff & (ActivityInfo.CONFIG_DENSITY | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_LOCALE)) != 0) {
            ICAppearanceManager.clearThemeCache();
        }

        boolean wasKeyboardChanged = false;
        List<String> changesList = new ArrayList<>();
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_ORIENTATION, "ORIENTATION");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_NAVIGATION, "NAVIGATION");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SCREEN_LAYOUT, "SCREEN_LAYOUT");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_LAYOUT_DIRECTION, "SCREEN_LAYOUT");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_MCC, "MCC/MNC");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_MNC, "MCC/MNC");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_TOUCHSCREEN, "TOUCHSCREEN");
        // Keyboard changes are also flagged, so the background task logs connected keyboards
        // instead of recording the no-keyboard event.
        if ((diff & ActivityInfo.CONFIG_KEYBOARD) != 0) {
            appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_KEYBOARD, "KEYBOARD");
            wasKeyboardChanged = true;
        }
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_LOCALE, "LOCALE");


        // Duplicate labels merge. For example, orientation plus screen size gives
        // "ORIENTATION|SCREEN_SIZE (diff)", and no matched bit gives "UNKNOWN".
        String deltaDescription = ListHelper.join(ListHelper.distinct(changesList), "|");
        final String delta = String.format("%s (%s)",
                TextUtils.isEmpty(deltaDescription) ? "UNKNOWN" : deltaDescription,
                diff);

        LogManager.log("Config change delta: %s", delta);

        // New baseline, so the next diff covers only later changes.
        mLastConfig = new Configuration(newConfig);

        final boolean finalWasKeyboardChanged = wasKeyboardChanged;
        // Logging runs off the UI thread; the generic config-change event is recorded in both
        // branches.
        ThreadsHelper.runOnBackground(() -> {
            if (finalWasKeyboardChanged) {
                ICDevice.logConnectedKeyboards();
            } else {
                DeviceManager.recordException("Root Activity Configuration Changed (No Keyboard Involved)");
                DeviceManager.recordAnalyticsEvent("root_activity_config_changed_no_keyboard", delta);
            }

            DeviceManager.recordException("Root Activity Configuration Changed");
            DeviceManager.recordAnalyticsEvent("root_activity_config_changed", delta);
        });

        // Uses the keyboard visibility read before super.
        restoreKeyboardStateIfNeeded(diff, wasKeyboardVisible);
    }

    /**
     * Shows the soft keyboard again if it was visible, the change touched keyboard bits, and an
     * EditText has focus.
     */
    private void restoreKeyboardStateIfNeeded(int diff, boolean wasImeVisible) {
        if (!wasImeVisible) {
            return;
        }

        int keyboardMask = ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_KEYBOARD;
        if ((diff & keyboardMask) == 0) {
            return;
        }

        View currentFocus = getCurrentFocus();
        if (!(currentFocus instanceof EditText)) {
            return;
        }

        EditText editText = (EditText) currentFocus;
        // Posted so it runs after the change is laid out; skipped if focus moved or the field left
        // the window in the meantime.
        editText.post(() -> {
            if (getCurrentFocus() != editText || !editText.isAttachedToWindow()) {
                return;
            }

            ViewsKt.showKeyboard(editText);
        });
    }

    private boolean isKeyboardVisible() {
        View contentView = findViewById(android.R.id.content);
        return contentView != null && ViewsKt.isKeyboardVisible(contentView);
    }

    private void appendConfigChangeDescription(List<String> changesList, int changeMask, int maskValue,
                                               String changeDescription) {
        if ((changeMask & maskValue) != 0) {
            changesList.add(changeDescription);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.log("%s result is received", this);

        DeviceManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        LogManager.log("%s is being destroyed", this);

        UpdateManager.onDestroy();
        setObservingBroadcasts(false);
        ICProgressDialog.onDestroy(this);
        DeviceManager.onDestroy(this);
        FranposPrinter.onDestroy();
        LandiManager.onDestroy();

        SyncErrorManager.save();

        com.velmeren.Configuration.Module.resetAll();

        Settings.putBool("SHOULD_RECREATE_ACTIVITY", false);

        super.onDestroy();
    }

    @Override
    public String toString() {
        return LogManager.getSimpleDescription(this);
    }

    /**
     * Overwrites the global code only when the database provides one; null keeps the previous
     * code.
     */
    private void changeDefaultCountryISOCodeIfNeeded() {
        String currentCountryISOCode = DBCountry.getCurrentCountryTwoLetterISOCode();
        if (currentCountryISOCode == null) {
            return;
        }

        LocalizationManager.currentCountryTwoLetterIsoCode = currentCountryISOCode;
    }

    /**
     * Runs silently when the activity is finishing, destroyed or not in the foreground. Otherwise
     * it shows the operation in a dialog, replacing any earlier one.
     */
    private void performDatabaseMaintenance(boolean isOnDemand) {
        if (isFinishing() || isDestroyed()) {
            LogManager.log("Db service is performing silently as activity is finishing or destroyed...");

            new DatabaseServiceOperation(isOnDemand).execute(null);
            return;
        }

        if (!DeviceManager.isInForeground(this)) {
            LogManager.log("Db service is performing silently in background...");

            new DatabaseServiceOperation(isOnDemand).execute(null);
            return;
        }

        // Dismiss a previously shown DB service dialog before showing a new one
        CriticalOperationDialog dialog = (CriticalOperationDialog)
                getSupportFragmentManager().findFragmentByTag("DB_SERVICE_DIALOG_TAG");

        // dismissAllowingStateLoss avoids a failure if state has already been saved.
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }

        LogManager.log("Performing a Db service...");

        CriticalOperationDialog dbServiceDialog = new CriticalOperationDialog();

        dbServiceDialog.showAndExecute(
                getSupportFragmentManager(),
                "DB_SERVICE_DIALOG_TAG",
                new DatabaseServiceOperation(isOnDemand));
    }

    /**
     * The indicator reset waits one second, and only then runs the first-sync restart check.
     */
    private void onSyncDidFinish() {
        LogManager.logWithPrefix("Device Restart", "Sync has been finished.");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSyncIndicator.setState(SyncIndicator.State.DEFAULT);
                mSyncIndicator.setProgress(0f);
                mSyncIndicator.setLastSuccessfulSyncTime(DateUtil.now());

                setHorizontalSyncProgress(0);

                restartAppIfNeeded();
            }
        }, 1000);
    }

    /**
     * Restarts only a register app config of a company with a non-zero id, and only when
     * FIRST_SYNC_DID_FINISH exists but is still false. A missing key means the first sync has not
     * started, and true means it already finished.
     */
    private void restartAppIfNeeded() {
        // Trace for a new register device: the cold-start full sync stores FIRST_SYNC_DID_FINISH
        // as false because no GlobalVersion exists yet. When that sync ends, every check below
        // passes and the app restarts.
        DBCompany company = DBCompany.currentCompany();
        if (company == null || company.id == 0) {
            LogManager.logWithPrefix("Device Restart", "Current company: %s, no restart is needed", company);
            return;
        }

        if (!Settings.hasKey("FIRST_SYNC_DID_FINISH")) {
            LogManager.log("The first full sync has not even started, no need to restart");
            return;
        }

        if (Settings.getBool("FIRST_SYNC_DID_FINISH")) {
            return;
        }

        // Non-register configs never restart here.
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        LogManager.logWithPrefix("Device Restart", "Restarting app...");
        // The launch starts the activity in this process, which skips the cold-start full sync
        // that stores this; left false, the end of every later sync would restart the app again.
        Settings.putBool("FIRST_SYNC_DID_FINISH", DBTableVersion.getVersionForEntity("GlobalVersion") != null);
        restartApp();
    }

    /**
     * Chooses a default endpoint name by chain, lets the stored domain and back-office settings
     * override it, and passes both to the webservice. Nothing changes when there is no company.
     */
    private void setupEndPoint() {
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return;
        }

        String defaultEndPoint = "franpos.com";

        if (company.getChain().isPetPlanet()) {
            defaultEndPoint = "Pet Planet";
        }

        String endPoint = Settings.getString("END_POINT_DOMAIN_KEY", defaultEndPoint);

        String back = Settings.getString("END_POINT_BACKOFFICE_KEY", null);
        Webservice.getInstance().setEndPointName(endPoint, back);
    }

    /**
     * One low-storage alert at a time. The key is stored only if a dialog was actually returned.
     */
    private void checkDeviceStorage() {
        if (!mVisibleAlertsMap.containsKey("LOW_STORAGE_WARNING_ALERT")
                && ICDevice.isLowStorage()) {

            AlertDialog dialog = ICAlertDialog.showLowStorageWarning(dismissedDialog -> mVisibleAlertsMap.remove("LOW_STORAGE_WARNING_ALERT"));
            if (dialog != null) {
                mVisibleAlertsMap.put("LOW_STORAGE_WARNING_ALERT", dialog);
            }
        }
    }

    /**
     * Applies the company zone to entity dates, then warns about a clock mismatch, except on POS
     * terminals. An empty zone id is logged and ignored.
     */
    private void checkCompanyTimeZone(String companyTimeZoneID, String companyTimeString) {
        if (TextUtils.isEmpty(companyTimeZoneID)) {
            LogManager.log("Company time zone parsing error: %s", companyTimeZoneID);
            return;
        }

        TimeZone timeZone = TimeZone.getTimeZone(companyTimeZoneID);

        LogManager.log("Company time zone received: %s", timeZone);

        SyncableEntity.updateTimeZone(timeZone);

        if (!ICDevice.isPosTerminal()
                && LocalizationManager.isTimeDiffersFromDevice(companyTimeString)) {
            showWrongTimeWarning(companyTimeString);
        }
    }

    /**
     * Displays a time difference warning dialog
     * if it's not currently being displayed to user.
     */
    private void showWrongTimeWarning(String companyTimeString) {
        if (mVisibleAlertsMap.containsKey("TIME_ZONE_WARNING_ALERT")) {
            return;
        }

        // Device time is formatted and then parsed with the same entity date helpers as the
        // company time, so both dates are compared in one format.
        String deviceTimeString = SyncableEntity.getReceiveDateFormatter().format(DateUtil.now());

        Date companyTime = SyncableEntity.parseDate(companyTimeString);
        Date deviceTime = SyncableEntity.parseDate(deviceTimeString);
        // Either side failing to parse drops the warning silently.
        if (companyTime == null || deviceTime == null) {
            return;
        }

        AlertDialog dialog = ICAlertDialog.showWrongTimeWarning(deviceTime, companyTime, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mVisibleAlertsMap.remove("TIME_ZONE_WARNING_ALERT");
            }
        });

        if (dialog != null) {
            mVisibleAlertsMap.put("TIME_ZONE_WARNING_ALERT", dialog);
        }
    }


    /**
     * A finalized order that has an order request marks that request Accepted through an update
     * task.
     */
    private void finalizeOrderRequestIfNeeded(DBOrder order) {
        DBOrderRequest orderRequest = order.getOrderRequest();

        if (orderRequest == null)
            return;

        new OrderRequestUpdateTask(DBOrderRequest.Status.Accepted, orderRequest.id, null).execute();
    }

    /**
     * Rebuilds the order's send-to-kitchen task, for restaurants only. Existing tasks are always
     * deleted. A new one is created only for a preparable, non-deleted order whose next shipping
     * status is Preparing and that has items for the kitchen.
     */
    private void createSendToKitchenInTimeTaskIfNeeded(DBOrder order, String notificationName) {
        if (order == null || !DBCompany.getCurrentBusinessType().isRestaurant()) {
            return;
        }

        List<DBRegisterTask> tasks = DBRegisterTask.findForOrder(order.mobileId, DBRegisterTask.Type.SendToKitchen);

        for (DBRegisterTask task : tasks) {
            task.deleteWithRelations();
        }

        Shipping.Type shippingOption = order.getShippingOption();
        // Immediate sending applies only to online orders with the immediate-processing setting
        // on.
        boolean needToSendImmediately = Settings.getBool("ONLINE_ORDER_IMMEDIATE_PROCESSING") && order.isOnline();

        // Returns after the deletion, so an order that is not preparable, or that has no start
        // date and is not immediate, ends up with no task.
        if (!shippingOption.isPreparable() ||
                (order.processingStartDate == null && !needToSendImmediately)) {
            return;
        }

        // A deletion counts whether it shows on the order itself or only in the broadcast name.
        boolean isOrderDeleted = order.isDeleted || "ORDER_DELETED".equals(notificationName);

        Shipping.Status nextStatus = order.getShippingStatus().getNext(shippingOption);
        boolean shouldTaskBeInProgress = (nextStatus == Shipping.Status.Preparing);

        // Immediate processing uses now as the allowed edit time; otherwise the order's processing
        // start date is used.
        java.sql.Date allowedEditTime = needToSendImmediately ? DateUtil.sqlNow() : order.processingStartDate;

        if (!isOrderDeleted && shouldTaskBeInProgress && order.hasItemsNeededToBeSentToKitchen()) {
            DBRegisterTask.createSendToKitchenTask(order.mobileId, allowedEditTime);
        }
    }

    /**
     * For each downloaded order, it re-links and saves the items, prints a notification slip if
     * enabled, prints QR receipts when QR printers exist, and, for broadcasts with a name,
     * recomputes the kitchen task.
     */
    private void processDownloadedOnlineOrders(List<DBOrder> downloadedOrders, String notificationName) {
        boolean printNotificationSlip = Settings.getBool("ONLINE_ORDER_NOTIFICATION_SLIP");

        boolean gotOrdersWithQRCodes = false;

        for (DBOrder order : downloadedOrders) {
            for (DBOrderItem item : order.getItems()) {
                if (item.getQrCodeInfoOrNull() != null) {
                    gotOrdersWithQRCodes = true;
                }

                // Each item is pointed at its order and saved without relations.
                item.setOrder(order);
                item.saveWithoutRelations();
            }

            if (printNotificationSlip) {
                // The slip type setting defaults to Short; Short and any other value print the
                // short notification receipt.
                int notificationSlipType = Settings.getInt("ONLINE_ORDER_NOTIFICATION_SLIP_TYPE", OnlineOrderFragment.NotificationSlipType.Short.id);

                OnlineOrderFragment.NotificationSlipType slipType = OnlineOrderFragment.NotificationSlipType.fromId(notificationSlipType);

                switch (slipType) {
                    case Full:
                        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.MERCHANT_COPY);
                        OrderDetailsDialog.printReceiptForOrder(order, settings, getSupportFragmentManager());
                        break;

                    case Short:
                    default:
                        NotificationReceipt.printForOnlineOrder(order);
                        break;
                }
            }

            if (gotOrdersWithQRCodes && !DeviceManager.getEnabledQRPrinters().isEmpty()) {
                OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.QR_PRINT, getSupportFragmentManager());
            }

            if (!TextUtils.isEmpty(notificationName)) {
                createSendToKitchenInTimeTaskIfNeeded(order, notificationName);
            }
        }
    }

    /**
     * The golf integration is ready only with a golf-enabled company, an unlocked screen and a
     * finished product sync. Each of those inputs calls this method when it changes.
     */
    private void updateEZLinksInegrationManagerState() {
        DBCompany company = DBCompany.currentCompany();

        boolean isEnabled = company != null
                            && company.isGolfEnabled()
                            && !isScreenLocked()
                            && mIsCurrentCompanyProductSyncFinished;

        EZLinksSyncManager.setReady(isEnabled);
    }

    /**
     * Clears all web view cookies; called on company switch and on employee data changes.
     */
    private void invalidateWebViewsCache() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Reloads the current user from a cleared cache and redraws name, email and today's sales
     * goal. With no user, nothing is redrawn.
     */
    private void invalidateCurrentUserData() {
        DBEmployee.clearCurrentUserCache();

        DBEmployee currentUser = DBEmployee.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        LogManager.log("Current user: %s", currentUser.toString());

        if (mCurrentUserNameTextView != null && mCurrentUserEmailTextView != null) {
            mCurrentUserNameTextView.setText(currentUser.fullName);
            mCurrentUserEmailTextView.setText(currentUser.email);
        }

        if (mGoalContainer != null) {
            DBEmployeeGoal todaySalesGoal = currentUser.getSalesGoalForToday();

            if (todaySalesGoal != null) {
                double expectedTotal = todaySalesGoal.productAmount + todaySalesGoal.serviceAmount;
                double todayTotal = currentUser.getGrossSalesTotalForToday();
                // For example, a product amount of 100 plus a service amount of 100 gives 200
                // expected; 150 sold gives (int)(150 / 200 * 100) = 75. An expected total of 0
                // gives 0.
                int progress = expectedTotal > 0 ? (int) (todayTotal / expectedTotal * 100) : 0;

                mGoalTextView.setText(String.format("%s/%s",
                        Money.formatCurrency(todayTotal),
                        Money.formatCurrency(expectedTotal)));
                mGoalProgressBar.setProgress(progress);
            }

            // The goal row shows only when today has a goal.
            mGoalContainer.setVisibility(todaySalesGoal == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setSearchVisibility(boolean isVisible) {
        mSearchView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible) {
            mSearchView.focusOnSearch();
        }
    }

    /**
     * Restores the local-sync network only when the restore flag is set and local sync is enabled.
     * If restoring is not allowed, local sync is turned off and the reason's string resource is
     * toasted.
     */
    private void restoreLocalSyncNetworkIfNeeded() {
        boolean needToRestorePreviousSetting = Settings.getBool("NEED_TO_RESTORE_NETWORK_KEY_2");

        if (!(needToRestorePreviousSetting & LocalSyncManager.isLocalSyncEnabled())) {
            return;
        }

        Pair<Boolean, Integer> isAllowed = LocalSyncManager.isAllowed();
        boolean canRestoreNetwork = isAllowed.first;
        int resId = isAllowed.second;

        if (!canRestoreNetwork) {
            LocalSyncManager.setLocalSyncEnabled(false);

            ICAlertDialog.toastError(resId);
        } else {
            LocalSyncManager.getInstance().restoreNetwork();
        }
    }

    // =============================================================================================
    // Autosync
    // =============================================================================================

    int getSyncInterval() {
        // The autosync period comes from the company's sync frequency.
        return DBCompany.syncFrequencyMilliseconds();
    }

    /**
     * No effect on display apps, and activation needs a non-zero company id. The first run comes
     * one interval after activation, not immediately.
     */
    public void setIsAutosyncActive(boolean isActive) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        if (isActive && UserSession.getInstance().getCurrentCompanyId() == 0) {
            return;
        }

        if (isActive == mIsAutosyncActive) {
            return;
        }

        mIsAutosyncActive = isActive;

        if (isActive) {
            mAutosyncHandler.postDelayed(mAutosyncTimerRunnable, getSyncInterval());
        } else {
            mAutosyncHandler.removeCallbacks(mAutosyncTimerRunnable);
        }
    }

    /**
     * Starts a sync scenario unless an open payment dialog blocks it. A paused manager is resumed
     * instead; if resuming fails, the sync is stopped and a full sync requested afresh.
     */
    private void startSyncInBackground(final ICSyncScenario.ScenarioType scenarioType) {
        if (!mIsSyncAllowed) {
            LogManager.log("%s is skipped (not allowed)", scenarioType);
            return;
        }

        final SyncManager syncManager = SyncManager.getInstance();

        if (syncManager.getState() == SyncManager.State.PAUSED) {
            if (!syncManager.resume()) {
                syncManager.stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                    }
                });
            }
            return;
        }

        // Each full sync records whether a first sync has already completed. A false value here is
        // what lets restartAppIfNeeded restart after the very first sync.
        if (scenarioType == ICSyncScenario.ScenarioType.FullSync) {
            boolean isFirstSyncFinished = DBTableVersion.getVersionForEntity("GlobalVersion") != null;

            LogManager.logWithPrefix("Device Restart",
                    "Is first sync complete: %s", isFirstSyncFinished);

            Settings.putBool("FIRST_SYNC_DID_FINISH", isFirstSyncFinished);
        }

        // The scenario is built asynchronously and then passed to startSync.
        ICSyncScenario.createScenarioAsync(scenarioType, new Callback<SyncScenario>() {
            @Override
            public void onSuccess(SyncScenario syncScenario) {
                startSync(syncScenario);
            }
        });
    }

    // In self-ordering mode, closes the active drawer once business hours are over, then continues
    private void closeDrawerIfNeeded(final Callback<Void> callback) {
        // While a close task runs, the callback is not called, so the sync request that asked is
        // dropped.
        if (mCloseDrawerTask != null) {
            return;
        }

        if (!Settings.getBool("SELF_ORDERING_ACTIVE")) {
            callback.onSuccess(null);
            return;
        }

        // No active cash register, or one already closed, means there is nothing to close.
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        if (cashRegister == null || cashRegister.closeDateTime != null) {
            callback.onSuccess(null);
            return;
        }

        Date now = DateUtil.now();
        // After business hours, completed orders are finalized and the drawer is closed offline.
        // Success and failure both continue with the sync.
        if (DBCompanyHour.isAfterClose(now)) {
            DBOrder.finalizeCompletedOrdersIfNeeded();

            Callback<Void> drawerClosedCallback = new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    mCloseDrawerTask = null;
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception exception) {
                    mCloseDrawerTask = null;
                    callback.onSuccess(null);
                }
            };

            mCloseDrawerTask = new OfflineDrawerCloseFragment.OfflineCloseDrawerTask(drawerClosedCallback, false);
            mCloseDrawerTask.execute();
        } else {
            callback.onSuccess(null);
        }
    }

    private void startSync(final SyncScenario request) {
        if (request == null) {
            LogManager.log("Invalid sync scenario!");
            return;
        }

        closeDrawerIfNeeded(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                SyncManager syncManager = SyncManager.getInstance();

                // A scenario with fewer tasks than the current one is not queued; for example, a
                // 12-task current scenario drops a 5-task request.
                if (syncManager.getCurrentScenario().getTasks().size() > request.getTasks().size()) {
                    return;
                }

                syncManager.addSyncScenario(request);
            }
        });
    }

    /**
     * Register apps show the sync dialog; other configs go straight to the stop prompt.
     */
    private void onSyncIndicatorClickDuringSync() {
        boolean isRegisterApp = Settings.isRegisterAppConfig();

        if (isRegisterApp) {
            showSyncDialog();
        } else {
            onStopSync();
        }
    }

    private void onStopSync() {
        new CustomDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.sync_stop_confirmation)
                .setPositiveButton(R.string.sync_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncManager.getInstance().stop();
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    // =============================================================================================
    // Sync Dialog
    // =============================================================================================

    private SyncDialog getSyncDialog() {
        // These lookups find fragments by the same tags used when they are shown.
        return (SyncDialog) getSupportFragmentManager().findFragmentByTag("SYNC_DIALOG_TAG");
    }

    // =============================================================================================
    // Login Dialog
    // =============================================================================================

    private LoginDialogFragment getLoginDialog() {
        return (LoginDialogFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_TAG");
    }

    private PincodeDialog getPinCodeDialog() {
        return (PincodeDialog) getSupportFragmentManager().findFragmentByTag("PIN_CODE_DIALOG_TAG");
    }

    private PaymentsFragmentDialog getPaymentDialog() {
        return (PaymentsFragmentDialog) getSupportFragmentManager().findFragmentByTag("PAYMENTS_DIALOG_TAG");
    }

    private CriticalOperationDialog getCriticalOperationDialog() {
        return (CriticalOperationDialog) getSupportFragmentManager().findFragmentByTag("CRITICAL_OP_DIALOG_TAG");
    }

    /**
     * The dialog's stop button closes it and then asks for confirmation before stopping.
     */
    private void showSyncDialog() {
        SyncDialog dialog = new SyncDialog();

        dialog.setOnStopCallback(new Callback() {
            @Override
            public void onSuccess(Object result) {
                SyncDialog syncDialog = getSyncDialog();
                if (syncDialog != null) {
                    syncDialog.dismissAllowingStateLoss();
                }

                onStopSync();
            }
        });

        dialog.show(getSupportFragmentManager(), "SYNC_DIALOG_TAG");
    }

    private void invalidateNewVersionStatus(String appVersion, String appFileName, String appFileUrl) {
        UpdateManager.setNewAppVersion(appVersion, appFileName, appFileUrl);

        invalidateView();
    }

    private void showLoginDialog() {
        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.setLoginFragmentInitialState(LoginFragment.State.DEFAULT);
        dialog.setListener(new LoginDialogFragment.EventListener() {

            @Override
            public void onCompanySelected(LoginDialogFragment dialog) {
            }

            @Override
            public void onLoginSuccess(LoginDialogFragment dialog) {
                onLogin();
            }

            @Override
            public void onCompanyListCancel(LoginDialogFragment dialog) {
            }
        });

        showLoginDialog(dialog);
    }

    /**
     * Skipped when the activity is ending, for display apps, when a login dialog is already shown,
     * or after state is saved. onResume shows it again when no session exists.
     */
    private void showLoginDialog(LoginDialogFragment dialog) {
        if (isFinishing() || isDestroyed()) {
            LogManager.log("Request to show login dialog for the non-valid activity %s, ignored", this);
            return;
        }

        if (Settings.isDisplayAppConfig()) {
            LogManager.log("Request to show login dialog for %s, ignored", Settings.appConfigName());
            return;
        }

        LoginDialogFragment loginDialog = getLoginDialog();
        if (loginDialog != null) {
            LogManager.log("Request to show login dialog, but dialog is on screen already: %s", dialog);
            return;
        }

        if (getSupportFragmentManager().isStateSaved()) {
            LogManager.log("Request to show login dialog after instance state was saved, ignored; " +
                    "it will be retried on resume");
            return;
        }

        LogManager.log("Showing the login dialog %s for %s...", dialog, this);

        dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG_TAG");
    }

    private void hideLoginScreen() {
        LoginDialogFragment dialog = getLoginDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // =============================================================================================
    // PIN Code Screen
    // =============================================================================================

    private void showPinCodeScreen() {
        // At most one PIN dialog at a time, and nothing is shown after the activity is destroyed.
        LogManager.log("Request to show pin code dialog, current dialog on screen: %s", getPinCodeDialog());

        if (getPinCodeDialog() != null || isDestroyed()) {
            return;
        }

        final PincodeDialog pinCodeDialog = new PincodeDialog();
        pinCodeDialog.setTitle(LocalizationManager.getString(R.string.enter_pincode));
        pinCodeDialog.setLogoutButtonVisible(true);
        pinCodeDialog.setListener(this);
        pinCodeDialog.setCancelable(false);

        // Unlock path. It needs a current user; on success it closes the dialog, unlocks,
        // reactivates the start module, re-arms the idle timeout and queues a locations sync.
        Runnable needsUnlock = () -> {

            final DBEmployee currentEmployee = DBEmployee.getCurrentUser();
            if (currentEmployee == null) {
                return;
            }

            Runnable onUnlockSuccess = () -> {
                pinCodeDialog.dismissAllowingStateLoss();
                setScreenLocked(false);
                activateInitialModule();
                resetInactivityTimer();

                SyncManager syncManager = SyncManager.getInstance();
                syncManager.addSyncScenario(ICSyncScenario.locationsGetScenario());
            };

            pinCodeDialog.showUnlockDialog(onUnlockSuccess);
        };

        pinCodeDialog.show(getSupportFragmentManager(), needsUnlock);
    }

    /**
     * PIN accepted for an employee. It switches the current user locally and on the server, then
     * unlocks the same way as the unlock path.
     */
    @Override
    public void onPincodeEntered(PincodeDialog pinCodeDialog, String pin, DBEmployee employee) {
        // Cleared first, so a failed lookup leaves an empty field.
        pinCodeDialog.resetPincode();

        if (employee == null) {
            return;
        }

        UserSession.getInstance().setCurrentUserId(employee.id);
        UserSession.getInstance().switchUserOnServer(employee.id);

        setScreenLocked(false);
        activateInitialModule();
        resetInactivityTimer();

        pinCodeDialog.dismissAllowingStateLoss();

        SyncManager syncManager = SyncManager.getInstance();
        syncManager.addSyncScenario(ICSyncScenario.locationsGetScenario());
    }

    /**
     * Uploads the backup database. When the upload finishes, the current company's database is
     * flagged to be created anew on the next initialization.
     */
    private void uploadBackupDBFile(String backupDBFilePath) {

        CriticalOperationDialog.CriticalOperation operation = new DbUploadingCriticalOperation(backupDBFilePath, Webservice.getInstance().getUploadFileUrl()) {
            @Override
            public void onTaskFinished(WebTask task) {
                super.onTaskFinished(task);

                int companyId = UserSession.getInstance().getCurrentCompanyId();

                DBManager.createNewDbOnNextDbInitForCompanyId(companyId);

                new CustomDialogBuilder(RootActivity.this)
                    .setTitle(R.string.upload_finished)
                    .setMessage(R.string.db_uploaded_message)
                    .setNeutralButton(R.string.app_general_cancel, null)
                    .show();
            }
        };

        CriticalOperationDialog criticalOperationDialog = new CriticalOperationDialog();
        criticalOperationDialog.showAndExecute(getSupportFragmentManager(), operation);
    }

    // =============================================================================================
    // Modules
    // =============================================================================================
    @Override
    public void onModuleSelected(com.velmeren.Configuration.Module module) {
        // The drawer closes even when no module is given. Modules opened in a browser only launch
        // their link and never become current.
        DrawerLayout drawer = mDrawerLayout;
        if (drawer != null) {
            drawer.closeDrawer(mDrawerView);
        }

        if (module == null) {
            return;
        }

        com.velmeren.Configuration.Module.OpenMethod openMethod = module.getOpenMethod();

        if (openMethod == com.velmeren.Configuration.Module.OpenMethod.Browser) {
            IntentBuilder.openWebLink(this, module.getDefaultWebLink());
            return;
        }

        activateModule(module, null);
    }

    /**
     * Logout upload operation. On a sync error it stops observing, closes its dialog and shows the
     * error on the indicator.
     */
    private class LogOutCriticalOperation extends SyncBasedCriticalOperation {
        public LogOutCriticalOperation(Runnable completionRunnable, ICSyncScenario syncScenario) {
            super(completionRunnable, syncScenario);
        }

        @Override
        protected void handleSyncError(Exception error, WebTask failedSyncTask) {
            setIsObservingEvents(false);
            closeDialog();
            mSyncIndicator.setLastErrorForTask(error, failedSyncTask);
            mSyncIndicator.showLastSyncError();
        }
    }

    /**
     * Reselecting the current module only forwards the request to its page and reapplies state.
     * Otherwise the module's fragment is shown (if the container exists and the activity is
     * alive), its header state is restored, and it becomes current.
     */
    public void activateModule(Module module, Map<String, Object> moduleRequest) {
        if (module == getCurrentModule()) {
            if (moduleRequest != null) {
                module.getModulePageFragment().processInfoForPage(moduleRequest);
            }
            setCurrentModule(module);
            return;
        }

        if (findViewById(R.id.module_detail_container) == null) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        module.showModuleFragmentInRootActivity(this, moduleRequest);

        // Fullscreen dialog modules leave the header actions and back button as they are.
        boolean animationIdFullscreen = module instanceof FullscreenDialogModule;
        if (!animationIdFullscreen) {
            List<View> moduleActionViews = mModuleActionsMap.get(module.type);
            showModuleActionViews(moduleActionViews);

            View.OnClickListener backActionListener = mModuleBackActionsMap.get(module.type);
            showBackAction(backActionListener);
        }

        if (module.type == Type.DELIVERY_PICKUP_ORDERS && Settings.getBool("RECEIVE_ONLINE_ORDERS")) {
            //triggering online orders sync right now to make sure we're all up to date
            OrdersSyncManager.downloadOrderRequests();
        }

        setCurrentModule(module);
    }

    /**
     * Logout is refused in offline mode; otherwise a confirmation runs performUserLogOut.
     */
    @Override
    public void onLogOut() {
        if (NetworkCommunicationSetup.isInOfflineMode()) {
            ICAlertDialog.error(LocalizationManager.getString(com.velmeren.isskit.R.string.sync_service_inaccessible),
                    LocalizationManager.getString(R.string.cannot_log_out));
            return;
        }

        new CustomDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.logout_confirmation)
                .setMessage(R.string.logout_confirmation_message)
                .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        performUserLogOut();
                    }})
                .setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling reapplies the current module, which refreshes the drawer
                        // selection.
                        setCurrentModule(getCurrentModule());
                    }
                }).show();
    }

    /**
     * Without a company, or with sign-out disabled, this falls back to a full logout; otherwise it
     * locks the screen behind the PIN dialog.
     */
    @Override
    public void onSignOut() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isSignOutEnabled()) {
            onLogOut();
        } else {
            setScreenLocked(true);
            showPinCodeScreen();
        }
    }

    @Override
    public void onUserProfile() {
        showInfoPopUp(mNavigationDrawerButton);
    }

    /**
     * Closes the session at once, with no upload.
     */
    public void performForcedLogOut() {
        LogManager.log("+++++++++++ APP LOGOUT (FORCED) +++++++++++");
        closeSession();
    }

    public void performUserLogOut() {
        LogManager.log("+++++++++++ APP LOGOUT +++++++++++");
        uploadAllData(new Runnable() {
            @Override
            public void run() {
                closeSession();
            }
        });
    }

    /**
     * With nothing to send, or with a location switch in progress, it completes at once. Otherwise
     * it uploads inside a critical-operation dialog that completes through the operation.
     */
    public void uploadAllData(Runnable completionRunnable) {
        ICSyncScenario syncScenario = ICSyncScenario.fullUploadSyncScenario();
        if (syncScenario.getObjectsToSend().size() == 0) {
            completionRunnable.run();
            return;
        }

        if (isLocationSwitchInProgress()) {
            completionRunnable.run();
            return;
        }

        CriticalOperationDialog dialog = new CriticalOperationDialog();
        dialog.showAndExecute(getSupportFragmentManager(), new LogOutCriticalOperation(completionRunnable, syncScenario));
    }

    /**
     * Stops sync before closing the session; a session that is already closed is left alone.
     */
    private void closeSession() {
        SyncManager.getInstance().stop();

        UserSession userSession = UserSession.getInstance();
        if (userSession.isOpened()) {
            userSession.close();
        }
    }

    /**
     * Redraws the title, clock, location-switch button, SMS row and badges for the current module.
     * With no module, nothing is redrawn.
     */
    private void invalidateView() {
        Module module = getCurrentModule();
        if (module == null) {
            return;
        }

        // With an update available, the title is replaced by the update notice.
        makeModuleTitleClickable(UpdateManager.isNewVersionAvailable(), module.getTitle());

        setClockVisible(Settings.getBool("showClock", false));
        mLocationSwitchButton.setVisibility(DBCompany.isLocationSwitchAllowed() ? View.VISIBLE : View.GONE);

        if (mSmsStoreNumberContainer != null) {
            mSmsStoreNumberContainer.setVisibility(module.type == Type.MESSAGES ? View.VISIBLE : View.GONE);
        }

        // bring header view to front to prevent hiding by overlapping children
        mHeaderShadowView.bringToFront();
        mHeaderView.bringToFront();

        invalidatePrintManagerView();
        invalidateFranposNotificationView();
        invalidateOrderingChannelIndicators();
    }

    /**
     * Demo mode paints the bar and its buttons with the demo color; otherwise the theme's primary
     * color is used. It also refreshes the location id, the clock and the devices badge.
     */
    private void invalidateTopBar() {
        int backgroundColor;
        if (DBCompany.isDemoMode()) {
            backgroundColor = getResources().getColor(R.color.company_demo_mod);
        } else {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(com.velmeren.isskit.R.attr.ic_theme_primary_color, typedValue, true);
            backgroundColor = typedValue.data;
        }
        mHeaderView.setBackgroundColor(backgroundColor);
        mLocationSwitchButton.setBackgroundColor(backgroundColor);
        mPrinterManagerButton.setBackgroundColor(backgroundColor);
        mConnectedDevicesButton.setBackgroundColor(backgroundColor);
        if (mInfoContainer != null) {
            mInfoContainer.setBackgroundColor(backgroundColor);
        }
        if (mInfoButton != null) {
            mInfoButton.setBackgroundColor(backgroundColor);
        }
        if (mNavigationDrawerButton != null) {
            mNavigationDrawerButton.setBackgroundColor(backgroundColor);
        }
        if (mBackButton != null) {
            mBackButton.setBackgroundColor(backgroundColor);
        }
        if (mCompanyIdTextView != null) {
            mCompanyIdTextView.setText(LocalizationManager.getString(R.string.location_id, UserSession.getInstance().getCurrentCompanyId()));
        }

        invalidateClockTimeView();
        invalidateConnectedDevicesView();
    }

    /**
     * Builds the title on the main looper from the base title, plus the orders total in the orders
     * module when no update notice is shown, plus a demo suffix.
     */
    public void invalidateModuleTitle() {
        mHandler.post(() -> {
            Module module = getCurrentModule();
            String moduleTitle = mModuleTitle;

            boolean isUpdateAvailable = UpdateManager.isNewVersionAvailable();
            boolean showTicketsCount = !isUpdateAvailable && module != null && module.type == Type.ORDERS;

            mModuleTitleTextView.setClickable(isUpdateAvailable);

            // The count is shown only in the orders module without an update. If it is not loaded
            // yet, a refresh is scheduled and the title is shown without it for now.
            BaseOrdersListFragment.OrdersCountByStatus ordersCount = showTicketsCount ? mOrdersCountByStatus : null;
            if (showTicketsCount && ordersCount == null) {
                scheduleOrdersCountRefresh();
            }

            // For example, the title "Orders" with a total of 12 becomes "Orders (12)",
            // underlined, and tapping it shows the per-status tooltip.
            if (ordersCount != null) {
                moduleTitle = moduleTitle + " (" + ordersCount.total + ")";
                mModuleTitleTextView.setClickable(true);
                mModuleTitleTextView.setOnClickListener(this::showTicketsCounterInfo);
            }

            if (DBCompany.isDemoMode()) {
                moduleTitle += LocalizationManager.getString(R.string.company_type_is_demo_mode);
            }

            mModuleTitleTextView.setText(ordersCount != null ? SpannableKt.createUnderlineSpanText(moduleTitle, moduleTitle) : moduleTitle);

            // The header colors and badges are refreshed on every title rebuild.
            invalidateTopBar();
        });
    }

    /**
     * Debounce: each call cancels the pending refresh, so five events within 500 ms produce one
     * query, 500 ms after the last event.
     */
    private void scheduleOrdersCountRefresh() {
        mHandler.removeCallbacks(mRefreshOrdersCountRunnable);
        mHandler.postDelayed(mRefreshOrdersCountRunnable, 500);
    }

    /**
     * The query runs off the UI thread, and the title redraw is posted back to it.
     */
    private void refreshOrdersCountByStatus() {
        ThreadsHelper.runOnBackground(() -> {
            mOrdersCountByStatus = BaseOrdersListFragment.getOrdersCountByStatus(mOrdersDateFilter, mOrdersOnHoldDateFilter);
            ThreadsHelper.runOnUiThread(this::invalidateModuleTitle);
        });
    }

    private void showTicketsCounterInfo(View anchorView) {
        BaseOrdersListFragment.OrdersCountByStatus ordersCount = mOrdersCountByStatus;
        if (ordersCount == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // Statuses missing from the map count as 0.
        String infoText = LocalizationManager.getString(R.string.number_of_tickets_info,
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Unsynced, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Complete, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Refunded, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.OnHold, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Online, 0));

        // The with-balance and unfulfilled lines are appended only when the company has the
        // matching feature on.
        if (company != null && company.payLaterEnabled) {
            infoText+= LocalizationManager.getString(R.string.number_of_tickets_with_balance,
                    ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.WithBalance, 0));
        }

        if (company != null && company.isOrderProcessingEnabled()) {
            infoText += LocalizationManager.getString(R.string.number_of_tickets_unfulfilled,
                    ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Unfulfilled, 0));
        }

        // Newlines become <br/> tags for the tooltip.
        ICAlertDialog.showTooltip(anchorView, infoText.replace("\n", "<br/>"));
    }

    /**
     * Sums connected and enabled devices across the kitchen display, customer display and
     * local-sync servers. The container is hidden when no device is enabled.
     */
    public void invalidateConnectedDevicesView() {
        mHandler.post(() -> {
            if (mConnectedDevicesContainer == null || mConnectedDevicesBadge == null || mConnectedDevicesButton == null) {
                return;
            }

            KitchenDisplayServer kdsServer = KitchenDisplayServer.getInstance();
            int kdsClients = kdsServer.getConnectedClientsCount();
            int kdsEnabled = kdsServer.getEnabledDevicesCount();

            CustomerDisplayServer cdsServer = CustomerDisplayServer.getInstance();
            int cdsClients = cdsServer.getConnectedClientsCount();
            int cdsEnabled = cdsServer.getEnabledDevicesCount();

            LocalSyncServer localSyncServer = LocalSyncServer.getInstance();
            int syncClients = localSyncServer.getConnectedClientsCount();
            int syncEnabled = localSyncServer.getEnabledDevicesCount();

            int totalClients = kdsClients + cdsClients + syncClients;
            int totalEnabled = kdsEnabled + cdsEnabled + syncEnabled;
            boolean visible = totalEnabled > 0;

            mConnectedDevicesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (!visible) return;

            String badgeValue = String.valueOf(totalClients);
            // For example, 12 connected clients show "9+". With 3 connected of 5 enabled the badge
            // uses the warning background; with 5 of 5 it uses the info background.
            if (totalClients > 9) {
                badgeValue = "9+";
            }
            mConnectedDevicesBadge.setText(badgeValue);
            mConnectedDevicesBadge.setVisibility(View.VISIBLE);

            if (totalClients < totalEnabled) {
                mConnectedDevicesBadge.setBackgroundResource(R.drawable.badge_circle_warning);
            } else {
                mConnectedDevicesBadge.setBackgroundResource(R.drawable.badge_circle_info);
            }
        });
    }

    /**
     * Visible only when the print task manager is on and at least one connected printer has its
     * queue enabled; the badge counts those printers' tasks.
     */
    public void invalidatePrintManagerView() {
        mHandler.post(() -> {
            List<Printer> printers = new ArrayList<>();
            boolean isVisible = PrinterTaskManager.isEnabled();
            if (isVisible) {
                printers = ListHelper.filter(DeviceManager.getConnectedPrinters(), Printer::isPrintQueueEnabled);
                isVisible = !printers.isEmpty();
            }

            mPrinterManagerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (!isVisible) {
                return;
            }

            List<String> printerIds = ListHelper.map(printers, Printer::getPrinterId);
            int tasksCount = DBPrintTask.Repository.getCountTasks(printerIds);

            if (mPrinterManagerTasksBadge == null || mPrinterManagerButton == null) {
                return;
            }

            // A count of 0 hides the badge, 1–9 show the number, and anything above 9 shows "9+".
            String badgeValue = tasksCount > 9 ? "9+" : String.valueOf(tasksCount);
            mPrinterManagerTasksBadge.setText(badgeValue);
            mPrinterManagerTasksBadge.setVisibility(tasksCount <= 0 ? View.GONE : View.VISIBLE);
        });
    }

    public void invalidateFranposNotificationView() {
        if (mFranposNotificationContainer == null) {
            return;
        }
        mHandler.post(() -> {
            // The notification banner hides while the SMS row, search or product filter is
            // visible, or when there are no unread notifications.
            boolean notAffectedByOtherTopViews = (mSmsStoreNumberContainer == null || mSmsStoreNumberContainer.getVisibility() != View.VISIBLE)
                && (mSearchView == null || mSearchView.getVisibility() != View.VISIBLE)
                && (mProductFilterView == null || mProductFilterView.getVisibility() != View.VISIBLE);

            List<Integer> unreadMessages = DBNotification.getUnreadNotificationIDs();
            boolean isVisible = !unreadMessages.isEmpty() && notAffectedByOtherTopViews;

            mFranposNotificationContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (!isVisible) {
                return;
            }

            mFranposNotificationTextView.setText(LocalizationManager.getString(R.string.important_message, unreadMessages.size()));
        });
    }

    /**
     * Icons are shown only for restaurants. Each one appears when the device receives online
     * orders but the company has that channel turned off.
     */
    private void invalidateOrderingChannelIndicators() {
        if (mOnlineOrderingDisabledIcon == null || mThirdPartyOrderingDisabledIcon == null || mHandler == null) {
            return;
        }
        mHandler.post(() -> {
            DBCompany company = DBCompany.currentCompany();
            boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();

            if (!isRestaurant) {
                mOnlineOrderingDisabledIcon.setVisibility(View.GONE);
                mThirdPartyOrderingDisabledIcon.setVisibility(View.GONE);
                return;
            }

            boolean onDeviceOnlineOrdersEnabled = Settings.getBool("RECEIVE_ONLINE_ORDERS");
            boolean showOnlineOrderingIcon = !company.onlineOrderingEnabled && onDeviceOnlineOrdersEnabled;
            boolean showThirdPartyOrderingIcon = !company.isThirdPartyOrdersEnabled && onDeviceOnlineOrdersEnabled;

            mOnlineOrderingDisabledIcon.setVisibility(showOnlineOrderingIcon ? View.VISIBLE : View.GONE);
            mThirdPartyOrderingDisabledIcon.setVisibility(showThirdPartyOrderingIcon ? View.VISIBLE : View.GONE);

            // Demo mode recolors both icons with the theme's light colored-background color.
            if (DBCompany.isDemoMode()) {
                int buttonIconColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_colored_background_light_color);
                mOnlineOrderingDisabledIcon.setTextColor(buttonIconColor);
                mThirdPartyOrderingDisabledIcon.setTextColor(buttonIconColor);
            }
        });
    }

    /**
     * Stores the base title; invalidateModuleTitle adds counts and suffixes.
     */
    public void setModuleTitle(String moduleTitle) {
        mModuleTitle = moduleTitle;
        invalidateModuleTitle();
    }

    public void setModuleTitle(int moduleTitleResId) {
        setModuleTitle(LocalizationManager.getString(moduleTitleResId));
    }

    /**
     * Unchanged values are skipped. When shown, the first timer tick comes after 60 s, while the
     * text is set at once at the end.
     */
    public void setClockVisible(boolean isVisible) {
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

        invalidateClockTimeView();
    }



    private void invalidateClockTimeView() {
        mCurrentTimeTexView.setText(LocalizationManager.formatDate(DateUtil.now(), DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Sets the title through setModuleTitle, whose redraw is posted. The listener and clickable
     * state set here apply first, so the posted redraw's clickable state and ticket listener win.
     */
    private void makeModuleTitleClickable(boolean isClickable, String defaultTitle) {
        String moduleTitle;
        if (isClickable) {
            moduleTitle = LocalizationManager.getString(R.string.app_update_available) + ": " + UpdateManager.getNewAppVersion() + " ›";
        } else {
            moduleTitle = defaultTitle;
        }

        setModuleTitle(moduleTitle);

        mModuleTitleTextView.setOnClickListener(v -> {
            showAppUpdateUI();
        });

        mModuleTitleTextView.setClickable(isClickable);
    }

    private void showAppUpdateUI() {
        AppUpdateDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * After login: starts a full sync and the display servers, closes the login dialog, picks the
     * start module, runs subsystem setup, arms autosync, and clears the lock and location-switch
     * flags.
     */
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

    /**
     * Shows a progress dialog that runs the first full sync and restarts the app on connection
     * problems; skipped while a critical dialog is already up.
     */
    private void showFirstSyncDialog() {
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
        syncDialog.showAndExecute(getSupportFragmentManager(), new FirstSyncOperation(doOnConnectionProblems, null));
    }

    /**
     * First-sync operation. While it observes events, each started task's method and resource are
     * shown as the dialog status.
     */
    private class FirstSyncOperation extends SyncBasedCriticalOperation {

        public FirstSyncOperation(Runnable doOnConnectionProblems, ICSyncScenario syncScenario) {
            super(doOnConnectionProblems, syncScenario);
        }

        @Override
        public void setIsObservingEvents(boolean isObserving) {
            super.setIsObservingEvents(isObserving);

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

                String statusText = String.format("%s %s", task.getMethodName(), task.getResource());
                dialog.setStatusText(statusText);
            }
        };

        /**
         * The error dialog offers skip, which moves on to the next task; try again, which restarts
         * the operation; and cancel, which closes the dialog.
         */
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

            // A null scenario leaves the dialog on its syncing status; an error puts its message
            // into the status.
            ICSyncScenario.createScenarioAsync(ICSyncScenario.ScenarioType.FullSync, new Callback<SyncScenario>() {
                @Override
                public void onSuccess(SyncScenario scenario) {
                    if (scenario != null) {
                        setIsObservingEvents(true);
                        SyncManager.getInstance().addSyncScenario(scenario);
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (dialog != null) {
                        dialog.setStatusText("Sync failed: " + error.getMessage());
                    }
                }
            });

            return true;
        }
    }

    /**
     * Fetches support info behind a progress dialog. On failure it toasts the message; on success
     * it shows the call popup with the number.
     */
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

    /**
     * Disconnects printers and peripherals, finishes the task, then ends the process one second
     * later.
     */
    @Override
    public void onExitButtonPressed() {
        AppProcessManager.onStop();
        DeviceManager.disconnectPrinters();
        DeviceManager.closePeripherals();
        finishAffinity();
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

    /**
     * Needs a manager's PIN with the given permission code. On success it enables self-ordering,
     * asks for recreation on portrait layouts and switches to the self-ordering module, whose
     * setCurrentModule call performs the recreation.
     */
    @Override
    public void onSelfOrderingSelected() {
        PincodeDialog.runActionWithPermission(null, 386,
                R.string.enter_managers_pincode_to_enter_selfordering_mode,
                R.string.user_has_no_permissions_to_enter_selfordering_mode,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee manager) {
                        Settings.putBool("SELF_ORDERING_ACTIVE", true);
                        Settings.putBool("SHOULD_RECREATE_ACTIVITY", ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering());
                        // Installs DefaultExceptionHandler for uncaught exceptions from this point
                        // on.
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
     * Starts the customer and kitchen display servers, the register task manager and the kiosk
     * payment manager; stopDisplayServers is its counterpart.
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

    /**
     * Every user interaction is broadcast as USER_DID_INTERACT.
     */
    @Override
    public void onUserInteraction() {
        BroadcastManager.sendBroadcast(new Intent("USER_DID_INTERACT"));
    }

    /**
     * Only the first grant result decides whether permission was granted. Helpers that own the
     * request code consume it; code 103, when granted, goes to ICDevice; anything else is
     * broadcast as sticky with its lists and any stored propagate flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (AnydeskManager.handlePermissionAccess(requestCode, isPermissionGranted)
                || UpdateManager.handlePermissionAccess(requestCode, isPermissionGranted)
                || LocationHelper.handlePermissionAccess(requestCode, isPermissionGranted)
                || BluetoothPermissionHelper.INSTANCE.handlePermissionAccess(requestCode, isPermissionGranted)) {
            return;
        }

        if (requestCode == 103 && isPermissionGranted) {
            ICDevice.onPermissionsGranted(requestCode);
            return;
        }

        Intent permissionGrantedIntent = new Intent("RUNTIME_PERMISSION_GRANTED");
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestCode);
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
        permissionGrantedIntent.putExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS", grantResults);

        if (mPropagateEventMap.containsKey(requestCode)) {
            permissionGrantedIntent.putExtra("PROPAGATE_EVENT", mPropagateEventMap.get(requestCode));
            mPropagateEventMap.remove(requestCode);
        }

        BroadcastManager.sendStickyBroadcast(permissionGrantedIntent);
    }

    //region Service
    private void showDbServiceAlertIfNeeded() {
        // Shows the maintenance schedule notice once, for register configs only; the settings flag
        // stops it from returning.
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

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

    /**
     * Critical operation that runs database cleanup in an AsyncTask and ends by broadcasting a
     * restart or reboot request.
     */
    private static class DatabaseServiceOperation extends CriticalOperationDialog.CriticalOperation {

        private final boolean mIsOnDemand;

        /**
         * Set on the first execute and never cleared, so a given operation instance runs at most
         * once.
         */
        private AsyncTask<Void, Void, Exception> mDbServiceTask;

        private DatabaseServiceOperation(boolean isOnDemand) {
            mIsOnDemand = isOnDemand;
        }

        @Override
        public void stop() {
            super.stop();
            if (mDbServiceTask != null) {
                // Cancels without interrupting the thread; the task checks isCancelled before
                // cleanup, in progress reports and before delivering its result.
                mDbServiceTask.cancel(false);
            }
        }

        @Override
        public boolean execute(CriticalOperationDialog dialog) {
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

                // Waits 3 s, then closes the dialog and broadcasts the restart or reboot request
                // that this activity's receivers handle.
                void finishService() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            // Reboots when on demand, or when the service runs at night and a
                            // reboot is needed (&& binds first); otherwise it restarts. For
                            // example, not on demand, night service and no reboot needed gives a
                            // restart.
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

        /**
         * Runs the cleanup on the AsyncTask's background thread and posts results to the main
         * looper.
         */
        private static class DatabaseServiceTask extends AsyncTask<Void, Void, Exception> {

            private final Callback<Void> mCallback;

            private DatabaseServiceTask(Callback<Void> callback) {
                mCallback = callback;
            }

            /**
             * The result is delivered through finishTask, not through the return value, which is
             * always null.
             */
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

                        // Progress is posted to the main looper, where the dialog is updated.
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
                                // Restores the interrupt flag after an interrupted sleep.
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
             * A cancelled task delivers nothing; otherwise success or error is posted to the main
             * looper.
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
        // Shows a restarting progress dialog and schedules a new launch with a delay argument of
        // 3.
        ICProgressDialog.show(R.string.restarting_ellipsis);
        ICDevice.scheduleAppLaunchAfterDelay(this, 3);
    }

    /**
     * Shows a progress dialog, waits 3 s, then reboots. If the reboot fails, it dismisses the
     * dialog, toasts the failure and restarts the app instead.
     */
    private void rebootDevice() {
        ICProgressDialog.show(R.string.rebooting_ellipsis);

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
