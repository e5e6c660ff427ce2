/*
 * Asks for one customer's moments and parses the response's data array into Moment objects with
 * the project's JsonParser. processJsonInBackgroundDbTransaction keeps the parsed list in
 * mMoments, and notifyListenerOfFinish passes that list to the listener. getMomentsToShow is a
 * static filter that works on any list, independent of a task instance.
 */
package com.velmeren.Syncronization.Specific;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a customer's memorable moments (GET memorable/moments?customerId, answered with
 * data:[moment]) for the customer display; the listener gets them.
 */
public class MemorableMomentsGetTask extends AuthenticatedJsonTask {

    public static class Moment implements Serializable {
        @Expose public String id;
        @Expose public Integer customerId;
        @Expose public String title;
        @Expose public String message;
        @Expose public String date;
        @Expose public boolean isShown;
    }

    private final TaskWithResultCompletionListener<List<Moment>> mListener;
    /**
     * Null until the response is parsed; the finish callback substitutes an empty list in that
     * case.
     */
    private List<Moment> mMoments;

    public MemorableMomentsGetTask(Integer customerId, TaskWithResultCompletionListener<List<Moment>> listener) {
        super(Method.GET, "memorable/moments", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", customerId);
    }

    /** The moments not shown yet, in the order the server sent them. */
    public static List<Moment> getMomentsToShow(List<Moment> moments) {
        List<Moment> result = new ArrayList<>();
        if (moments != null) {
            for (Moment moment : moments) {
                if (!moment.isShown) {
                    result.add(moment);
                }
            }
        }
        return result;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        // optJSONArray gives null for a missing or non-array data field, which leads to an empty
        // list instead of a parse failure.
        JSONArray data = json.optJSONArray("data");
        // The anonymous TypeToken subclass keeps the List<Moment> element type that erasure would
        // drop, so each entry becomes a Moment and not a generic map.
        mMoments = data != null ? JsonParser.<List<Moment>>fromJson(data.toString(), new TypeToken<List<Moment>>() {}.getType()) : new ArrayList<Moment>();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mMoments != null ? mMoments : new ArrayList<Moment>());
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
