/*
 * Parses the server's list of days, each with its time slots, into DeliveryDate objects during the
 * background step, keeps them in mDates, and hands them to the callback once the base task reports
 * finish. Errors go both to the base listeners and to the callback. The toString methods give the
 * text each option shows: the day in the locale's medium date style, and the slot by its pickup
 * time.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The delivery or pickup days and time slots the location offers for an order (POST
 * pos/delivery/dates with the order, answered with data [{date, times:[{processingStartTime,
 * processingEndTime, pickupTime}]}], dates as "yyyy-MM-dd HH:mm:ss"); the callback gets them.
 */
public class GetAvailableDeliveryDatesTask extends AuthenticatedJsonTask {

    /** An option of the time list: its pickup (or delivery) time. */
    public static class DeliveryTime {
        public Date processingStartTime;
        public Date processingEndTime;
        public Date pickupTime;

        @Override
        public String toString() {
            return DateUtil.formatTime(pickupTime);
        }
    }

    /** An option of the date list: its day. */
    public static class DeliveryDate {
        public Date date;
        public List<DeliveryTime> times = new ArrayList<>();

        @Override
        public String toString() {
            // A day without a parsed date shows as empty text.
            return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
    }

    private final Callback<List<DeliveryDate>> mCallback;
    private List<DeliveryDate> mDates;

    public GetAvailableDeliveryDatesTask(Map<String, Object> order, Callback<List<DeliveryDate>> callback) {
        super(Method.POST, "pos/delivery/dates", order);
        mCallback = callback;
    }

    /**
     * An absent field gives null, and a JSON null value arrives from optString as the text "null",
     * so both become null and never reach the parser. Text the receive formatter can't parse
     * throws ParseException out of the background step.
     */
    private static Date date(JSONObject json, String key) throws java.text.ParseException {
        String text = json.optString(key, null);
        return text != null && !text.equals("null") ? SyncableEntity.getReceiveDateFormatter().parse(text) : null;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws java.text.ParseException {
        List<DeliveryDate> dates = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // A missing data array yields an empty list rather than an error. Day entries that aren't
        // objects are skipped.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject day = data.optJSONObject(i);
            if (day == null) {
                continue;
            }
            DeliveryDate deliveryDate = new DeliveryDate();
            deliveryDate.date = date(day, "date");
            JSONArray times = day.optJSONArray("times");
            for (int j = 0; times != null && j < times.length(); j++) {
                JSONObject slot = times.optJSONObject(j);
                DeliveryTime time = new DeliveryTime();
                time.processingStartTime = date(slot, "processingStartTime");
                time.processingEndTime = date(slot, "processingEndTime");
                time.pickupTime = date(slot, "pickupTime");
                deliveryDate.times.add(time);
            }
            dates.add(deliveryDate);
        }
        // Assigned only after every day and slot has parsed, so the callback never gets a partly
        // built list.
        mDates = dates;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        // Runs after super, so the base task's listeners hear the finish first.
        if (mCallback != null) {
            mCallback.onSuccess(mDates);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
