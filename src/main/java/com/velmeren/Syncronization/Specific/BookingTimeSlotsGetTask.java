/*
 * Posts a slot query built from a BookingItemRequest and hands the listener the parsed list of
 * ReservationData. The constructor fills the params map. processJsonInBackgroundDbTransaction
 * turns the reply's data array into mSlots through Gson, and notifyListenerOfFinish then reports
 * success with that list. An error reports failure with the exception's message and a null list.
 */
package com.velmeren.Syncronization.Specific;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the free time slots of a day for a service (POST bookings/timeslots with the customer,
 * service, provider (0 = any), add-ons and date, answered with data:[{startDate, providerId,
 * durationInMinutes}]); the listener gets the slots.
 */
public class BookingTimeSlotsGetTask extends AuthenticatedJsonTask {

    /**
     * Holds the query fields as given; the constructor sends null addons as an empty list and a
     * null date as null.
     */
    public static class BookingItemRequest implements Serializable {
        public final Integer customerId;
        public final Integer serviceId;
        public final Integer providerId;
        public final List<Integer> addons;
        public final Date date;

        public BookingItemRequest(Integer customerId, Integer serviceId, Integer providerId, List<Integer> addons, Date date) {
            this.customerId = customerId;
            this.serviceId = serviceId;
            this.providerId = providerId;
            this.addons = addons;
            this.date = date;
        }
    }

    /** A free slot: when it starts, who is free then, for how long the service takes. */
    public static class ReservationData implements Serializable {
        @Expose public String startDate;
        @Expose public Integer providerId;
        @Expose public Integer durationInMinutes;

        /**
         * Parses with the same receive formatter that formats the query date; a null or
         * unparseable string gives null rather than an exception.
         */
        public Date getStartDate() {
            try {
                return startDate == null ? null : SyncableEntity.getReceiveDateFormatter().parse(startDate);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    private final TaskWithResultCompletionListener<List<ReservationData>> mListener;
    /**
     * Written in the background step and read when finish is reported; it stays null if that step
     * never ran.
     */
    private List<ReservationData> mSlots;

    public BookingTimeSlotsGetTask(BookingItemRequest request, TaskWithResultCompletionListener<List<ReservationData>> listener) {
        super(Method.POST, "bookings/timeslots", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", request.customerId);
        getParams().put("serviceId", request.serviceId);
        getParams().put("providerId", request.providerId);
        // Sends an empty list rather than null when there are no add-ons.
        getParams().put("addons", request.addons != null ? request.addons : new ArrayList<Integer>());
        getParams().put("date", request.date != null ? SyncableEntity.getReceiveDateFormatter().format(request.date) : null);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        // The anonymous TypeToken keeps the generic List<ReservationData> type for Gson, and a
        // reply without data gives an empty list.
        mSlots = data != null ? JsonParser.<List<ReservationData>>fromJson(data.toString(), new TypeToken<List<ReservationData>>() {}.getType()) : new ArrayList<ReservationData>();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Falls back to an empty list, so a success never carries a null list.
            mListener.onCompleted(this, true, null, mSlots != null ? mSlots : new ArrayList<ReservationData>());
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
    }
}
