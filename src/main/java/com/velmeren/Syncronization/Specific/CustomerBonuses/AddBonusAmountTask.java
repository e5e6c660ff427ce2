/*
 * Posts a customer's bonus amount and bonus type to the bonus balance resource and passes the
 * parsed result or the error to one caller-supplied callback. The constructor builds the request
 * parameters before the base task is set up. The overridden hooks onReceivedValidJson and onError
 * both end in notifyCompletionListeners, which chooses the callback's success or error path.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddBonusAmountTask extends AuthenticatedJsonTask {

    public static String NODE_CURRENT_AMOUNT = "currentAmount";
    public static String NODE_AMOUNT = "amount";
    public static String NODE_LOG_ID = "logId";
    public static String NODE_TRANSACTION_DATA = "transactionData";

    private static final String mResourceUrl = "v1/pos/bonus/balance";

    public static final String PARAM_CUSTOMER_ID = "customerId";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_AMOUNT = "amount";

    public static class Response {
        public double currentAmount;
        public double amount;
        public Integer logId;
    }

    private final Callback<Response> mCallback;

    public AddBonusAmountTask(Integer customerId, DBCustomer.BonusType type, Double amount, Callback<Response> callback) {
        // 1 = POST
        super(1, mResourceUrl, prepareParams(customerId, type, amount));
        mCallback = callback;
    }

    /**
     * Static so it can run inside the super(...) call, before any instance field exists; type must
     * be non-null, because type.getId() is dereferenced.
     */
    private static Map<String, Object> prepareParams(Integer customerId, DBCustomer.BonusType type, Double amount) {
        Map<String, Object> requestParams = new HashMap<>();

        requestParams.put(PARAM_CUSTOMER_ID, customerId);
        requestParams.put(PARAM_TYPE, type.getId());
        requestParams.put(PARAM_AMOUNT, amount);

        return requestParams;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        // Reports failure to the callback with no response, after the base class has handled the
        // error.
        notifyCompletionListeners(false, error, null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        Response response = new Response();
        // A missing data object still reports success, with both amounts 0.0 and logId null; a key
        // missing inside data makes optDouble return NaN.
        JSONObject data = json.optJSONObject("data");

        if (data != null) {
            response.currentAmount = data.optDouble(NODE_CURRENT_AMOUNT);
            response.amount = data.optDouble(NODE_AMOUNT);

            JSONObject transactionData = data.optJSONObject(NODE_TRANSACTION_DATA);

            if (transactionData != null) {
                // If transactionData lacks logId, optInt gives 0, not the null left when
                // transactionData itself is absent.
                response.logId = transactionData.optInt(NODE_LOG_ID);
            }
        }

        notifyCompletionListeners(true, null, response);
    }

    @Override
    public void setResponse(JSONObject response) {
        super.setResponse(response);

        logServerResponse();
    }

    private void notifyCompletionListeners(boolean success, Exception error, Response response) {
        // With no callback, the result is silently dropped.
        if (mCallback != null) {
            if (success) {
                mCallback.onSuccess(response);
            } else {
                mCallback.onError(error);
            }
        }
    }
}
