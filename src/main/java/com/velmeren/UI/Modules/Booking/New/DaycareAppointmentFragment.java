package com.velmeren.UI.Modules.Booking.New;

import com.velmeren.DB.Models.DBProductService;

/**
 * The form of a daycare stay: a boarding form for daycare services whose check-out is on the
 * check-in day.
 */
public class DaycareAppointmentFragment extends BoardingAppointmentFragment {

    @Override
    protected DBProductService.ServiceType getServiceType() {
        return DBProductService.ServiceType.Daycare;
    }

    @Override
    protected boolean isSameDayCheckOut() {
        return true;
    }
}
