package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.velmeren.isskit.Synchronization.SyncManager;

import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Root screen that listens for app-wide broadcasts (orders, sync, time zone, permissions, logout,
 * updates) and runs the autosync timer.
 */
public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mDisabledBackground;
    private boolean mIsSyncAllowed = true;
    /**
     * Starts at 1, so register apps run short syncs on runs 1 to 3, a full sync on run 4, then
     * short syncs on 5 to 7, a full sync on 8, and so on.
     */
    private int mAutosyncCount = 1;
    private View mSmsStoreNumberContainer;
    private TextView mSmsStoreNumberTextView;
    private TextView mRemainingSmsQuantityTextView;

    /**
     * Maps a permission request id to whether its result should be propagated.
     */
    private HashMap<Integer, Boolean> mPropagateEventMap = new HashMap<>();
    private boolean mLogoutWasForcedByLockedAccount = false;

    /**
     * Null means the counts are stale. It is volatile because it is written from receivers and
     * read by the refresh.
     */
    private volatile BaseOrdersListFragment.OrdersCountByStatus mOrdersCountByStatus;
    private DateFilterFragment.DateFilter mOrdersDateFilter;
    private DateFilterFragment.DateFilter mOrdersOnHoldDateFilter;

    /**
     * Dialogs currently on screen, keyed by the alert key built in the protocol receiver.
     */
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    protected BroadcastReceiver mProtocolVersionErrorListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            int incompatibleProtocolVersion = intent.getIntExtra("PROTOCOL_INCOMPATIBLE_VERSION_KEY", 0);
            int currentProtocolVersion = intent.getIntExtra("PROTOCOL_CURRENT_VERSION_KEY", 0);
            String senderName = intent.getStringExtra("PROTOCOL_SENDER_NAME_KEY");
            String timeZoneId = intent.getStringExtra("PROTOCOL_SENDER_TIME_ZONE_KEY");

            // A zero protocol version with a sender time zone means the alert is about a time zone
            // mismatch rather than a protocol version mismatch.
            boolean isTimeZoneIssue = incompatibleProtocolVersion == 0 && !TextUtils.isEmpty(timeZoneId);
            // Devices that are not register configurations never show these alerts. They only try
            // to adopt the sender's time zone, and they ignore any failure.
            if (!Settings.isRegisterAppConfig()) {
                if(isTimeZoneIssue) {
                    TimeZone timeZone = DesugarTimeZone.getTimeZone(timeZoneId);
                    LocalizationManager.setDeviceTimeZoneWithPermission(timeZone, new Callback<TimeZone>() {
                        @Override
                        public void onError(Exception details) {}
                    });
                }
                return;
            }

            // A fallback name keeps the alert key and the message from using a null sender.
            if (TextUtils.isEmpty(senderName)) senderName = "Network device";

            // The key combines the action and the sender name in lower case with spaces removed,
            // plus "_TZ" for time zone alerts. For example, sender "Front Desk" becomes
            // "<action>_frontdesk" or "<action>_frontdesk_TZ". Time zone and version alerts from
            // one sender are therefore tracked separately.
            String messageKey = String.format("%s_%s%s", action,
                    senderName.toLowerCase().replace(" ", ""),
                    isTimeZoneIssue ? "_TZ" : "");

            // Only one alert per key is shown at a time. The entry is removed when that dialog is
            // dismissed.
            if (mVisibleAlertsMap.get(messageKey) != null) return;

            // Local sync version errors repeat at most every 15 minutes, and other senders every
            // 5.
            int repeatingFrequencyInMinutes = "LS_PROTOCOL_VERSION_ERROR_EVENT".equals(action) ? 15 : 5;

            String message;
            if (isTimeZoneIssue) {
                message = LocalizationManager.getString(R.string.time_zone_warning_message_local_network, senderName,
                        TimeZoneInfo.getFormattedTimeZoneName(DesugarTimeZone.getTimeZone(timeZoneId)),
                        LocalizationManager.getCurrentTimeZoneInfo());
            } else if (incompatibleProtocolVersion > currentProtocolVersion) {
                message = LocalizationManager.getString(R.string.version_error_update_client_format,
                        senderName, senderName);
            } else {
                message = LocalizationManager.getString(R.string.version_error_update_server_format, senderName);
            }

            String idxMessageKey = String.format("%s%s", messageKey, "_LAST_ALERT_TIME_KEY");
            Date lastAlertTimestamp = new Date(Settings.getLong(idxMessageKey));
            long diffInMinutes = DateUtil.dateDifference(lastAlertTimestamp, TimeUnit.MINUTES);

            // Time zone alerts skip the repeat interval and are limited only by the visible-alert
            // check. Version alerts wait more than 5 or 15 minutes since the last one shown for
            // the same key.
            if (isTimeZoneIssue || diffInMinutes > repeatingFrequencyInMinutes) {
                AlertDialog alertDialog = ICAlertDialog.warning(message);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mVisibleAlertsMap.remove(messageKey);
                    }
                });
                mVisibleAlertsMap.put(messageKey, alertDialog);

                // The timestamp is stored only when an alert is actually shown, so skipped
                // broadcasts do not push the next alert further out.
                Settings.putLong(idxMessageKey, DateUtil.now().getTime());
            }
        }
    };

    private BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast is cleared so receivers registered later do not get this update
            // again.
            BroadcastManager.clearStickyBroadcast("TIME_ZONE_UPDATE");

            // The cache is reset before the display and sync clients are told, so they read the
            // new time zone.
            LocalizationManager.resetCache();

            // Only checkout-capable configurations notify the display and sync clients and
            // broadcast the company change.
            if (Settings.isCheckoutCapableAppConfig()) {
                CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
                KitchenDisplayServer.getInstance().notifyClientsSettingsDidChange();
                LocalSyncServer.getInstance().notifyClientsSettingsDidChange();

                IntentBuilder.dataDidChange(DBCompany.class).broadcast();
            }
        }
    };

    private BroadcastReceiver mLoyaltyProgramDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a current loyalty program there are no time frame settings to reset.
            DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
            if (loyaltyProgram == null) return;
            loyaltyProgram.resetLoyaltyTimeFrameSettings();
        }
    };

    private final BroadcastReceiver mOrderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DBOrder order = (DBOrder) intent.getSerializableExtra("ORDER_KEY");
            if (order == null) return;

            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            // Counts are refreshed only while the orders module is showing. Otherwise the cached
            // counts are dropped so they are rebuilt later.
            if(currentModule != null && currentModule.type == com.velmeren.Configuration.Module.Type.ORDERS) {
                scheduleOrdersCountRefresh();
            } else {
                mOrdersCountByStatus = null;
            }

            if(order.isFinalized()) {
                finalizeOrderRequestIfNeeded(order);
                invalidateCurrentUserData();
            }

            // For SumupKiosk orders, only the local sync server creates the send-to-kitchen task,
            // so other devices stop here.
            if (Objects.equals(order.orderSourceId, DBOrder.OrderSource.SumupKiosk.getId())
                    && !LocalSyncManager.isServer()) {
                return;
            }

            createSendToKitchenInTimeTaskIfNeeded(order, action);
        }
    };

    private final BroadcastReceiver mOrdersReloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            com.velmeren.Configuration.Module currentModule = getCurrentModule();
            if (currentModule == null || currentModule.type != com.velmeren.Configuration.Module.Type.ORDERS) return;

            // Filters are stored only while the orders module is current, and the count refresh
            // then uses them.
            mOrdersDateFilter = (DateFilterFragment.DateFilter) intent.getSerializableExtra("ORDERS_DATE_FILTER_EXTRAS");
            mOrdersOnHoldDateFilter = (DateFilterFragment.DateFilter) intent.getSerializableExtra("ORDERS_ON_HOLD_DATE_FILTER_EXTRAS");
            scheduleOrdersCountRefresh();
        }
    };

    private BroadcastReceiver mOrderShippingInfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long ordersCount = DBOrder.getNotProcessedOnlineOrdersCount();
            // This sends the absolute number of unprocessed online orders. "IS_INCREMENTAL" false
            // makes the badge take this value instead of adding it.
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, ordersCount)
                    .putExtra("IS_INCREMENTAL", false).broadcast();
        }
    };

    private final BroadcastReceiver mSmsStoreNumberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The views exist only after the layout is set up, so earlier broadcasts are dropped.
            if (mSmsStoreNumberContainer == null || mSmsStoreNumberTextView == null) return;

            // The text is set on the main thread, since broadcasts may arrive elsewhere.
            mHandler.post(() -> {
                String sspNumber = intent.getStringExtra("SMS_STORE_NUMBER_KEY");

                // An empty number clears the label rather than showing "SMS" alone.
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
                // A missing extra reads as -1, and both -1 and 0 hide the counter.
                int remainingSmsQuantity = intent.getIntExtra("REMAINING_SMS_QUANTITY", -1);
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

    private final BroadcastReceiver mCustomerEditStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDisabledBackground == null) return;

            // The cast unboxes the extra, so senders must always include it.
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

    protected BroadcastReceiver mRuntimePermissionRequestListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int requestId = intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0);
            String[] permissions = intent.getStringArrayExtra("EXTRA_RUNTIME_PERMISSIONS_LIST");

            // The propagate flag is recorded per request id only when the sender sets it. It is
            // looked up when the permission result arrives.
            if (intent.hasExtra("PROPAGATE_EVENT")) {
                mPropagateEventMap.put(requestId, intent.getBooleanExtra("PROPAGATE_EVENT", false));
            }

            // A missing or empty permission list requests nothing.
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

    private BroadcastReceiver mIdleTimeoutDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast unboxes the extra, so senders must always include it.
            boolean isIdleTimeoutEnabled = (boolean) intent.getSerializableExtra("IDLE_TIMEOUT");
            if (isIdleTimeoutEnabled) {
                resetInactivityTimer();
            } else {
                // Disabling the timeout also drops any pending timeout run.
                mHandler.removeCallbacks(mTimeOutRunnable);
            }
        }
    };

    protected BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    protected BroadcastReceiver mOnlineOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> orderIds = intent.getIntegerArrayListExtra("ENTITIES_IDS");
            // Without ids, or when online orders cannot be received, only the channel indicators
            // are refreshed.
            if (orderIds == null || orderIds.isEmpty()) {
                invalidateOrderingChannelIndicators();
                return;
            }
            if (!DBCompany.canReceiveOnlineOrders()) {
                invalidateOrderingChannelIndicators();
                return;
            }
            if (Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND")) {
                AudioManager.notificationRingtone();
            }

            List<DBOrder> orders = DBOrder.queryForAllWithFieldIn(DBOrder.class,
                    "id", orderIds.toArray()).execute();
            processDownloadedOnlineOrders(orders, intent.getAction());
            // The badge grows by the number of downloaded ids, not by how many orders the query
            // found.
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, orderIds.size()).broadcast();
            invalidateOrderingChannelIndicators();
        }
    };

    protected BroadcastReceiver mAccountReceivableOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each event adds one to the orders badge.
            IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, 1L).broadcast();
        }
    };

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

            // Each request is processed through its sample order, with no action passed.
            List<DBOrder> orders = ListHelper.map(orderRequests, DBOrderRequest::getSampleOrder);
            processDownloadedOnlineOrders(orders, null);
            // Order requests count toward the delivery and pickup badge, not the orders badge.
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

    private BroadcastReceiver mLocalSyncClientErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = LocalizationManager.getString(R.string.walkin_failed_to_connect_to_server);
            // The error extra is optional. Its message is appended only when non-empty.
            Exception e = (Exception) intent.getSerializableExtra("error");
            if (e != null) {
                String errorMessage = e.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    message += ": " + errorMessage;
                }
            }
            LogManager.log("LocalSyncClient error: %s", message);

            ICAlertDialog.toastError(message);
            // The error is shown first, then the local sync connection is restored if required.
            restoreLocalSyncNetworkIfNeeded();
        }
    };

    private BroadcastReceiver mForceLogoutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra, the user is told about the forced logout.
            mLogoutWasForcedByLockedAccount = intent.getBooleanExtra("EXTRA_FORCE_LOGOUT_NOTIFY_USER", true);

            performForcedLogOut();
        }
    };

    private BroadcastReceiver mAppUpdateRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("MESSAGE_KEY");
            ICAlertDialog.confirm(LocalizationManager.getString(R.string.please_update_app),
                    message,
                    R.string.remind_me_later,
                    R.string.download_now,
                    (dialog, which) -> {
                        // "Remind me later" also stops syncing, not just the dialog.
                        SyncManager.getInstance().stop();

                        dialog.cancel();
                    },
                    (dialog, which) -> showAppUpdateUI());
        }
    };

    /**
     * The no-argument Handler uses the looper of the thread that creates the activity.
     */
    Handler mAutosyncHandler = new Handler();

    Runnable mAutosyncTimerRunnable = new Runnable() {

        public void run() {
            // Register apps do a full sync on every fourth run, short syncs otherwise
            boolean shouldDoIncrementalSync = Settings.isRegisterAppConfig() && (mAutosyncCount % 4 != 0);
            ICSyncScenario.ScenarioType syncType = shouldDoIncrementalSync ? ICSyncScenario.ScenarioType.ShortSync : ICSyncScenario.ScenarioType.FullSync;
            SyncManager manager = SyncManager.getInstance();
            // A run that finds a sync already in progress is skipped rather than queued.
            if(manager.getState() != SyncManager.State.IN_PROGRESS) {
                LogManager.log("Autosync (%s)...", syncType);
                startSyncInBackground(syncType);
            } else {
                LogManager.log("Autosync (%s) is skipped (already in progress)", syncType);
            }
            // Reschedules on every run, including skipped ones. The interval is read again each
            // time, so a changed interval applies from the next run.
            mAutosyncHandler.postDelayed(this, getSyncInterval());
            // The counter advances even when the run was skipped, so a skipped fourth run loses
            // that full sync until the next multiple of four.
            mAutosyncCount++;
        }
    };

}
