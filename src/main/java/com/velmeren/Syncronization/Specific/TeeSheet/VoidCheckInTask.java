/*
 * Voids a tee time check-in by id with an authenticated POST. No reply body is read: reaching the
 * finish callback counts as success, and the error callback passes on the exception's message, in
 * both cases to an optional listener.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

/**
 * Voids a tee time check-in on the tee sheet (POST teesheet/checkin/void {"checkinId"}); the
 * listener hears the outcome.
 */
public class VoidCheckInTask extends AuthenticatedJsonTask {

    public static class VoidCheckInRequest {
        public Integer checkinId;
    }

    public interface VoidCheckInCompletionListener {
        void onVoidCheckInCompleted(boolean success, String error);
    }

    private final VoidCheckInCompletionListener mListener;

    public VoidCheckInTask(VoidCheckInRequest request, VoidCheckInCompletionListener listener) {
        super(Method.POST, "teesheet/checkin/void", new HashMap<String, Object>());
        mListener = listener;
        // The request must be non-null, and its checkinId is the only parameter sent.
        getParams().put("checkinId", request.checkinId);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Success carries no error text; nothing in the reply is looked at here.
            mListener.onVoidCheckInCompleted(true, null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onVoidCheckInCompleted(false, e.getMessage());
        }
    }
}
