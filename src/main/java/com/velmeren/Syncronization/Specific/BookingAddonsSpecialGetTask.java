/*
 * Fetches the add-on rows of the listed booking ids from bookings/addons into DBBookingAddon
 * through SpecialBookingsDataGetTask.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBBookingAddon;

import java.util.List;

/**
 * Downloads the add-ons of the given bookings.
 */
public class BookingAddonsSpecialGetTask extends SpecialBookingsDataGetTask {

    public BookingAddonsSpecialGetTask(List<Integer> bookingIds) {
        super("bookings/addons", bookingIds, DBBookingAddon.class);
    }
}
