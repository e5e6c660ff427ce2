/*
 * Runs queued register tasks (printing, kitchen tickets, order alerts, order downloads) on a
 * dedicated background thread, one cycle about every second while started. start() arms a
 * self-rescheduling runnable on the worker handler, and stop() cancels it. Each cycle loads Ready
 * tasks from the database oldest first, dispatches them by type, and deletes the ones reported as
 * done. UI work such as printing is handed to the main thread. Downloads run asynchronously: they
 * park their task as Executing and later delete it, reschedule it with a growing delay, or mark it
 * Failed.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager for periodically executing pending register tasks
 */
public class RegisterTasksManager extends ActivityManagerBase {
    /**
     * Delays below are in milliseconds, as Handler.postDelayed expects: a cycle every 1 s once
     * running, and a 10 s wait before the first cycle after start().
     */
    private static final int CHECK_INTERVAL = 1000;
    private static final int START_DELAY = 10000;
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Shared between the worker thread and callers of start/stop; the runnable and the task loop
     * re-check it, so stop() takes effect within the current cycle.
     */
    private static final AtomicBoolean sIsStarted = new AtomicBoolean(false);
    /**
     * Makes the first cycle after each start refresh the order badge once; stop() sets it back to
     * true.
     */
    private static final AtomicBoolean sIsFirstRun = new AtomicBoolean(true);

    /**
     * Used by downloadOrder to run the web search and the follow-up sync on the main thread.
     */
    private static final Handler sMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Every cycle runs on this handler's own HandlerThread, so database queries and task dispatch
     * stay off the UI thread.
     */
    private static Handler sExecuteRegisterTaskHandler;

    static {
        HandlerThread handlerThread = new HandlerThread("RegisterTasksManagerThread");
        handlerThread.start();
        sExecuteRegisterTaskHandler = new Handler(handlerThread.getLooper());
    }

    private static final Runnable sExecuteRegisterTaskTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!sIsStarted.get()) {
                return;
            }

            // The first cycle passes false, false, so the badge count is refreshed even when
            // audible alerts are off, and no tone plays.
            if (sIsFirstRun.get()) {
                processOnlineOrderNotification(false,false);
                sIsFirstRun.set(false);
            }

            findAndExecuteRegisterTasks();
            // The runnable re-posts itself after its work, so the next cycle starts one interval
            // after this one ends, not at a fixed rate.
            scheduleNextCycle(CHECK_INTERVAL);
        }
    };

    /**
     * Does nothing if already running, if the app is not configured as a register, or if no user
     * session is open.
     */
    public static void start() {
        if (sIsStarted.get() ||
            !Settings.isRegisterAppConfig() ||
            !UserSession.getInstance().isOpened()) {
            return;
        }

        sIsStarted.set(true);

        scheduleNextCycle(START_DELAY);
    }

    public static void stop() {
        if (!sIsStarted.get()) {
            return;
        }

        sIsStarted.set(false);
        sIsFirstRun.set(true);

        // Passing null drops every pending callback and message on the worker handler, including
        // the next cycle.
        sExecuteRegisterTaskHandler.removeCallbacksAndMessages(null);
    }

    private static void scheduleNextCycle(int delay) {
        if (sExecuteRegisterTaskHandler == null) {
            return;
        }

        // Removing first keeps at most one pending cycle, so calls from start() and executeNow()
        // cannot start a second, parallel chain of cycles.
        sExecuteRegisterTaskHandler.removeCallbacks(sExecuteRegisterTaskTimerRunnable);
        sExecuteRegisterTaskHandler.postDelayed(sExecuteRegisterTaskTimerRunnable, delay);
    }

    private static void findAndExecuteRegisterTasks() {
        // When the root activity is in the background, no tasks are touched this cycle, but the
        // runnable still schedules the next one.
        if (!RootActivity.isInForeground) {
            return;
        }

        List<DBRegisterTask> registerTasks = findRegisterTasks(true, null);
        for (DBRegisterTask registerTask : registerTasks) {
            if (!sIsStarted.get()) {
                return;
            }
            // A true result means the task is finished, so it is removed with its relations; a
            // false result leaves it in the database for a later cycle.
            if (executeRegisterTask(registerTask)) {
                registerTask.deleteWithRelations();
            }
        }

        // When repeated audible alerts are enabled and no Ready task of this type remains, a new
        // notification task is queued, so the alert comes back in later cycles.
        scheduleOnlineOrderNotificationIfNeeded(DBRegisterTask.Type.OnlineOrderNotification);
    }

    /**
     * Returns Ready tasks ordered by createdDate, oldest first. With scheduled true it also drops
     * tasks whose scheduledDate is still in the future, which is how retry delays are honoured. A
     * non-null type limits the result to that type.
     */
    private static List<DBRegisterTask> findRegisterTasks(boolean scheduled, DBRegisterTask.Type type) {
        From registerTasksQuery = new Select().from(DBRegisterTask.class)
                .where("status = ?", DBRegisterTask.Status.Ready.getId());
        if (scheduled) {
            registerTasksQuery.where("(scheduledDate IS NULL OR scheduledDate < ?)", DateUtil.sqlNow().getTime());
        }
        if (type != null) {
            registerTasksQuery.and("type = ?", type.getId());
        }
        return registerTasksQuery.orderBy("createdDate")
                .isLoggable(false)
                .execute();
    }

    /**
     * Queues one cycle on the worker thread right away, after dropping the pending cycle. It does
     * nothing when not started.
     */
    public static void executeNow() {
        sExecuteRegisterTaskHandler.removeCallbacksAndMessages(null);
        scheduleNextCycle(0);
    }

    /**
     * Returns whether the caller may delete the task. It returns false when the app is in the
     * background, when a task is skipped, and for types that manage their own task row.
     */
    private static boolean executeRegisterTask(DBRegisterTask registerTask) {
        if (!RootActivity.isInForeground) {
            return false;
        }

        DBRegisterTask.Type registerTaskType = DBRegisterTask.Type.withId(registerTask.type);

        boolean executed = true;
        switch (registerTaskType) {
            case SendToKitchen:
                // skip task if the order is missing, or it is preparable and hasn't got a valid id yet.
                long orderMobileId = (registerTask.params == null) ? 0L : Long.parseLong(registerTask.params);
                if(! SyncableEntity.isValidEntityId(orderMobileId)) return false;
                DBOrder order = DBOrder.findByMobileId(DBOrder.class, orderMobileId);
                if (order == null ||
                        (order.isPreparable() && !SyncableEntity.isValidEntityId(order.id))) {
                    return false;
                }
            // SendToKitchen has no break, so after its checks pass it falls through to the
            // printing code shared with the two print types. Only that type passes force-print as
            // true.
            case PrintQrCode:
            case PrintReceipt:
                executePrint(registerTask.params, registerTaskType,(registerTaskType == DBRegisterTask.Type.SendToKitchen));
                break;
            case OnlineOrderNotification:
                processOnlineOrderNotification(true,true);
                break;
            case OrderRequestNotification:
                processOrderRequestNotification();
                break;
            case DownloadOrder:
                downloadOrder(registerTask);
                // The download finishes on another thread and then deletes, reschedules or fails
                // the task itself, so the caller must not delete it now.
                executed = false;
                break;
            default:
                // Task types not listed here stay queued.
                executed = false;
        }
        return executed;
    }

    private static void executePrint(String params, DBRegisterTask.Type registerTaskType, boolean isForcePrint) {

        // params is parsed as a numeric order mobile id, just as in the SendToKitchen check.
        long orderMobileId = Long.parseLong(params);
        if(! SyncableEntity.isValidEntityId(orderMobileId)) return;
        final DBOrder order = DBOrder.findByMobileId(DBOrder.class, orderMobileId);
        if (order == null) {
            return;
        }

        // SendToKitchen renders a kitchen ticket and PrintQrCode a QR print; any other type
        // renders a normal receipt.
        ReceiptSettings.RenderMode mode;
        switch (registerTaskType) {
            case SendToKitchen:
                mode = ReceiptSettings.RenderMode.KITCHEN_PRINT;
                break;
            case PrintQrCode:
                mode = ReceiptSettings.RenderMode.QR_PRINT;
                break;
            default:
                mode = ReceiptSettings.RenderMode.RECEIPT_PRINT;
                break;
        }
        final ReceiptSettings.RenderMode renderMode = mode;
        // The block below runs later on the UI thread, while the code after it goes on at once on
        // the worker thread. Nothing is printed if no activity or fragment manager is available.
        ThreadsHelper.runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            FragmentManager fm = ActivityManagerBase.getFragmentManager();
            if (fm == null) {
                return;
            }

            ReceiptSettings settings = new ReceiptSettings(renderMode);
            settings.setForcePrint(isForcePrint);

            OrderDetailsDialog.printReceiptForOrder(order, settings, fm);

            if (renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT) {
                // After a kitchen print, the order moves on only when its next shipping status for
                // the order's shipping option is Preparing. The update is sent to the server with
                // no callback, then applied to the local order and saved.
                Shipping.Status nextShippingStatus = order.getShippingStatus().getNext(order.getShippingOption());
                if (nextShippingStatus == Shipping.Status.Preparing) {
                    UpdateShippingDetailsTask.RequestData data = new UpdateShippingDetailsTask.RequestData(order);
                    data.setShippingStatusId(nextShippingStatus.getId());
                    UpdateShippingDetailsTask updateTask = new UpdateShippingDetailsTask(data, null);
                    updateTask.execute();

                    order.updateOrderShippingDetails(data);
                    order.saveWithRelations();

                    // Notify listeners about the shipping status change
                    IntentBuilder.dataDidChange("SHIPPING_INFO_CHANGED", order.mobileId).broadcast();
                }

                // Each item that can be printed to the kitchen gets a DBSentToKitchen record; the
                // entity-change broadcast afterwards lets order lists refresh.
                for (DBOrderItem item : order.getItems()) {
                    if (!item.isPrintableToKitchen(true)) {
                        continue;
                    }

                    DBSentToKitchen.createForOrderItem(item);
                }
                BroadcastManager.broadcastEntityChanges(DBOrder.class);
            }
        });

        if (registerTaskType == DBRegisterTask.Type.SendToKitchen && order.processingStartDate == null) {
            // Don't delete Send-to-Kitchen register task while the order has no processing start date
            return;
        }

        // Removes every register task of the same type stored for this order, not only the one
        // being run, so duplicate print requests for the order are cleared together.
        List<DBRegisterTask> registerTasks = DBRegisterTask.findForOrder(order.mobileId, registerTaskType);
        for (DBRegisterTask registerTask : registerTasks) {
            registerTask.deleteWithRelations();
        }
    }

    /**
     * Returns true when the company cannot receive online orders, or when either the audible-sound
     * setting or its repeat setting is off.
     */
    private static boolean shouldSkipAudibleNotification() {
        return !DBCompany.canReceiveOnlineOrders()
            || !Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND")
            || !Settings.getBool("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT");
    }

    /**
     * Queues a notification task only for online-order types, when repeated sound is enabled, and
     * only if no Ready task of that type exists, whatever its scheduled date. This keeps at most
     * one such task waiting at a time.
     */
    public static void scheduleOnlineOrderNotificationIfNeeded(DBRegisterTask.Type registerTaskType) {
        if (registerTaskType == null ||
            !registerTaskType.isOnlineOrder() ||
            shouldSkipAudibleNotification()) {
            return;
        }

        List<DBRegisterTask> existingTasks = findRegisterTasks(false, registerTaskType);
        if (!existingTasks.isEmpty()) {
            // another notification with the same type is already existing in the queue
            return;
        }

        DBRegisterTask.createOnlineOrderNotificationTask(registerTaskType);
    }

    /**
     * checkIfEnabled makes the audible settings able to cancel the whole refresh; playTone adds a
     * ringtone when at least one online order is still unprocessed.
     */
    private static void processOnlineOrderNotification(boolean checkIfEnabled, boolean playTone) {
        if (checkIfEnabled && shouldSkipAudibleNotification()) {
            return;
        }

        // how many iOrders needs to be processed
        long notProcessedOrdersCount = DBOrder.getNotProcessedOnlineOrdersCount();

        // update iOrder badged which shows number of unprocessed iOrders
        IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, notProcessedOrdersCount)
            .putExtra("IS_INCREMENTAL", false)
            .broadcastOnMainThread();

        // The tone plays only when the count is positive, so an empty queue updates the badge to
        // zero without sound.
        if (notProcessedOrdersCount > 0 && playTone) {
            AudioManager.notificationRingtone();
        }
    }

    /**
     * This path always checks the audible settings, so when they are off the delivery/pickup badge
     * is not refreshed here either.
     */
    private static void processOrderRequestNotification() {
        if (shouldSkipAudibleNotification()) {
            return;
        }

        // how many order requests need to be processed
        long unprocessedRequestsCount = DBOrderRequest.getNotProcessedOrderRequestsCount();
        // update badge which shows number of unprocessed order requests
        IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.DELIVERY_PICKUP_ORDERS, unprocessedRequestsCount)
                .putExtra("IS_INCREMENTAL", false)
                .broadcastOnMainThread();
        if (unprocessedRequestsCount > 0) {
            AudioManager.notificationRingtone();
        }
    }

    private static void downloadOrder(DBRegisterTask registerTask) {
        // Saving the Executing status first keeps later cycles, which only load Ready tasks, from
        // starting the same download again while it is in progress.
        registerTask.setStatus(DBRegisterTask.Status.Executing);
        registerTask.saveWithoutRelations();

        // params is JSON holding orderId, orderType and completionEventName. The id is cast to
        // Double and truncated, so 1234.0 becomes 1234.
        Map<String, Object> paramsData = JsonParser.toMap(registerTask.params);
        final Integer orderId = ((Double) paramsData.get("orderId")).intValue();
        final String orderType = (String) paramsData.get("orderType");
        final String completionEventName = (String) paramsData.get("completionEventName");

        Map<String, Object> params = new HashMap<>();
        params.put("id", orderId);
        params.put("customer", null);

        LogManager.log("Downloading %s object #%d...", orderType, orderId);

        // Searches the server for the single order with this id. Once the results are imported, an
        // order-details sync runs on the main thread for the ids that were found.
        EntitiesSearchTask orderSearchTask = new EntitiesSearchTask("order/get", params, DBOrder.class) {
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
                super.onImportedObtainedEntities(entities);

                sMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SyncManager syncManager = new ICSyncManager() {
                            @Override
                            public void onTaskFailed(WebTask webTask, Exception e) {
                                super.onTaskFailed(webTask, e);

                                // Any failed task in the sync counts as a failed download attempt.
                                downloadOrderFailed(orderId, orderType, registerTask);
                            }
                        };
                        final ArrayList<Integer> ids = getObtainedEntitiesIds();
                        syncManager.addSyncScenario(ICSyncScenario.orderDetailsSyncScenario(ids, new Callback() {
                            @Override
                            public void onSuccess(Object o) {
                                // On success the task is deleted, the downloaded order is dropped
                                // from the memory cache, and the ids are broadcast under the event
                                // name the requester supplied.
                                registerTask.deleteWithRelations();

                                //delete downloaded order from memory cache after related register task is executed
                                DBOrder downloadedOrder = SyncableEntity.findById(DBOrder.class, orderId);
                                if (downloadedOrder != null) {
                                    downloadedOrder.removeFromCacheWithRelations();
                                }

                                Intent intent = new Intent(completionEventName)
                                        .putIntegerArrayListExtra("ENTITIES_IDS", ids);
                                BroadcastManager.sendBroadcastOnMainThread(intent);
                            }
                        }));
                    }
                });
            }

            @Override
            protected void onError(Exception exception) {
                super.onError(exception);

                String errorMessage = String.format(Locale.US,"Downloading %s #%d failed: %s", orderType, orderId, exception.getMessage());
                LogManager.log(errorMessage);

                downloadOrderFailed(orderId, orderType, registerTask);
            }
        };

        // The search task is started on the main thread, not on the worker thread that called this
        // method.
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                orderSearchTask.execute();
            }
        });
    }

    private static void downloadOrderFailed(Integer orderId, String orderType, DBRegisterTask registerTask) {
        // attemptNumber counts earlier failures. Failures at attempts 0 to 3 reschedule the task
        // after 30, 60, 90 and 120 seconds; the failure at attempt 4 makes 4 + 1 reach 5, and the
        // task is marked Failed, which leaves it out of all Ready queries.
        if (registerTask.attemptNumber + 1 >= MAX_RETRY_COUNT) {
            LogManager.log(String.format(Locale.US, "Download %s #%d task failed", orderType, orderId));
            registerTask.setStatus(DBRegisterTask.Status.Failed);
            registerTask.saveWithoutRelations();
            return;
        }

        registerTask.attemptNumber += 1;
        LogManager.log(String.format(Locale.US, "Scheduling download %s #%d task (attempt #%d)", orderType, orderId, registerTask.attemptNumber));
        registerTask.scheduledDate = DateUtil.toSqlDate(
                DateUtil.addSecondsToDate(DateUtil.now(), registerTask.attemptNumber * 30));
        // Setting Ready again together with a future scheduledDate makes findRegisterTasks skip
        // the task until the delay has passed.
        registerTask.setStatus(DBRegisterTask.Status.Ready);
        registerTask.saveWithoutRelations();
    }
}
