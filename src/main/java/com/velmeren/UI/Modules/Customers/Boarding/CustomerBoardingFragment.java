/*
 * Reuses the customer appointments screen as is, narrowing it to boarding bookings by overriding
 * the appointment type it reports.
 */
package com.velmeren.UI.Modules.Customers.Boarding;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;

public class CustomerBoardingFragment extends CustomerAppointmentsFragment {
    @Override
    protected DBBooking.Type getAppointmentType() {
        return DBBooking.Type.Boarding;
    }
}
