/*
 * Collects the ids of downloaded bookings and announces them in a "BOOKING_DID_DOWNLOAD" broadcast
 * once the task finishes. After the inherited processing step, onEntitiesProcessed keeps the id of
 * each processed entity that is a DBBooking. notifyListenerOfFinish lets the parent notify its
 * listener first, then sends the collected ids.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.ArrayList;
import java.util.Map;

public class BookingGetTask extends StandardGetTask {
    /**
     * Only onEntitiesProcessed adds to this list and nothing here clears it, so it holds every
     * booking id seen during this task's run.
     */
    private final ArrayList<Integer> mBookingIds = new ArrayList<>();

    public BookingGetTask(String resource,
                          Map<String, Object> params,
                          Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }

    @Override
    protected void onEntitiesProcessed() {
        super.onEntitiesProcessed();
        for (SyncableEntity entity : getProcessedEntities()) {
            if (entity instanceof DBBooking) {
                mBookingIds.add(entity.id);
            }
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        // No broadcast is sent when the response held no bookings.
        if (!mBookingIds.isEmpty()) {
            Intent bookingIntent = new Intent("BOOKING_DID_DOWNLOAD");
            bookingIntent.putIntegerArrayListExtra("BOOKING_IDS", mBookingIds);

            BroadcastManager.sendBroadcast(bookingIntent);
        }
    }
}
