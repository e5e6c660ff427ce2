/*
 * Downloads booking customer note maps through the standard get flow and tells other parts of the
 * app which bookings they touched. After the base class processes the downloaded entities,
 * onEntitiesProcessed collects their booking ids into a set. notifyListenerOfFinish then sends one
 * broadcast with those ids, but only if at least one id was collected.
 */
package com.velmeren.Syncronization.Specific.Boarding;

import android.content.Intent;

import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BookingCustomerNoteMapsGetTask extends StandardGetTask {
    private static final String RESOURCE = "bookings/customerNoteMaps";
    /**
     * Booking ids gathered from processed entities; the set drops duplicates, so three maps for
     * booking 42 yield one id 42.
     */
    private final Set<Integer> mBookingIds = new HashSet<>();

    public BookingCustomerNoteMapsGetTask() {
        super(RESOURCE, ICSyncScenario.getStandardParams(), DBBookingCustomerNoteMap.class);
    }

    @Override
    protected void onEntitiesProcessed() {
        // Base processing runs first, so the processed entities are available before ids are read
        // from them.
        super.onEntitiesProcessed();

        for (SyncableEntity entity : getProcessedEntities()) {
            if (entity instanceof DBBookingCustomerNoteMap) {
                mBookingIds.add(((DBBookingCustomerNoteMap) entity).bookingId);
            }
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        // With no ids, no broadcast is sent at all.
        if (!mBookingIds.isEmpty()) {
            Intent intent = new Intent("BOOKING_CUSTOMER_NOTE_MAP_DID_DOWNLOAD");
            intent.putIntegerArrayListExtra("BOOKING_IDS", new ArrayList<>(mBookingIds));
            BroadcastManager.sendBroadcast(intent);
        }
    }
}
