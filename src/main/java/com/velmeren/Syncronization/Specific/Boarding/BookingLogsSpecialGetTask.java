/*
 * Fetches the log rows of the listed booking ids from bookings/boarding/logs into DBBookingLog,
 * with the request itself left to SpecialBookingsDataGetTask.
 */
package com.velmeren.Syncronization.Specific.Boarding;

import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.Syncronization.Specific.SpecialBookingsDataGetTask;

import java.util.List;

/**
 * Downloads the boarding logs of the given bookings.
 */
public class BookingLogsSpecialGetTask extends SpecialBookingsDataGetTask {

    public BookingLogsSpecialGetTask(List<Integer> bookingIds) {
        super("bookings/boarding/logs", bookingIds, DBBookingLog.class);
    }
}
