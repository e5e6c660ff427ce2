/*
 * Puts the customer, phone, order mobile id, points and reward ids into the request at
 * construction. It reads the transaction id from the answer's data in the background step and
 * reports it to the listener on finish. On error, the listener gets the message and no response.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Records a sale with the SumUp-style loyalty program: the points earned and the rewards used
 * (POST sumup/transactions {customerId, cellphone, orderMobileId, points, rewardIds}, answered
 * with data {id}); the listener gets the transaction's id.
 */
public class AddSumupTransactionTask extends AuthenticatedJsonTask {

    public static class Response {
        public String id;
    }

    private final TaskWithResultCompletionListener<Response> mListener;
    private Response mResponse;

    public AddSumupTransactionTask(Integer customerId, String cellphone, Long orderMobileId, Integer points, List<String> rewardIds,
                                   TaskWithResultCompletionListener<Response> listener) {
        super(Method.POST, "sumup/transactions", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", customerId);
        getParams().put("cellphone", cellphone);
        getParams().put("orderMobileId", orderMobileId);
        getParams().put("points", points);
        // A null reward list is sent as an empty list, so the request always carries an array. The
        // copy keeps later changes to the caller's list out of the request.
        getParams().put("rewardIds", rewardIds != null ? new ArrayList<>(rewardIds) : new ArrayList<String>());
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        Response response = new Response();
        // A missing data object or id leaves id null, yet the listener still reports success with
        // a Response.
        response.id = data != null ? data.optString("id", null) : null;
        mResponse = response;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mResponse);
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
