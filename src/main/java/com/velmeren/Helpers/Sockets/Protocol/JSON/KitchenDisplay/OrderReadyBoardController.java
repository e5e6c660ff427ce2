/*
 * Keeps an in-memory board of orders, keyed by the string form of each order's mobile id, with the
 * set of item ids still awaited from the kitchen, and pushes every status change to the
 * order-ready displays through KitchenDisplayServer. Sending an order adds a preparing entry or
 * reopens one; kitchen updates shrink the pending set and turn the entry ready when it empties; a
 * promotion forces ready; removal publishes a removed status as the entry is dropped. Mutating
 * methods synchronize on the singleton instance, while the device check caches its answer under a
 * class-level lock until invalidateDeviceCache clears it.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The order-ready board of the register: an order sent to the kitchen shows as preparing, becomes
 * ready once the kitchen displays have completed every item sent, and leaves the board when it is
 * removed. Each change goes to the connected order-ready displays.
 */
public class OrderReadyBoardController {
    /**
     * Created lazily on first getInstance call and shared afterwards.
     */
    private static OrderReadyBoardController sInstance;
    /**
     * Created together with its HandlerThread on the first call and reused by every later call.
     */
    private static Handler sBackgroundHandler;
    /**
     * Null means not checked yet; otherwise it holds the cached result of the last scan of enabled
     * devices.
     */
    private static Boolean sHasOrderReadyDevices;

    /**
     * Pairs the entry sent to the displays with the ids of items sent to the kitchen but not yet
     * completed.
     */
    private static class Tracked {
        final BoardEntry entry;
        final Set<String> pendingItemIds = new HashSet<>();

        Tracked(BoardEntry entry) {
            this.entry = entry;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so snapshots list orders in the order they were first
     * sent.
     */
    private final Map<String, Tracked> mEntries = new LinkedHashMap<>();

    public static synchronized OrderReadyBoardController getInstance() {
        if (sInstance == null) {
            sInstance = new OrderReadyBoardController();
        }
        return sInstance;
    }

    public static synchronized Handler getBackgroundHandler() {
        if (sBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("OrderReadyBoard");
            thread.start();
            sBackgroundHandler = new Handler(thread.getLooper());
        }
        return sBackgroundHandler;
    }

    /**
     * Forgets whether an order-ready display is set up, so the next check reads the devices again.
     */
    public static synchronized void invalidateDeviceCache() {
        sHasOrderReadyDevices = null;
    }

    public boolean isBoardTrackingActive() {
        // Locks the class, not the instance, because invalidateDeviceCache is static synchronized
        // and both must guard the same field.
        synchronized (OrderReadyBoardController.class) {
            if (sHasOrderReadyDevices == null) {
                boolean found = false;
                for (DBKitchenDisplayDevice device : DBKitchenDisplayDevice.getEnabledDevices()) {
                    // One order-ready display among the enabled devices is enough; with no enabled
                    // devices the result is false.
                    found |= device.isOrderReadyDisplay();
                }
                sHasOrderReadyDevices = found;
            }
            return sHasOrderReadyDevices;
        }
    }

    public synchronized void onOrderSentToKitchen(DBOrder order, List<DBOrderItem> orderItems) {
        String orderMobileId = order.mobileId.toString();
        Tracked tracked = mEntries.get(orderMobileId);
        if (tracked == null) {
            // A non-empty order reference is shown with a leading "#", so reference 42 gives
            // "#42"; otherwise the display order id is used.
            String number = !TextUtils.isEmpty(order.getOrderReference()) ? "#" + order.getOrderReference() : order.getDisplayOrderId();
            tracked = new Tracked(new BoardEntry(orderMobileId, number, BoardEntry.STATUS_PREPARING, System.currentTimeMillis()));
            mEntries.put(orderMobileId, tracked);
        }
        // Only items marked as sent to the kitchen count, and the set ignores an item id that is
        // already pending.
        for (DBOrderItem item : orderItems) {
            if (item.isSentToKitchen()) {
                tracked.pendingItemIds.add(item.mobileId.toString());
            }
        }
        // A ready entry that gets new pending items goes back to preparing with a fresh
        // changedDate; in every other case the entry is republished as it stands.
        if (tracked.entry.status != BoardEntry.STATUS_PREPARING && !tracked.pendingItemIds.isEmpty()) {
            setStatus(tracked, BoardEntry.STATUS_PREPARING);
        } else {
            publish(tracked.entry);
        }
    }

    /**
     * An order becomes ready when the kitchen has completed every item that was sent for it.
     */
    public synchronized void onOrderUpdateReceived(DBOrder order, List<String> completedItemIds, DBKitchenDisplayDevice fromDevice) {
        Tracked tracked = mEntries.get(order.mobileId.toString());
        // Updates for orders not on the board, or without a list of completed items, change
        // nothing.
        if (tracked == null || completedItemIds == null) {
            return;
        }
        // Ids that were not pending are simply ignored by removeAll.
        tracked.pendingItemIds.removeAll(completedItemIds);
        // Only a preparing entry turns ready, so a repeated update after that publishes nothing.
        if (tracked.pendingItemIds.isEmpty() && tracked.entry.status == BoardEntry.STATUS_PREPARING) {
            setStatus(tracked, BoardEntry.STATUS_READY);
        }
    }

    public synchronized void onBoardEntryPromoted(String orderMobileId) {
        Tracked tracked = mEntries.get(orderMobileId);
        // Promotion ignores what is still pending; clearing the ids leaves later kitchen updates
        // nothing to complete.
        if (tracked != null && tracked.entry.status != BoardEntry.STATUS_READY) {
            tracked.pendingItemIds.clear();
            setStatus(tracked, BoardEntry.STATUS_READY);
        }
    }

    public synchronized void removeEntry(String orderMobileId) {
        // The entry leaves the map first, then the removed status is published once; an unknown id
        // does nothing.
        Tracked tracked = mEntries.remove(orderMobileId);
        if (tracked != null) {
            setStatus(tracked, BoardEntry.STATUS_REMOVED);
        }
    }

    public void removeOrderFromBoard(DBOrder order) {
        removeEntry(order.mobileId.toString());
    }

    /**
     * Keys are strings, so the Long is converted to match; null gives false.
     */
    public synchronized boolean isOrderOnBoard(Long orderMobileId) {
        return orderMobileId != null && mEntries.containsKey(orderMobileId.toString());
    }

    /**
     * The list is new, but it holds the live BoardEntry objects in first-sent order.
     */
    public synchronized List<BoardEntry> getSnapshotEntries() {
        List<BoardEntry> entries = new ArrayList<>();
        for (Tracked tracked : mEntries.values()) {
            entries.add(tracked.entry);
        }
        return entries;
    }

    /**
     * Every caller is synchronized, so this runs under the instance lock.
     */
    private void setStatus(Tracked tracked, int status) {
        tracked.entry.status = status;
        tracked.entry.changedDate = System.currentTimeMillis();
        publish(tracked.entry);
    }

    private void publish(BoardEntry entry) {
        // Each change goes out as a one-entry list.
        KitchenDisplayServer.getInstance().notifyOrderReadyDisplays(Collections.singletonList(entry));
    }
}
