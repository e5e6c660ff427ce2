package com.velmeren.UI.Modules.Booking.New;

import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.LastAppointmentTimeAndPriceGetTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

/**
 * Keeps the fragment, the services and the four flags captured when the last-appointment request
 * started. On completion it passes them, with the task result, to AppointmentFragment.
 */
public final class AppointmentFragmentLastAppointmentListener implements TaskWithResultCompletionListener {
    public final AppointmentFragment fragment;
    public final DBProductService productService;
    public final DBEmployeeService employeeService;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final boolean thirdFlag;
    public final boolean fourthFlag;

    public AppointmentFragmentLastAppointmentListener(AppointmentFragment appointmentFragment, DBProductService dBProductService, DBEmployeeService dBEmployeeService, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag) {
        this.fragment = appointmentFragment;
        this.productService = dBProductService;
        this.employeeService = dBEmployeeService;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.fourthFlag = fourthFlag;
    }

    @Override // com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener
    public final void onCompleted(ICJsonTask iCJsonTask, boolean success, String message, Object result) {
        // A non-null result of any other type than LastAppointmentTimeAndPriceResponse throws
        // ClassCastException here. A null result passes through.
        AppointmentFragment.$r8$lambda$__xDJVWs6Lwo3c98WB0ICjOsLRg(this.fragment, this.productService, this.employeeService, this.firstFlag, this.secondFlag, this.thirdFlag, this.fourthFlag, iCJsonTask, success, message, (LastAppointmentTimeAndPriceGetTask.LastAppointmentTimeAndPriceResponse) result);
    }
}
