/*
 * Fetches the account's support phone number with an authenticated GET and hands it to an optional
 * result listener. The background step parses the reply into mPhoneNumber, which the finish
 * callback then delivers as a success; on an error, the listener gets the exception's message and
 * no number.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

/**
 * Asks the server for the support phone number of this account (GET common/support, answered
 * with data {"phoneNumber"}); the listener gets it.
 */
public class SupportInfoTask extends AuthenticatedJsonTask {

    private final TaskWithResultCompletionListener<String> mListener;
    private String mPhoneNumber;

    public SupportInfoTask(TaskWithResultCompletionListener<String> listener) {
        super(Method.GET, "common/support", null);
        mListener = listener;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // A reply without a data object, or without phoneNumber, leaves the number null, and the
        // finish callback still reports success with that null.
        mPhoneNumber = data != null ? data.optString("phoneNumber", null) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mPhoneNumber);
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
