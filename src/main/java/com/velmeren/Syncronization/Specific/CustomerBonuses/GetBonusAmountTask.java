/*
 * Requests a customer's bonus balances for a bit mask of bonus types and keeps only the amounts
 * that were both requested and present in the reply. The constructor puts the customer id and the
 * mask into the params. The background step builds a Response from the data object through
 * amount(), and finish hands it to the listener. An error reports failure with the exception's
 * message, and stop clears the listener so later results are dropped.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads a customer's reward points, store credit and deposit from the server (GET
 * v1/customer/bonuses?customerId&types, types a sum of DBCustomer.BonusType ids, answered with
 * data {rewards, storeCredit, deposit}); the listener gets the amounts asked for.
 */
public class GetBonusAmountTask extends AuthenticatedJsonTask implements ICustomerWebTask {

    public static class Response {
        public Double rewards;
        public Double storeCredit;
        public Double deposit;
    }

    private final Integer mCustomerId;
    /**
     * The mask of BonusType ids; amount() tests each type against it with a bitwise AND.
     */
    private final int mTypes;
    private TaskWithResultCompletionListener<Response> mListener;
    private Response mResponse;

    public GetBonusAmountTask(Integer customerId, DBCustomer.BonusType type, TaskWithResultCompletionListener<Response> listener) {
        // Single-type form, where that type's id alone becomes the mask.
        this(customerId, type.getId(), listener);
    }

    public GetBonusAmountTask(Integer customerId, int types, TaskWithResultCompletionListener<Response> listener) {
        super(Method.GET, "v1/customer/bonuses", new HashMap<String, Object>());
        mCustomerId = customerId;
        mTypes = types;
        mListener = listener;
        getParams().put("customerId", customerId);
        getParams().put("types", types);
    }

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    /** The sum of the BonusType ids asked for. */
    public int getType() {
        return mTypes;
    }

    private Double amount(JSONObject data, DBCustomer.BonusType type, String key) {
        // With a mask of the Loyalty and Deposit ids, rewards and deposit are read while
        // storeCredit stays null even if the reply holds it. A requested key missing from data
        // also gives null, and a present non-numeric value reads as NaN.
        return (mTypes & type.getId()) != 0 && data.has(key) ? data.optDouble(key) : null;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // Built even when data is missing, so finish then reports success with every amount null.
        Response response = new Response();
        if (data != null) {
            response.rewards = amount(data, DBCustomer.BonusType.Loyalty, "rewards");
            response.storeCredit = amount(data, DBCustomer.BonusType.StoreCredit, "storeCredit");
            response.deposit = amount(data, DBCustomer.BonusType.Deposit, "deposit");
        }
        mResponse = response;
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        // mResponse is null only if the background step never ran, and then the listener hears
        // nothing.
        if (mListener != null && mResponse != null) {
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
