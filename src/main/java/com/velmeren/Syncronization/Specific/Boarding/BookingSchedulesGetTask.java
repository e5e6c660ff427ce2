/*
 * Downloads boarding booking schedules through the standard get flow and announces which bookings
 * they belong to. Once the base class has processed the entities, onEntitiesProcessed collects
 * their booking ids in a set. When the task finishes, the base listener is told first and then a
 * broadcast carries the distinct ids, if there are any.
 */
package com.velmeren.Syncronization.Specific.Boarding;

import android.content.Intent;

import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BookingSchedulesGetTask extends StandardGetTask {
    private static final String RESOURCE = "bookings/boarding/schedules";
    /**
     * Keeps each booking id once, however many schedules share it.
     */
    private final Set<Integer> mBookingIds = new HashSet<>();

    public BookingSchedulesGetTask() {
        super(RESOURCE, ICSyncScenario.getStandardParams(), DBBookingSchedule.class);
    }

    @Override
    protected void onEntitiesProcessed() {
        super.onEntitiesProcessed();

        for (SyncableEntity entity : getProcessedEntities()) {
            // Only DBBookingSchedule entities give an id; any other entity is skipped.
            if (entity instanceof DBBookingSchedule) {
                mBookingIds.add(((DBBookingSchedule) entity).bookingId);
            }
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        // The broadcast is sent only when at least one schedule was processed.
        if (!mBookingIds.isEmpty()) {
            Intent intent = new Intent("BOOKING_SCHEDULES_DID_DOWNLOAD");
            intent.putIntegerArrayListExtra("BOOKING_IDS", new ArrayList<>(mBookingIds));
            BroadcastManager.sendBroadcast(intent);
        }
    }
}
