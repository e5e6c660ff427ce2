/*
 * Looks up a Thanx loyalty member with an authenticated POST of the lookup keys and reports the
 * member data to an optional listener. The background step maps data onto
 * ThanxManager.UserResponse with Gson. The finish callback treats a missing response as "No member
 * found.", and the error callback passes on the exception's message. Calling stop detaches the
 * listener, so neither callback reports afterwards.
 */
package com.velmeren.Syncronization.Specific.Thanx;

import com.google.gson.Gson;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Looks a Thanx member up (POST thanx/user with the request's keys, answered with the member,
 * account, tier, loyalty status and picked reward); the listener gets the member.
 */
public class ThanxUserTask extends AuthenticatedJsonTask {

    private TaskWithResultCompletionListener<ThanxManager.UserResponse> mListener;
    private ThanxManager.UserResponse mResponse;

    public ThanxUserTask(ThanxManager.UserRequest request, TaskWithResultCompletionListener<ThanxManager.UserResponse> listener) {
        super(Method.POST, "thanx/user", new HashMap<String, Object>());
        mListener = listener;
        // All four keys are put into the params, whether null or not.
        getParams().put("userQrCode", request.userQrCode);
        getParams().put("customerId", request.customerId);
        getParams().put("cellphone", request.cellphone);
        getParams().put("email", request.email);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        mResponse = data != null ? new Gson().fromJson(data.toString(), ThanxManager.UserResponse.class) : null;
    }

    @Override
    public void stop() {
        // The listener is cleared before the task stops, so a callback arriving after stop finds
        // it null and reports nothing.
        mListener = null;
        super.stop();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, mResponse != null, mResponse != null ? null : "No member found.", mResponse);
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
