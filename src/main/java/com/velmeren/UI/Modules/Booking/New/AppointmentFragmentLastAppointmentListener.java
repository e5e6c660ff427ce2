/*
 * Serves as the completion callback of a last-appointment time and price request and forwards
 * everything to AppointmentFragment's static onLastAppointmentLoaded. It adds no logic of its own:
 * the constructor stores its seven arguments in public final fields, and onCompleted passes them,
 * followed by the task's own four values, to that handler in a fixed order.
 */
package com.velmeren.UI.Modules.Booking.New;

import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.LastAppointmentTimeAndPriceGetTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

/**
 * Keeps the fragment, the services and the four options captured when the last-appointment request
 * started. On completion it passes them, with the task result, to AppointmentFragment.
 */
public final class AppointmentFragmentLastAppointmentListener implements TaskWithResultCompletionListener {
    public final AppointmentFragment fragment;
    public final DBProductService productService;
    public final DBEmployeeService employeeService;
    /**
     * Being primitives, the four flags are copied at construction, so the handler sees the values
     * the request started with.
     */
    public final boolean timeFromPrevious;
    public final boolean onlyForLongerTimeFromPrevious;
    public final boolean priceFromPrevious;
    public final boolean onlyForHigherPriceFromPrevious;

    public AppointmentFragmentLastAppointmentListener(AppointmentFragment fragment, DBProductService productService, DBEmployeeService employeeService, boolean timeFromPrevious, boolean onlyForLongerTimeFromPrevious, boolean priceFromPrevious, boolean onlyForHigherPriceFromPrevious) {
        this.fragment = fragment;
        this.productService = productService;
        this.employeeService = employeeService;
        this.timeFromPrevious = timeFromPrevious;
        this.onlyForLongerTimeFromPrevious = onlyForLongerTimeFromPrevious;
        this.priceFromPrevious = priceFromPrevious;
        this.onlyForHigherPriceFromPrevious = onlyForHigherPriceFromPrevious;
    }

    @Override
    public final void onCompleted(ICJsonTask task, boolean success, String message, Object result) {
        // Only the result is cast: null or a LastAppointmentTimeAndPriceResponse passes, and any
        // other type throws ClassCastException before the handler runs. success and message are
        // forwarded unchanged, so deciding what a failure means is left to the handler.
        AppointmentFragment.onLastAppointmentLoaded(this.fragment, this.productService, this.employeeService, this.timeFromPrevious, this.onlyForLongerTimeFromPrevious, this.priceFromPrevious, this.onlyForHigherPriceFromPrevious, task, success, message, (LastAppointmentTimeAndPriceGetTask.LastAppointmentTimeAndPriceResponse) result);
    }
}
