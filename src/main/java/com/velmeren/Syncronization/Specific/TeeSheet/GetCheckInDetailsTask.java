/*
 * Loads one tee time check-in by id with an authenticated POST and reports it to an optional
 * listener. The background step maps the reply's data object onto TeeSheetCheckIn with Gson and
 * keeps it in mCheckIn. The finish callback turns a missing check-in into a failure with a fixed
 * message, and the error callback passes on the exception's message.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.Gson;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads a tee time check-in from the tee sheet (POST teesheet/checkin/details {"checkinId"},
 * answered with {courseName, startingTee, teeTime, customers:[...]}); the listener gets it.
 */
public class GetCheckInDetailsTask extends AuthenticatedJsonTask {

    public static class CheckInDetailsRequest {
        public Integer checkinId;
    }

    public interface GetCheckInDetailsCompletionListener {
        void onGetCheckInDetailsCompleted(boolean success, String error, TeeSheetCheckIn teeSheetCheckIn);
    }

    private final GetCheckInDetailsCompletionListener mListener;
    private TeeSheetCheckIn mCheckIn;

    public GetCheckInDetailsTask(CheckInDetailsRequest request, GetCheckInDetailsCompletionListener listener) {
        super(Method.POST, "teesheet/checkin/details", new HashMap<String, Object>());
        mListener = listener;
        // The request must be non-null; a null checkinId is put into the params as a null value.
        getParams().put("checkinId", request.checkinId);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // A plain Gson instance, not built with excludeFieldsWithoutExposeAnnotation, fills fields
        // by name and ignores the @Expose marks.
        mCheckIn = data != null ? new Gson().fromJson(data.toString(), TeeSheetCheckIn.class) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Success depends only on whether data was parsed, so a finished request without a
            // data object reaches the listener as a failure.
            mListener.onGetCheckInDetailsCompleted(mCheckIn != null, mCheckIn != null ? null : "The check-in was not found.", mCheckIn);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onGetCheckInDetailsCompleted(false, e.getMessage(), null);
        }
    }
}
