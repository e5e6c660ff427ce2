/*
 * Uploads boarding schedule rows to bookings/boarding/schedules. Before the standard preparation,
 * booking ids are linked through the bookingId and bookingMId columns. The insert query holds back
 * schedules whose booking has no server id yet.
 */
package com.velmeren.Syncronization.Specific.Thanx;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads boarding schedules once their booking has a server id.
 */
public class BookingSchedulePutTask extends StandardPutTask {

    public BookingSchedulePutTask() {
        super("bookings/boarding/schedules", DBBookingSchedule.class);
    }

    @Override
    protected void prepareEntities() {
        OrderChildPutTask.linkParentIds(DBBookingSchedule.class, "bookingId", "bookingMId", DBBooking.class);
        super.prepareEntities();
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        // A schedule with no bookingMId is sent at once; one tied to a booking waits until
        // bookingId is filled.
        return super.getEntitiesToInsertQuery().and("(bookingMId IS NULL OR bookingId IS NOT NULL)");
    }
}
