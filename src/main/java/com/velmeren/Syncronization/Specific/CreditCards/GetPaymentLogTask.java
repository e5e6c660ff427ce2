/*
 * Fetches one payment log by its transaction log id. The background step maps the reply's data
 * object field by field into ResponseData. On finish the listener gets success only if that object
 * was built; a reply without data is reported as a failure with a not-found message. An error
 * reports failure with the exception's message.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads the log of a card payment taken by the web form (GET pos/payment/log?transactionLogId,
 * answered with data {id, amount, paymentMethodId, providerId, transactionData}); the listener
 * gets it.
 */
public class GetPaymentLogTask extends AuthenticatedJsonTask {

    public static class ResponseData {
        public String id;
        public double amount;
        public Integer paymentMethodId;
        public Integer providerId;
        public String transactionData;
    }

    private final TaskWithResultCompletionListener<ResponseData> mListener;
    private ResponseData mResponse;

    public GetPaymentLogTask(String transactionLogId, TaskWithResultCompletionListener<ResponseData> listener) {
        super(Method.GET, "pos/payment/log", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("transactionLogId", transactionLogId);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            // Leaves mResponse null, which notifyListenerOfFinish turns into the not-found
            // failure.
            return;
        }
        ResponseData response = new ResponseData();
        response.id = data.optString("id", null);
        // A missing or non-numeric amount becomes 0.
        response.amount = data.optDouble("amount", 0);
        // has() keeps an absent id null, while an id that is present but not a number, JSON null
        // included, reads as 0 through optInt.
        response.paymentMethodId = data.has("paymentMethodId") ? data.optInt("paymentMethodId") : null;
        response.providerId = data.has("providerId") ? data.optInt("providerId") : null;
        response.transactionData = data.optString("transactionData", null);
        mResponse = response;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Success, message and result all follow from whether the background step built a
            // response.
            mListener.onCompleted(this, mResponse != null, mResponse != null ? null : "The payment log was not found.", mResponse);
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
