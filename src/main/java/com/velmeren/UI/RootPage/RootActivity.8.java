package com.velmeren.UI.RootPage;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NotificationReceipt;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Orders.Request.OrderRequestUpdateTask;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Login.LoginFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.Service.Operations.DbUploadingCriticalOperation;
import com.velmeren.UI.RootPage.Sync.SyncDialog;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.WebTask;
import java.util.Date;
import java.util.List;

public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener,
                                                              InfoPopUpWindow.EventListener,
                                                              PincodeDialog.EventListener,
                                                              PresentationHelper.Listener {

    private View mGoalContainer;
    private TextView mGoalTextView;
    private ProgressBar mGoalProgressBar;

    private TextView mCurrentUserNameTextView;
    private TextView mCurrentUserEmailTextView;

    private DrawerLayout mDrawerLayout;
    private View mDrawerView;

    private ScannerSearchView mSearchView;

    OfflineDrawerCloseFragment.OfflineCloseDrawerTask mCloseDrawerTask;


    private void finalizeOrderRequestIfNeeded(DBOrder order) {
        DBOrderRequest orderRequest = order.getOrderRequest();

        if (orderRequest == null)
            return;

        // Orders created from a request mark that request Accepted; orders without one need no
        // update.
        new OrderRequestUpdateTask(DBOrderRequest.Status.Accepted, orderRequest.id, null).execute();
    }

    private void createSendToKitchenInTimeTaskIfNeeded(DBOrder order, String notificationName) {
        if (order == null || !DBCompany.getCurrentBusinessType().isRestaurant()) {
            return;
        }

        // Existing send-to-kitchen tasks are removed before any of the checks below. An order that
        // no longer qualifies therefore loses its pending task, and repeated notifications never
        // leave duplicates.
        List<DBRegisterTask> tasks = DBRegisterTask.findForOrder(order.mobileId, DBRegisterTask.Type.SendToKitchen);

        for (DBRegisterTask task : tasks) {
            task.deleteWithRelations();
        }

        Shipping.Type shippingOption = order.getShippingOption();
        boolean needToSendImmediately = Settings.getBool("ONLINE_ORDER_IMMEDIATE_PROCESSING") && order.isOnline();

        // Nothing is scheduled for shipping types that need no preparation. An order with no
        // processing start date is also skipped, unless it is an online order and immediate
        // processing is on.
        if (!shippingOption.isPreparable() ||
                (order.processingStartDate == null && !needToSendImmediately)) {
            return;
        }

        // The order counts as deleted if either its flag is set or the notification says it was
        // deleted.
        boolean isOrderDeleted = order.isDeleted || "ORDER_DELETED".equals(notificationName);

        Shipping.Status nextStatus = order.getShippingStatus().getNext(shippingOption);
        // A task is created only when the order's next shipping status would be Preparing.
        boolean shouldTaskBeInProgress = (nextStatus == Shipping.Status.Preparing);

        // With immediate processing the task is due now; otherwise it waits until the order's
        // processing start date.
        java.sql.Date allowedEditTime = needToSendImmediately ? DateUtil.sqlNow() : order.processingStartDate;

        if (!isOrderDeleted && shouldTaskBeInProgress && order.hasItemsNeededToBeSentToKitchen()) {
            DBRegisterTask.createSendToKitchenTask(order.mobileId, allowedEditTime);
        }
    }

    private void processDownloadedOnlineOrders(List<DBOrder> downloadedOrders, String notificationName) {
        boolean printNotificationSlip = Settings.getBool("ONLINE_ORDER_NOTIFICATION_SLIP");

        boolean gotOrdersWithQRCodes = false;

        for (DBOrder order : downloadedOrders) {
            for (DBOrderItem item : order.getItems()) {
                if (item.getQrCodeInfoOrNull() != null) {
                    gotOrdersWithQRCodes = true;
                }

                // Each item is linked back to its order and saved on its own, without its
                // relations.
                item.setOrder(order);
                item.saveWithoutRelations();
            }

            if (printNotificationSlip) {
                // When no slip type is stored, the short slip is used.
                int notificationSlipType = Settings.getInt("ONLINE_ORDER_NOTIFICATION_SLIP_TYPE", OnlineOrderFragment.NotificationSlipType.Short.id);

                OnlineOrderFragment.NotificationSlipType slipType = OnlineOrderFragment.NotificationSlipType.fromId(notificationSlipType);

                switch (slipType) {
                    case Full:
                        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.MERCHANT_COPY);
                        OrderDetailsDialog.printReceiptForOrder(order, settings, getSupportFragmentManager());
                        break;

                    case Short:
                    // Any slip type other than Full prints the short notification slip.
                    default:
                        NotificationReceipt.printForOnlineOrder(order);
                        break;
                }
            }

            if (gotOrdersWithQRCodes && !DeviceManager.getEnabledQRPrinters().isEmpty()) {
                OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.QR_PRINT, getSupportFragmentManager());
            }

            // Send-to-kitchen tasks are only rebuilt when the orders came with a notification
            // name.
            if (!TextUtils.isEmpty(notificationName)) {
                createSendToKitchenInTimeTaskIfNeeded(order, notificationName);
            }
        }
    }

    private void updateEZLinksInegrationManagerState() {
        DBCompany company = DBCompany.currentCompany();

        // EZLinks is ready only with a golf-enabled company, an unlocked screen, and a finished
        // product sync for the current company.
        boolean isEnabled = company != null
                            && company.isGolfEnabled()
                            && !isScreenLocked()
                            && mIsCurrentCompanyProductSyncFinished;

        EZLinksSyncManager.setReady(isEnabled);
    }

    private void invalidateWebViewsCache() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie. The null callback means no completion notice is received.
        cookieManager.removeAllCookies(null);
    }

    private void invalidateCurrentUserData() {
        // The cache is cleared before reading so the labels reflect the user that is current now.
        // With no user the labels and goal view keep their old content.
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
                // The result is truncated to a whole percent. For example, goal 150+50=200 with
                // 150 sold gives 75, and 199.9 of 200 gives 99. A zero goal shows 0 instead of
                // dividing by zero, and sales above the goal give values over 100.
                int progress = expectedTotal > 0 ? (int) (todayTotal / expectedTotal * 100) : 0;

                mGoalTextView.setText(String.format("%s/%s",
                        Money.formatCurrency(todayTotal),
                        Money.formatCurrency(expectedTotal)));
                mGoalProgressBar.setProgress(progress);
            }

            // The goal view is hidden on days without a sales goal, even if it was shown before.
            mGoalContainer.setVisibility(todaySalesGoal == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setSearchVisibility(boolean isVisible) {
        // Showing the search view also moves focus into its search field.
        mSearchView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible) {
            mSearchView.focusOnSearch();
        }
    }

    private void restoreLocalSyncNetworkIfNeeded() {
        boolean needToRestorePreviousSetting = Settings.getBool("NEED_TO_RESTORE_NETWORK_KEY_2");

        // Returns unless both the restore flag and local sync are set. The `&` operator evaluates
        // both sides every time.
        if (!(needToRestorePreviousSetting & LocalSyncManager.isLocalSyncEnabled())) {
            return;
        }

        Pair<Boolean, Integer> isAllowed = LocalSyncManager.isAllowed();
        boolean canRestoreNetwork = isAllowed.first;
        int resId = isAllowed.second;

        // When restoring is not allowed, local sync is switched off and the reason from isAllowed
        // is shown as a toast.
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
        return DBCompany.syncFrequencyMilliseconds();
    }

    private boolean mIsAutosyncActive = false;
    private boolean mIsSyncAllowed = true;

    private boolean mIsCurrentCompanyProductSyncFinished = false;

    Handler mAutosyncHandler = new Handler();

    public void setIsAutosyncActive(boolean isActive) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        // Turning autosync on requires a selected company, but turning it off is always allowed.
        if (isActive && UserSession.getInstance().getCurrentCompanyId() == 0) {
            return;
        }

        // Without this guard, activating twice would post a second timer runnable and sync twice
        // as often.
        if (isActive == mIsAutosyncActive) {
            return;
        }

        mIsAutosyncActive = isActive;

        if (isActive) {
            // The first autosync runs after one full interval, not immediately.
            mAutosyncHandler.postDelayed(mAutosyncTimerRunnable, getSyncInterval());
        } else {
            mAutosyncHandler.removeCallbacks(mAutosyncTimerRunnable);
        }
    }

    private void startSyncInBackground(final ICSyncScenario.ScenarioType scenarioType) {
        if (!mIsSyncAllowed) {
            LogManager.log("%s is skipped (not allowed)", scenarioType);
            return;
        }

        final SyncManager syncManager = SyncManager.getInstance();

        // While sync is paused, the requested scenario is never started. A successful resume just
        // continues the paused sync. If resume fails, the current sync is stopped and a FullSync
        // is queued, whatever type was asked for.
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

        if (scenarioType == ICSyncScenario.ScenarioType.FullSync) {
            // The first sync counts as finished once a GlobalVersion table version exists. The
            // result is stored so it is still known after a restart.
            boolean isFirstSyncFinished = DBTableVersion.getVersionForEntity("GlobalVersion") != null;

            LogManager.logWithPrefix("Device Restart",
                    "Is first sync complete: %s", isFirstSyncFinished);

            Settings.putBool("FIRST_SYNC_DID_FINISH", isFirstSyncFinished);
        }

        ICSyncScenario.createScenarioAsync(scenarioType, new Callback<SyncScenario>() {
            @Override
            public void onSuccess(SyncScenario syncScenario) {
                startSync(syncScenario);
            }
        });
    }

    // In self-ordering mode, closes the active drawer once business hours are over, then continues
    private void closeDrawerIfNeeded(final Callback<Void> callback) {
        // If a drawer-close task is already running, this returns without invoking the callback.
        // The sync request that triggered it is dropped, not queued.
        if (mCloseDrawerTask != null) {
            return;
        }

        if (!Settings.getBool("SELF_ORDERING_ACTIVE")) {
            callback.onSuccess(null);
            return;
        }

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        if (cashRegister == null || cashRegister.closeDateTime != null) {
            callback.onSuccess(null);
            return;
        }

        Date now = DateUtil.now();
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

                // A request with fewer tasks than the scenario already in progress is discarded.
                // This keeps a larger sync from being replaced by a smaller one.
                if (syncManager.getCurrentScenario().getTasks().size() > request.getTasks().size()) {
                    return;
                }

                syncManager.addSyncScenario(request);
            }
        });
    }

    private void onSyncIndicatorClickDuringSync() {
        boolean isRegisterApp = Settings.isRegisterAppConfig();

        // The register app shows sync progress in a dialog. Other app configurations go straight
        // to the stop confirmation.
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
        // These tags must match the ones passed to show() for the lookups to find the dialogs.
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

    private void showSyncDialog() {
        SyncDialog dialog = new SyncDialog();

        dialog.setOnStopCallback(new Callback() {
            @Override
            public void onSuccess(Object result) {
                SyncDialog syncDialog = getSyncDialog();
                if (syncDialog != null) {
                    // The dismissal tolerates an already-saved state, so stopping sync from the
                    // dialog cannot throw.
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

    private void showLoginDialog(LoginDialogFragment dialog) {
        // A finishing or destroyed activity cannot host the dialog.
        if (isFinishing() || isDestroyed()) {
            LogManager.log("Request to show login dialog for the non-valid activity %s, ignored", this);
            return;
        }

        if (Settings.isDisplayAppConfig()) {
            LogManager.log("Request to show login dialog for %s, ignored", Settings.appConfigName());
            return;
        }

        LoginDialogFragment loginDialog = getLoginDialog();
        // Only one login dialog is shown at a time; the tag lookup finds one already attached.
        if (loginDialog != null) {
            LogManager.log("Request to show login dialog, but dialog is on screen already: %s", dialog);
            return;
        }

        // Committing a dialog after the state was saved would throw, so the request is skipped
        // here.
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
        LogManager.log("Request to show pin code dialog, current dialog on screen: %s", getPinCodeDialog());

        // Only one PIN dialog is shown at a time, and none is shown for a destroyed activity.
        if (getPinCodeDialog() != null || isDestroyed()) {
            return;
        }

        final PincodeDialog pinCodeDialog = new PincodeDialog();
        pinCodeDialog.setTitle(LocalizationManager.getString(R.string.enter_pincode));
        pinCodeDialog.setLogoutButtonVisible(true);
        pinCodeDialog.setListener(this);
        pinCodeDialog.setCancelable(false);

        Runnable needsUnlock = () -> {

            // Unlocking is skipped when there is no current user.
            final DBEmployee currentEmployee = DBEmployee.getCurrentUser();
            if (currentEmployee == null) {
                return;
            }

            // This runs the same unlock sequence as a successful PIN entry: unlock, open the
            // initial module, restart the inactivity timer, then refresh locations.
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

    @Override
    public void onPincodeEntered(PincodeDialog pinCodeDialog, String pin, DBEmployee employee) {
        // The entered PIN is cleared before the employee check, so a failed attempt also starts
        // from an empty field.
        pinCodeDialog.resetPincode();

        if (employee == null) {
            return;
        }

        // The user is switched both locally and on the server before the screen is unlocked.
        UserSession.getInstance().setCurrentUserId(employee.id);
        UserSession.getInstance().switchUserOnServer(employee.id);

        setScreenLocked(false);
        activateInitialModule();
        resetInactivityTimer();

        pinCodeDialog.dismissAllowingStateLoss();

        SyncManager syncManager = SyncManager.getInstance();
        syncManager.addSyncScenario(ICSyncScenario.locationsGetScenario());
    }

    private void uploadBackupDBFile(String backupDBFilePath) {

        CriticalOperationDialog.CriticalOperation operation = new DbUploadingCriticalOperation(backupDBFilePath, Webservice.getInstance().getUploadFileUrl()) {
            @Override
            public void onTaskFinished(WebTask task) {
                super.onTaskFinished(task);

                int companyId = UserSession.getInstance().getCurrentCompanyId();

                // After a successful upload, the next database initialization for this company
                // starts from a new database.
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
        // The drawer closes even when no module was passed.
        DrawerLayout drawer = mDrawerLayout;
        if (drawer != null) {
            drawer.closeDrawer(mDrawerView);
        }

        if (module == null) {
            return;
        }

        com.velmeren.Configuration.Module.OpenMethod openMethod = module.getOpenMethod();

        // Browser modules only open their link externally and are never activated inside the app.
        if (openMethod == com.velmeren.Configuration.Module.OpenMethod.Browser) {
            IntentBuilder.openWebLink(this, module.getDefaultWebLink());
            return;
        }

        activateModule(module, null);
    }
}
