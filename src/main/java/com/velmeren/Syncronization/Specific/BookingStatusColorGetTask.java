package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the colours and names of the booking statuses; the cached status colours are dropped.
 */
public class BookingStatusColorGetTask extends StandardGetTask {

    public BookingStatusColorGetTask(Map<String, Object> params) {
        super("booking/statusAttributes", params, DBBookingStatusAttributes.class);
    }

    @Override
    protected void onEntitiesProcessed() {
        super.onEntitiesProcessed();
        DBBooking.resetStatusColorCache();
    }
}
