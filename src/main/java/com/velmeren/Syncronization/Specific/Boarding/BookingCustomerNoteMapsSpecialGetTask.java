/*
 * Fetches the customer note map rows of the listed booking ids from bookings/customerNoteMaps into
 * DBBookingCustomerNoteMap, with all request work left to SpecialBookingsDataGetTask.
 */
package com.velmeren.Syncronization.Specific.Boarding;

import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.Syncronization.Specific.SpecialBookingsDataGetTask;

import java.util.List;

/**
 * Downloads the customer note maps of the given bookings.
 */
public class BookingCustomerNoteMapsSpecialGetTask extends SpecialBookingsDataGetTask {

    public BookingCustomerNoteMapsSpecialGetTask(List<Integer> bookingIds) {
        super("bookings/customerNoteMaps", bookingIds, DBBookingCustomerNoteMap.class);
    }
}
