package com.velmeren.Helpers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.widget.IconButton;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reload button of an order's details: a tap downloads the order's details again from the
 * server (ICSyncScenario.orderDetailsSyncScenario), and the button spins until that sync ends.
 * The orders being reloaded are kept by server id, so a screen rebuilt meanwhile spins again.
 */
public class OrderReloadingHelper {

    private static final Set<Integer> sReloadingOrderIds = new HashSet<>();

    public static IconButton createButton(Context context, int colorResId) {
        IconButton button = new IconButton(context);
        button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        button.setTextColor(ContextCompat.getColor(context, colorResId));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setText("{fa-refresh}");
        return button;
    }

    public static synchronized boolean isReloading(Integer orderId) {
        return orderId != null && sReloadingOrderIds.contains(orderId);
    }

    /**
     * Starts the order details sync for the order; a second tap while it runs does nothing.
     */
    public static void reload(View button, Integer orderId) {
        synchronized (OrderReloadingHelper.class) {
            if (orderId == null || !sReloadingOrderIds.add(orderId)) {
                return;
            }
        }
        starAnimation(button);
        List<Integer> ordersIds = Collections.singletonList(orderId);
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.orderDetailsSyncScenario(ordersIds, null));
    }

    /**
     * Called when the details of these orders have been downloaded.
     */
    public static synchronized void reset(List<Integer> ordersIds) {
        if (ordersIds != null) {
            sReloadingOrderIds.removeAll(ordersIds);
        }
    }

    /**
     * Called when a sync ends, finished or failed: no reload is running any more.
     */
    public static synchronized void clear() {
        sReloadingOrderIds.clear();
    }

    public static Animation getRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    public static void starAnimation(View view) {
        if (view != null) {
            view.startAnimation(getRotateAnimation());
        }
    }

    public static void stopAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }
}
