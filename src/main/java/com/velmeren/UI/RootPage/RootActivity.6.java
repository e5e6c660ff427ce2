package com.velmeren.UI.RootPage;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.XPrinter.FranposPrinter;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.FlavorSpecificDependencyManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.ResourcePageWarmer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayPresentation;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Manager.PrintQueueManagerDialog;
import com.velmeren.UI.RootPage.ConnectedDevices.ConnectedDevicesDialog;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.Service.FranposNotificationPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.ICPresentationFragment;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RootActivity extends AppCompatActivity
        implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener,
        PincodeDialog.EventListener,
        PresentationHelper.Listener {

    /**
     * Static, so the current module survives recreate() and is shared by every instance of this
     * activity in the process.
     */
    private static Module sCurrentModule = null;
    /**
     * Static, so it stays true across recreation; onCreate uses it to tell a first start from a
     * recreate.
     */
    private static boolean sIsInitialized = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mColdStartFullSyncRequested = false;

    private ModuleListFragment mModuleListFragment;
    private ViewGroup mHeaderView;
    private ViewGroup mModuleActionsLayout;
    private View mHeaderShadowView;
    private TextView mCurrentTimeTexView;
    private Button mLocationSwitchButton;
    private FrameLayout mPrinterManagerContainer;
    private Button mPrinterManagerButton;
    private TextView mPrinterManagerTasksBadge;
    private Button mInfoButton;
    private TextView mCompanyIdTextView;
    private TextView mFranposNotificationTextView;
    private TextView mOnlineOrderingDisabledIcon;
    private TextView mThirdPartyOrderingDisabledIcon;
    private TextView mModuleTitleTextView;
    private TextView mCurrentUserNameTextView;
    private TextView mCurrentUserEmailTextView;
    private TextView mConnectedDevicesBadge;

    private View mGoalContainer;
    private View mSmsStoreNumberContainer;
    private TextView mGoalTextView;
    private TextView mSmsStoreNumberTextView;
    private TextView mRemainingSmsQuantityTextView;
    private ProgressBar mGoalProgressBar;
    private ScannerSearchView mSearchView;
    private Button mNavigationDrawerButton;
    private Button mBackButton;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private OptionFormItem mProductFilterView;
    private FrameLayout mDisabledBackground;
    private ProgressBar mHorizontalSyncProgress;

    private View mFranposNotificationContainer;
    private View mInfoContainer;

    private FrameLayout mConnectedDevicesContainer;
    private Button mConnectedDevicesButton;
    private SyncIndicator mSyncIndicator;
    private ICPresentationFragment mPresentationFragment;
    private UserInterceptFrameLayout mRootView;

    private Map<Module.Type, List<View>> mModuleActionsMap = new LinkedHashMap<>();
    private Map<Module.Type, View.OnClickListener> mModuleBackActionsMap = new LinkedHashMap<>();

    private View.OnClickListener mInfoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInfoPopUp(v);
        }
    };

    private final View.OnClickListener mFranposNotificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new FranposNotificationPopup().show(getSupportFragmentManager(), "FranposNotificationPopup");
        }
    };

    public Module getCurrentModule() {
        return sCurrentModule;
    }

    public void setCurrentModule(Module nextModule) {
        LogManager.log("Current module is set to %s", nextModule);

        boolean isPreviousModuleDialogBased = sCurrentModule instanceof FullscreenDialogModule;
        boolean isNextModuleDialogBased = nextModule instanceof FullscreenDialogModule;

        // onActivated is called here only when leaving a FullscreenDialogModule for a module that
        // is not one; every other transition leaves activation to other code.
        boolean isExplicitActivationNeeded = isPreviousModuleDialogBased && !isNextModuleDialogBased;

        // Assigned before onActivated runs, so getCurrentModule already returns nextModule during
        // that call.
        sCurrentModule = nextModule;

        if (nextModule != null && isExplicitActivationNeeded) {
            nextModule.onActivated();
        }

        mModuleListFragment.checkItemForModule(nextModule);

        invalidateView();

        // Runs on every module change, so a pending SHOULD_RECREATE_ACTIVITY request is applied at
        // the next switch.
        recreateActivityIfNeeded(false);
    }

    private void recreateActivityIfNeeded(boolean force) {
        boolean shouldRecreateActivity = force || Settings.getBool("SHOULD_RECREATE_ACTIVITY", false);
        if (!shouldRecreateActivity) {
            return;
        }

        // The flag is cleared before recreate(); otherwise the recreated activity's next module
        // change would read it again and recreate in a loop.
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
        // The latest list per module type replaces the previous one; a null list is stored too.
        mModuleActionsMap.put(moduleType, moduleActionsViews);
        showModuleActionViews(moduleActionsViews);
    }

    /**
     * Replaces the top bar module actions with the given views. If the list is null, the actions layout is hidden.
     *
     * @param moduleActionsViews list of views needed to show
     */
    private void showModuleActionViews(List<View> moduleActionsViews) {
        mModuleActionsLayout.removeAllViews();

        // A null list hides the bar, while an empty list leaves it visible with no children.
        if (moduleActionsViews == null) {
            mModuleActionsLayout.setVisibility(View.GONE);
            return;
        }

        mModuleActionsLayout.setVisibility(View.VISIBLE);

        for (View moduleAction : moduleActionsViews) {
            mModuleActionsLayout.addView(moduleAction);

            // Set after addView, replacing the params addView assigned; MATCH_PARENT height makes
            // each action fill the header bar height.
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
        // The listener is recorded even if the layout has no back button; showBackAction then does
        // nothing.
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
        // With no back button, the module actions and drawer button keep their current visibility.
        if (mBackButton == null) {
            return;
        }

        boolean showBackAction = onClickListener != null;

        mBackButton.setVisibility(showBackAction ? View.VISIBLE : View.GONE);
        mBackButton.setOnClickListener(onClickListener);

        // The back button and the module actions are never visible together.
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
        // Weak keys, so a fragment that never reaches onFragmentViewCreated (for example, one
        // without a view) is not kept alive by this map.
        Map<Fragment, Long> inflateStartNanos = new WeakHashMap<>();
        // Keyed by simple class name, so two classes with the same simple name share one counter;
        // counts live as long as this activity.
        Map<String, Integer> inflationCounts = new HashMap<>();

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(
                            @NonNull FragmentManager fm,
                            @NonNull Fragment f,
                            @Nullable Bundle savedInstanceState) {
                        // Only module and popup fragments are timed; all others are ignored in
                        // onFragmentViewCreated.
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
                        // No start time means the fragment was not tracked, or this is a second
                        // view for the same instance with no new onFragmentCreated.
                        if (start == null) return;
                        // Integer division truncates, e.g. 12,345,678 ns gives 12 ms.
                        long ms = (System.nanoTime() - start) / 1_000_000L;
                        String kind = (f instanceof ICDialogFragment) ? "Popup" : "Module";
                        String name = f.getClass().getSimpleName();
                        // merge returns the updated count: 1 on the first inflation of a class, 2
                        // on the next, and so on.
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

        boolean hasPortraitSelfOrderingLayout = Settings.getBool("SELF_ORDERING_ACTIVE", false) && ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering();
        boolean isLargeScreenDevice = ICDevice.isTablet() || Settings.isCustomerDisplayAppConfig();
        // Landscape only on tablets or customer display configs that are not in portrait
        // self-ordering; every other case is portrait.
        setRequestedOrientation(!hasPortraitSelfOrderingLayout && isLargeScreenDevice ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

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

        // A second onCreate in the same process; modules are reset because the previous activity's
        // views are gone.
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

        mRootView.setUserActionListener(new UserInterceptFrameLayout.UserActionListener() {
            @Override
            public void onUserAction() {
                // Any touch intercepted by the root view restarts the idle timeout.
                resetInactivityTimer();
            }
        });

        // The sync indicators start at zero until the first sync reports progress.
        mSyncIndicator.setProgress(0);
        mSyncIndicator.setOnClickListener(mOnSyncIndicatorClickListener);
        setHorizontalSyncProgress(0);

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

        setObservingBroadcasts(true);

        // Display configs use company DB 0 and never restore a user session.
        if (Settings.isDisplayAppConfig()) {
            DBManager.connectToCompanyDB(0);
            sCurrentModule = null;
            activateInitialModule();
            return;
        } else if (UserSession.getInstance().restore()) {
            // This return and the display-config return above both leave sIsInitialized unchanged.
            if (isLocationSwitchInProgress()) {
                performForcedLogOut();
                return;
            }

            DBOrder.finalizeCompletedOrdersIfNeeded();

            // Cold-start work (migrations, devices, full sync) runs once per process; a recreated
            // activity skips it.
            if (!sIsInitialized) {
                activateInitialModule();
                initializeSubSystems();
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                mColdStartFullSyncRequested = true;
                // Posted so the messages badge is refreshed after the initial module has been activated.
                mHandler.post(MessagesFragment::invalidateModuleBadge);
            }

            // Checked on every create, including recreation, so a locked screen stays locked after
            // recreate().
            if (isScreenLocked()) {
                showPinCodeScreen();
            }
        } else {
            // With no restorable session, company DB 0 is opened before the login dialog is shown.
            DBManager.connectToCompanyDB(0);
            showLoginDialog();
        }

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

    private void resetInactivityTimer() {
        // The idle timeout applies only to register configs whose company has it enabled.
        if (Settings.isRegisterAppConfig() && DBCompany.idleTimeout()) {
            // The pending timeout is removed before reposting, so only one is ever queued, and
            // each user action restarts the full idle countdown.
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.postDelayed(mTimeOutRunnable, DBCompany.getIdleTimeoutInMilliseconds());
        }
    }

    @Override
    public void showPreso(Display display) {
        if (isDestroyed()) {
            return;
        }

        // DialogFragment.show() commits a transaction, and a commit after the state is saved
        // throws IllegalStateException; this presentation is skipped instead.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }

        // Only one presentation is kept; a new display replaces the previous one.
        if (mPresentationFragment != null) {
            mPresentationFragment.dismiss();
        }

        mPresentationFragment = new CustomerDisplayPresentation();
        mPresentationFragment.setDisplay(this, display);

        // The presentation context is published before show(), so customer display code can use it
        // once the dialog appears.
        DBCustomerDisplay.setPresentationContext(mPresentationFragment.getContext());
        mPresentationFragment.show(getSupportFragmentManager(), "CUSTOMER DISPLAY");

        DeviceManager.checkOverlaysPermission(true);
    }

    @Override
    public void clearPreso(boolean switchToInline){
        if (mPresentationFragment != null) {
            // clearPreso can arrive after the state is saved, where a plain dismiss() would throw.
            mPresentationFragment.dismissAllowingStateLoss();
        }
        // Cleared even when nothing was showing, so showPreso never dismisses a stale fragment.
        mPresentationFragment = null;

        DBCustomerDisplay.setPresentationContext(null);
    }

    private void initializeSubSystems() {
        UpdateManager.applyMigrations();
        DeviceManager.initializeDevices();
        showDbServiceAlertIfNeeded();
        restoreLocalSyncNetworkIfNeeded();
    }

    private Module activateModuleType(Module.Type type, Map<String, Object> userInfo) {
        // Returns null when the type is null or has no registered module; in both cases nothing is
        // activated.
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
}
