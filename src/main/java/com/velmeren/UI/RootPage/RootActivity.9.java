package com.velmeren.UI.RootPage;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.Module.Type;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBNotification;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterTaskManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.CriticalOperation.SyncBasedCriticalOperation;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one final instance so removeCallbacks in scheduleOrdersCountRefresh can find and
     * cancel a pending post. A fresh lambda on each call would not match the queued one.
     */
    private final Runnable mRefreshOrdersCountRunnable = this::refreshOrdersCountByStatus;

    private Button mBackButton;

    private TextView mCompanyIdTextView;
    private TextView mModuleTitleTextView;
    private String mModuleTitle;
    private TextView mOnlineOrderingDisabledIcon;
    private TextView mThirdPartyOrderingDisabledIcon;
    private DateFilterFragment.DateFilter mOrdersDateFilter;
    private DateFilterFragment.DateFilter mOrdersOnHoldDateFilter;
    /**
     * Written on a background thread in refreshOrdersCountByStatus and read on the main thread, so
     * it is volatile.
     */
    private volatile BaseOrdersListFragment.OrdersCountByStatus mOrdersCountByStatus;

    private TextView mConnectedDevicesBadge;
    private Button mConnectedDevicesButton;
    private FrameLayout mConnectedDevicesContainer;
    private View mFranposNotificationContainer;
    private TextView mFranposNotificationTextView;
    private View mHeaderShadowView;
    private ViewGroup mHeaderView;
    private Button mInfoButton;
    private View mInfoContainer;
    private Button mLocationSwitchButton;
    private Button mNavigationDrawerButton;
    private Button mPrinterManagerButton;
    private FrameLayout mPrinterManagerContainer;
    private TextView mPrinterManagerTasksBadge;
    private OptionFormItem mProductFilterView;
    private ScannerSearchView mSearchView;
    private View mSmsStoreNumberContainer;

    private Map<Type, List<View>> mModuleActionsMap = new LinkedHashMap<>();
    private Map<Type, View.OnClickListener> mModuleBackActionsMap = new LinkedHashMap<>();

    /**
     * Logout upload step. On a sync error it stops observing, closes the dialog and shows the
     * error. The completion runnable is not run, so the session stays open.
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

    public void activateModule(Module module, Map<String, Object> moduleRequest) {
        // Re-activating the current module only forwards the request to its page. It does not
        // reload the fragment or change the header actions.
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

        // Nothing is shown on an activity that is finishing or already destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        module.showModuleFragmentInRootActivity(this, moduleRequest);

        // Fullscreen dialog modules leave the header action views and back action as they were.
        boolean animationIdFullscreen = module instanceof FullscreenDialogModule;
        if (!animationIdFullscreen) {
            List<View> moduleActionViews = mModuleActionsMap.get(module.type);
            showModuleActionViews(moduleActionViews);

            View.OnClickListener backActionListener = mModuleBackActionsMap.get(module.type);
            showBackAction(backActionListener);
        }

        // Entering the delivery module with online orders enabled pulls order requests
        // immediately, instead of waiting for the next sync.
        if (module.type == Type.DELIVERY_PICKUP_ORDERS && Settings.getBool("RECEIVE_ONLINE_ORDERS")) {
            //triggering online orders sync right now to make sure we're all up to date
            OrdersSyncManager.downloadOrderRequests();
        }

        // Set last, so getCurrentModule still returns the previous module while the switch above
        // runs.
        setCurrentModule(module);
    }

    @Override
    public void onLogOut() {
        // Logout first uploads all pending data, so it is refused while the sync service is
        // offline.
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
                        // Cancelling re-applies the current module. The module itself does not
                        // change.
                        setCurrentModule(getCurrentModule());
                    }
                }).show();
    }

    @Override
    public void onSignOut() {
        DBCompany company = DBCompany.currentCompany();
        // With no current company, or with sign-out disabled, this falls back to the full logout
        // flow. Otherwise the screen is locked behind the PIN dialog and the session stays open.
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
     * Closes the session without uploading pending data.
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
     * Runs completionRunnable right away when there is nothing to send or a location switch is in
     * progress. Otherwise it runs only after the upload succeeds.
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

    private void closeSession() {
        SyncManager.getInstance().stop();

        UserSession userSession = UserSession.getInstance();
        // Closes only an opened session, so a second logout path reaching here does not close it
        // twice.
        if (userSession.isOpened()) {
            userSession.close();
        }
    }

    private void invalidateView() {
        Module module = getCurrentModule();
        if (module == null) {
            return;
        }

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

    private void invalidateTopBar() {
        int backgroundColor;
        // Demo mode overrides the theme color with a fixed color on every header control.
        if (DBCompany.isDemoMode()) {
            backgroundColor = getResources().getColor(R.color.company_demo_mod);
        } else {
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, theme references are followed, and data holds the final color
            // value.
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
            mCompanyIdTextView.setText(String.valueOf(UserSession.getInstance().getCurrentCompanyId()));
        }

        invalidateClockTimeView();
        invalidateConnectedDevicesView();
    }

    public void invalidateModuleTitle() {
        // Posted to the main-thread handler, so callers on any thread can request a title refresh.
        mHandler.post(() -> {
            Module module = getCurrentModule();
            String moduleTitle = mModuleTitle;

            boolean isUpdateAvailable = UpdateManager.isNewVersionAvailable();
            // The count only appears on the ORDERS module and only when no update is pending. When
            // an update is pending, the update click takes priority.
            boolean showTicketsCount = !isUpdateAvailable && module != null && module.type == Type.ORDERS;

            mModuleTitleTextView.setClickable(isUpdateAvailable);

            BaseOrdersListFragment.OrdersCountByStatus ordersCount = showTicketsCount ? mOrdersCountByStatus : null;
            // No count has been loaded yet, so the title shows without it for now and a refresh is
            // requested.
            if (showTicketsCount && ordersCount == null) {
                scheduleOrdersCountRefresh();
            }

            if (ordersCount != null) {
                // For example, title "Orders" with a total of 12 becomes "Orders (12)".
                moduleTitle = moduleTitle + " (" + ordersCount.total + ")";
                // Makes the title clickable for the count tooltip even when no update is
                // available.
                mModuleTitleTextView.setClickable(true);
                mModuleTitleTextView.setOnClickListener(this::showTicketsCounterInfo);
            }

            if (DBCompany.isDemoMode()) {
                moduleTitle += LocalizationManager.getString(R.string.company_type_is_demo_mode);
            }

            mModuleTitleTextView.setText(ordersCount != null ? SpannableKt.createUnderlineSpanText(moduleTitle, moduleTitle) : moduleTitle);

            invalidateTopBar();
        });
    }

    private void scheduleOrdersCountRefresh() {
        // Debounces the refresh: repeated calls within 500 ms collapse into one query, run 500 ms
        // after the last call.
        mHandler.removeCallbacks(mRefreshOrdersCountRunnable);
        mHandler.postDelayed(mRefreshOrdersCountRunnable, 500);
    }

    private void refreshOrdersCountByStatus() {
        ThreadsHelper.runOnBackground(() -> {
            // The count query runs off the main thread. The title is then rebuilt on the UI
            // thread. That rebuild finds a non-null count, so it does not schedule another
            // refresh.
            mOrdersCountByStatus = BaseOrdersListFragment.getOrdersCountByStatus(mOrdersDateFilter, mOrdersOnHoldDateFilter);
            ThreadsHelper.runOnUiThread(this::invalidateModuleTitle);
        });
    }

    private void showTicketsCounterInfo(View anchorView) {
        // Read once into a local so the null check and the lookups below see the same snapshot,
        // even if a background refresh replaces the field.
        BaseOrdersListFragment.OrdersCountByStatus ordersCount = mOrdersCountByStatus;
        if (ordersCount == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // Statuses missing from the map are shown as 0 rather than failing.
        String infoText = LocalizationManager.getString(R.string.number_of_tickets_info,
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Unsynced, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Complete, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Refunded, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.OnHold, 0),
                ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Online, 0));

        if (company != null && company.payLaterEnabled) {
            infoText+= LocalizationManager.getString(R.string.number_of_tickets_with_balance,
                    ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.WithBalance, 0));
        }

        if (company != null && company.isOrderProcessingEnabled()) {
            infoText += LocalizationManager.getString(R.string.number_of_tickets_unfulfilled,
                    ordersCount.byStatus.getOrDefault(DBOrder.OrderStatus.Unfulfilled, 0));
        }

        // Newline separators become <br/> line breaks for the tooltip text.
        ICAlertDialog.showTooltip(anchorView, infoText.replace("\n", "<br/>"));
    }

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
            // The container is hidden unless at least one device is enabled on the kitchen,
            // customer display or local sync server. The badge counts connected clients across all
            // three.
            boolean visible = totalEnabled > 0;

            mConnectedDevicesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (!visible) return;

            String badgeValue = String.valueOf(totalClients);
            // The badge is capped at two characters. For example, 12 clients shows "9+".
            if (totalClients > 9) {
                badgeValue = "9+";
            }
            mConnectedDevicesBadge.setText(badgeValue);
            mConnectedDevicesBadge.setVisibility(View.VISIBLE);

            // Warns when some enabled devices are not connected. For example, 2 connected out of 3
            // enabled.
            if (totalClients < totalEnabled) {
                mConnectedDevicesBadge.setBackgroundResource(R.drawable.badge_circle_warning);
            } else {
                mConnectedDevicesBadge.setBackgroundResource(R.drawable.badge_circle_info);
            }
        });
    }

    public void invalidatePrintManagerView() {
        mHandler.post(() -> {
            List<Printer> printers = new ArrayList<>();
            // Shown only when the task manager is enabled and at least one connected printer has
            // its print queue enabled.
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

            // Container visibility has already been set above, even if the badge views are
            // missing.
            if (mPrinterManagerTasksBadge == null || mPrinterManagerButton == null) {
                return;
            }

            String badgeValue = tasksCount > 9 ? "9+" : String.valueOf(tasksCount);
            mPrinterManagerTasksBadge.setText(badgeValue);
            // A zero task count hides the badge but keeps the button.
            mPrinterManagerTasksBadge.setVisibility(tasksCount <= 0 ? View.GONE : View.VISIBLE);
        });
    }

    public void invalidateFranposNotificationView() {
        if (mFranposNotificationContainer == null) {
            return;
        }
        mHandler.post(() -> {
            // The banner shows only while none of the SMS store number, search or product filter
            // views are visible.
            boolean notAffectedByOtherTopViews = (mSmsStoreNumberContainer == null || mSmsStoreNumberContainer.getVisibility() != View.VISIBLE)
                && (mSearchView == null || mSearchView.getVisibility() != View.VISIBLE)
                && (mProductFilterView == null || mProductFilterView.getVisibility() != View.VISIBLE);

            List<Integer> unreadMessages = DBNotification.getUnreadNotificationIDs();
            // Requires at least one unread notification. The count goes into the message text.
            boolean isVisible = !unreadMessages.isEmpty() && notAffectedByOtherTopViews;

            mFranposNotificationContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (!isVisible) {
                return;
            }

            mFranposNotificationTextView.setText(LocalizationManager.getString(R.string.important_message, unreadMessages.size()));
        });
    }

    private void invalidateOrderingChannelIndicators() {
        if (mOnlineOrderingDisabledIcon == null || mThirdPartyOrderingDisabledIcon == null || mHandler == null) {
            return;
        }
        mHandler.post(() -> {
            DBCompany company = DBCompany.currentCompany();
            // A missing company is treated as a non-restaurant, so both icons are hidden. Below
            // this point, company is non-null.
            boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();

            if (!isRestaurant) {
                mOnlineOrderingDisabledIcon.setVisibility(View.GONE);
                mThirdPartyOrderingDisabledIcon.setVisibility(View.GONE);
                return;
            }

            boolean onDeviceOnlineOrdersEnabled = Settings.getBool("RECEIVE_ONLINE_ORDERS");
            // An icon marks a channel the company has disabled while this device is set to receive
            // online orders.
            boolean showOnlineOrderingIcon = !company.onlineOrderingEnabled && onDeviceOnlineOrdersEnabled;
            boolean showThirdPartyOrderingIcon = !company.isThirdPartyOrdersEnabled && onDeviceOnlineOrdersEnabled;

            mOnlineOrderingDisabledIcon.setVisibility(showOnlineOrderingIcon ? View.VISIBLE : View.GONE);
            mThirdPartyOrderingDisabledIcon.setVisibility(showThirdPartyOrderingIcon ? View.VISIBLE : View.GONE);

            // Demo mode recolors the icons to match the demo header background.
            if (DBCompany.isDemoMode()) {
                int buttonIconColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_colored_background_light_color);
                mOnlineOrderingDisabledIcon.setTextColor(buttonIconColor);
                mThirdPartyOrderingDisabledIcon.setTextColor(buttonIconColor);
            }
        });
    }

    /**
     * The stored title never carries the count or demo suffix. Both are appended on each
     * invalidation, so repeated calls do not stack suffixes.
     */
    public void setModuleTitle(String moduleTitle) {
        mModuleTitle = moduleTitle;
        invalidateModuleTitle();
    }

    public void setModuleTitle(int moduleTitleResId) {
        setModuleTitle(LocalizationManager.getString(moduleTitleResId));
    }
}
