package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Helpers.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Online-order notifications of this device: on while the device takes online orders
 * (RECEIVE_ONLINE_ORDERS), and the badge state of each order in the delivery list
 * (0 none, 1 new, 2 updated), kept by the order's mobile id until the session stops.
 */
public class NotificationManager {

    private static boolean sIsRunning;
    private static final Map<Long, Integer> sOrderNotificationStates = new HashMap<>();

    public static synchronized void start(Callback<Object> callback) {
        sIsRunning = Settings.getBool(Settings.RECEIVE_ONLINE_ORDERS);
        if (callback != null) {
            callback.onSuccess(sIsRunning);
        }
    }

    public static synchronized void stop(Callback<Object> callback) {
        sIsRunning = false;
        sOrderNotificationStates.clear();
        if (callback != null) {
            callback.onSuccess(false);
        }
    }

    /**
     * Stops and starts again, so a changed RECEIVE_ONLINE_ORDERS setting takes effect.
     */
    public static void restart(Callback<Object> callback) {
        stop(null);
        start(callback);
    }

    public static synchronized int getOrderNotificationState(DBOrder order) {
        if (order == null || order.mobileId == null) {
            return 0;
        }
        Integer state = sOrderNotificationStates.get(order.mobileId);
        return state != null ? state : 0;
    }

    public static synchronized void setOrderNotificationState(DBOrder order, int state) {
        if (order == null || order.mobileId == null) {
            return;
        }
        if (state == 0) {
            sOrderNotificationStates.remove(order.mobileId);
        } else if (sIsRunning) {
            sOrderNotificationStates.put(order.mobileId, state);
        }
    }
}
