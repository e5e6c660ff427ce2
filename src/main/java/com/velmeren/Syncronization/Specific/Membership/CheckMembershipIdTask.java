package com.velmeren.Syncronization.Specific.Membership;

import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

/**
 * Checks that a membership id is free to be given out (GET memberships/check?membershipId; an
 * error envelope when it is taken or invalid); the listener hears the outcome.
 */
public class CheckMembershipIdTask extends AuthenticatedJsonTask {

    private final TaskCompletionListener mListener;

    public CheckMembershipIdTask(String membershipId, TaskCompletionListener listener) {
        super(Method.GET, "memberships/check", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("membershipId", membershipId);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCompleted(this, false, e.getMessage());
        }
    }
}
