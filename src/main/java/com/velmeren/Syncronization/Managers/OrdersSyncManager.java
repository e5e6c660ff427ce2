package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order syncs outside the regular sync: uploading a completed order, reloading orders, the orders
 * that took deposits for a previous order's bookings, and online order requests.
 */
public class OrdersSyncManager {

    /** A manager of its own that reports the end of its scenario to the callback. */
    private static class CallbackSyncManager extends ICSyncManager {
        private final Callback<Void> mCallback;
        private boolean mFailed;

        CallbackSyncManager(Callback<Void> callback) {
            mCallback = callback;
        }

        @Override
        protected void onSyncFailed(Exception error) {
            super.onSyncFailed(error);
            mFailed = true;
            stop();
            if (mCallback != null) {
                mCallback.onError(error);
            }
        }

        @Override
        protected void onSyncFinished() {
            super.onSyncFinished();
            if (!mFailed && mCallback != null) {
                mCallback.onSuccess(null);
            }
        }
    }

    /**
     * Uploads the order and the rest of the pending sales data when the order has changes to
     * send. The loyalty choice already stands in the order's receipt rows.
     */
    public static void syncOrderIfNeeded(DBOrder order, boolean joinLoyaltyProgram) {
        if (order == null || !order.isInModifiedState()) {
            return;
        }
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.orderSyncScenario(null));
    }

    /** Uploads pending sales data, then downloads orders again. */
    public static void refreshOrders(Callback<Void> callback) {
        ICSyncScenario scenario = ICSyncScenario.orderSyncScenario(null);
        scenario.addTask(new StandardGetTask("orders", ICSyncScenario.getStandardParams(), DBOrder.class));
        new CallbackSyncManager(callback).addSyncScenario(scenario);
    }

    /**
     * The orders that took deposits for the previous order's bookings; the ones not stored here
     * are downloaded first (POST order/get {"ids":[...]}).
     */
    public static void downloadDepositOrdersIfNeeded(DBOrder previousOrder, final Callback<List<DBOrder>> callback) {
        final List<Integer> depositOrderIds = new ArrayList<>();
        for (DBBooking booking : previousOrder.getLinkedBookings()) {
            if (booking.depositOrderId != null && !depositOrderIds.contains(booking.depositOrderId)) {
                depositOrderIds.add(booking.depositOrderId);
            }
        }
        final List<Integer> missingIds = new ArrayList<>();
        for (Integer id : depositOrderIds) {
            if (SyncableEntity.findById(DBOrder.class, id) == null) {
                missingIds.add(id);
            }
        }
        Runnable deliver = () -> {
            List<DBOrder> orders = new ArrayList<>();
            for (Integer id : depositOrderIds) {
                DBOrder order = SyncableEntity.findById(DBOrder.class, id);
                if (order != null) {
                    orders.add(order);
                }
            }
            callback.onSuccess(orders);
        };
        if (missingIds.isEmpty()) {
            deliver.run();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ids", missingIds);
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new SpecialGetTask(1, "order/get", params, DBOrder.class));
        new CallbackSyncManager(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                deliver.run();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }).addSyncScenario(scenario);
    }

    /** Downloads the location's online order requests. */
    public static void downloadOrderRequests() {
        SyncManager.getInstance().addSyncScenario(orderRequestsScenario(null));
    }

    /** Downloads the given order requests (POST pos/orderrequests {"ids":[...]}). */
    public static void downloadOrderRequests(List<Integer> ids, boolean replaceLocal, Callback<Void> callback) {
        new CallbackSyncManager(callback).addSyncScenario(orderRequestsScenario(ids));
    }

    private static ICSyncScenario orderRequestsScenario(List<Integer> ids) {
        ICSyncScenario scenario = new ICSyncScenario();
        if (ids == null) {
            scenario.addTask(new StandardGetTask("pos/orderrequests", ICSyncScenario.getStandardParams(), DBOrderRequest.class));
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("ids", ids);
            scenario.addTask(new SpecialGetTask(1, "pos/orderrequests", params, DBOrderRequest.class));
        }
        return scenario;
    }
}
