/*
 * Fetches the schedule rows of the listed booking ids from bookings/boarding/schedules into
 * DBBookingSchedule, with the request left to SpecialBookingsDataGetTask.
 */
package com.velmeren.Syncronization.Specific.Boarding;

import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.Syncronization.Specific.SpecialBookingsDataGetTask;

import java.util.List;

/**
 * Downloads the boarding schedules of the given bookings.
 */
public class BookingSchedulesSpecialGetTask extends SpecialBookingsDataGetTask {

    public BookingSchedulesSpecialGetTask(List<Integer> bookingIds) {
        super("bookings/boarding/schedules", bookingIds, DBBookingSchedule.class);
    }
}
