/*
 * Specializes the customer appointments tab for boarding through three hooks. It supplies a
 * CustomerBoardingFragment as the embedded list, reports the BOARDING module type, and accepts
 * only booking type ids equal to DBBooking.Type.Boarding's id.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;
import com.velmeren.UI.Modules.Customers.Boarding.CustomerBoardingFragment;

/**
 * The customer's boardings tab: the appointments tab over boarding bookings, whose actions open
 * the Boarding module.
 */
public class CustomerBoardingSubFragment extends CustomerAppointmentsSubFragment {
    /**
     * Created once with the tab and returned on every call of the hook.
     */
    private final CustomerBoardingFragment mBoardingFragment = new CustomerBoardingFragment();

    @Override
    protected CustomerAppointmentsFragment getAppointmentsFragment() {
        return mBoardingFragment;
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.BOARDING;
    }

    @Override
    protected boolean isSupportedBookingType(int bookingTypeId) {
        return bookingTypeId == DBBooking.Type.Boarding.getId();
    }
}
