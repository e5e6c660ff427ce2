/*
 * Sends the new status id for one order request. When a response arrives,
 * processJsonInBackgroundDbTransaction writes the same status id to the local DBOrderRequest row,
 * so the local copy changes only after the server has answered. The listener then gets a success
 * flag, or the error message on failure.
 */
package com.velmeren.Syncronization.Specific.Orders.Request;

import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sets the status of an online order request on the server (POST pos/orderrequests/status
 * {"id", "status"}) and, once accepted there, on the local row; the listener hears the outcome.
 */
public class OrderRequestUpdateTask extends AuthenticatedJsonTask {

    private final DBOrderRequest.Status mStatus;
    private final Integer mOrderRequestId;
    private final TaskCompletionListener mListener;

    /**
     * status must be non-null because getId is called here; a null orderRequestId is still sent
     * but skips the local update.
     */
    public OrderRequestUpdateTask(DBOrderRequest.Status status, Integer orderRequestId, TaskCompletionListener listener) {
        super(Method.POST, "pos/orderrequests/status", new HashMap<String, Object>());
        mStatus = status;
        mOrderRequestId = orderRequestId;
        mListener = listener;
        getParams().put("id", orderRequestId);
        getParams().put("status", status.getId());
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        // A missing local row is not treated as an error; nothing is saved and the task still
        // finishes normally.
        DBOrderRequest request = mOrderRequestId != null ? SyncableEntity.findById(DBOrderRequest.class, mOrderRequestId) : null;
        if (request != null) {
            request.status = mStatus.getId();
            // Only the status field is changed on the loaded row before it is saved.
            request.saveWithoutRelations();
        }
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
