/*
 * Fetches one duration and price for a result listener. The constructor puts employeeId, serviceId
 * and customerId into the GET params. processJsonInBackgroundDbTransaction reads data into a
 * LastAppointmentTimeAndPriceResponse kept in mResponse. The finish hook reports success with it,
 * and the error hook reports failure with the exception's message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The duration and price of a customer's last appointment for a service with a provider (GET
 * bookings/lastAppointment?employeeId&serviceId&customerId, answered with data
 * {durationInMinutes, price}, either possibly null); the listener gets them.
 */
public class LastAppointmentTimeAndPriceGetTask extends AuthenticatedJsonTask {

    public static class LastAppointmentTimeAndPriceResponse {
        public Integer durationInMinutes;
        public Double price;
    }

    private final TaskWithResultCompletionListener<LastAppointmentTimeAndPriceResponse> mListener;
    private LastAppointmentTimeAndPriceResponse mResponse;

    public LastAppointmentTimeAndPriceGetTask(Integer employeeId, Integer serviceId, Integer customerId,
                                              TaskWithResultCompletionListener<LastAppointmentTimeAndPriceResponse> listener) {
        super(Method.GET, "bookings/lastAppointment", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("employeeId", employeeId);
        getParams().put("serviceId", serviceId);
        getParams().put("customerId", customerId);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // Without data, mResponse stays null, and the finish hook still reports success with a
        // null response.
        if (data == null) {
            return;
        }
        LastAppointmentTimeAndPriceResponse response = new LastAppointmentTimeAndPriceResponse();
        // isNull is true for a missing key as well as a JSON null, so either leaves the field
        // null. A non-numeric value reads as 0 for the duration and as NaN for the price.
        response.durationInMinutes = data.isNull("durationInMinutes") ? null : data.optInt("durationInMinutes");
        response.price = data.isNull("price") ? null : data.optDouble("price");
        mResponse = response;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mResponse);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            // The message may be null when the exception carries none.
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
    }
}
