package com.velmeren.UI.Modules.Booking.Print;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;

import java.util.Collections;

/**
 * Prints a boarding reservation: the appointment slip with the kennel and the check-out day.
 */
public class ReservationDetailsDialog extends AppointmentDetailsPopup {

    public static void printReservationDetails(FragmentManager fragmentManager, DBBooking booking) {
        printAppointments(fragmentManager, Collections.singletonList(booking), Type.Reservation);
    }
}
