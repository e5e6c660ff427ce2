package com.velmeren.Syncronization.Specific.Sumup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncProtocol;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

/**
 * The kiosk side of the SumUp-style loyalty terminal: whether the app is in the foreground
 * (set by the root activity while it observes its broadcasts), and, while the terminal SDK runs,
 * the orders that arrive by local sync sent on to the terminal as the order in progress.
 */
public class SumUpKioskManager {
    public static volatile boolean isForeground;

    private static final BroadcastReceiver sOrderDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long mobileId = intent.getLongExtra(LocalSyncProtocol.LOCAL_SYNC_ORDER_MID_KEY, 0);
            DBOrder order = SyncableEntity.findByMobileId(DBOrder.class, mobileId);
            if (order != null) {
                SumUpManager.updateLineItems(order);
            }
        }
    };

    public static void observeLocalSyncOrderDidArriveBroadcast(boolean observe) {
        BroadcastManager.observeBroadcast(observe, LocalSyncProtocol.LOCAL_SYNC_ORDER_DID_ARRIVE, sOrderDidArriveReceiver);
    }
}
