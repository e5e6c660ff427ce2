/*
 * Sends one membership operation as an authenticated POST and reports the outcome to a
 * TaskCompletionListener. The body comes from the operation when it supplies one, and falls back
 * to the parent's default otherwise.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends a membership operation: POST to its resource path, with its body when it has one. The
 * listener hears success or the server's message.
 */
public class MembershipOperationTask extends AuthenticatedJsonTask {
    private final MembershipOperation mOperation;
    private final TaskCompletionListener mListener;

    public MembershipOperationTask(MembershipOperation operation, TaskCompletionListener listener) {
        // The resource path is read once, here, so the operation must already hold its final input
        // before this task is constructed.
        super(Method.POST, operation.getResourcePath(), new HashMap<>());
        mOperation = operation;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        String body = mOperation.getRequestBody();
        return body != null ? body : super.getRequestBody();
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonObject) {
        if (mListener != null) {
            // The response content is ignored: reaching valid JSON is itself the success.
            mListener.onCompleted(this, true, null);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        if (mListener != null) {
            // The parent's error handling runs first, then the listener receives the exception's
            // message, which may be null.
            mListener.onCompleted(this, false, error.getMessage());
        }
    }
}
