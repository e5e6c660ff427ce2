/*
 * Builds its query from the customer's id, the limit and the booking type, adding the service type
 * only when one is given. The answer is parsed in the background into mStatistics, and the
 * listener hears once: on finish with the counts, or on error with the message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Counts a customer's last appointments of a type (GET bookings/statistics?customerId&limit&type
 * [&serviceType], answered with data {total, cancelled, noShow}); the listener gets the counts.
 */
public class AppointmentStatisticsGetTask extends AuthenticatedJsonTask {

    /**
     * Read-only counts; the constructor is package-private, so outside code gets them only from
     * this task.
     */
    public static class Statistics {
        private final int mTotal;
        private final int mCancelled;
        private final int mNoShow;

        Statistics(int total, int cancelled, int noShow) {
            mTotal = total;
            mCancelled = cancelled;
            mNoShow = noShow;
        }

        public int getTotalAppointments() {
            return mTotal;
        }

        public int getCancelledAppointments() {
            return mCancelled;
        }

        public int getNoShowAppointments() {
            return mNoShow;
        }

        /**
         * True only when the total is 0, whatever the cancelled and no-show counts say.
         */
        public boolean isHistoryEmpty() {
            return mTotal == 0;
        }
    }

    private final TaskWithResultCompletionListener<Statistics> mListener;
    /**
     * Set in the background step and read on finish; it stays null when the answer holds no data
     * object.
     */
    private Statistics mStatistics;

    /** The counts over every service type. */
    public AppointmentStatisticsGetTask(DBCustomer customer, int limit, DBBooking.Type type,
                                        TaskWithResultCompletionListener<Statistics> listener) {
        // A null service type makes the other constructor leave serviceType out of the query.
        this(customer, limit, type, null, listener);
    }

    public AppointmentStatisticsGetTask(DBCustomer customer, int limit, DBBooking.Type type, DBProductService.ServiceType serviceType,
                                        TaskWithResultCompletionListener<Statistics> listener) {
        super(Method.GET, "bookings/statistics", new HashMap<String, Object>());
        mListener = listener;
        // The customer must not be null, since its id is read here.
        getParams().put("customerId", customer.id);
        getParams().put("limit", limit);
        getParams().put("type", type.name());
        if (serviceType != null) {
            getParams().put("serviceType", serviceType.name());
        }
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // Missing counts read as 0 through optInt; for example data {"total":5} gives 5 total, 0
        // cancelled, 0 no-show.
        mStatistics = data != null ? new Statistics(data.optInt("total"), data.optInt("cancelled"), data.optInt("noShow")) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Success means a data object came back; without one the listener gets false, no
            // message and a null result.
            mListener.onCompleted(this, mStatistics != null, null, mStatistics);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            // Errors pass the exception's message and a null result; with no listener nothing is
            // reported.
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
    }
}
