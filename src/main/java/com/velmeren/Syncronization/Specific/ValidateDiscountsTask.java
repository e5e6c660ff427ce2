/*
 * Asks the server to validate the discounts in a cart for one customer. The constructor turns each
 * discount and its cart usage count into one map, and the request body is that list as a JSON
 * array. Any valid reply counts as success, and an error passes on the exception's message. stop
 * drops the listener, so neither outcome is reported after it.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidateDiscountsTask extends AuthenticatedJsonTask {
    public interface ValidateDiscountsCompletionListener {
        void onValidateDiscountCompleted(boolean isSuccess, String errorMessage);
    }

    private static final String mResourceUrl = "pos/discounts/validate";

    private final List<Map<String, Object>> params;

    private ValidateDiscountsCompletionListener mListener;

    public ValidateDiscountsTask(HashMap<DBDiscount, Integer> discounts, DBCustomer customer, ValidateDiscountsCompletionListener listener) {
        super(1, mResourceUrl, null);
        // The base task gets no params; this list is sent through getRequestBody instead.
        this.params = prepareParams(discounts, customer);
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return new JSONArray(params).toString();
    }

    @Override
    public String getParamsJsonString() {
        // Falls back to the list's toString when pretty printing fails, after reporting the
        // failure through notifyListenerOfError.
        String json = params.toString();
        try {
            json = new JSONArray(params).toString(4);
        } catch (Exception e) {
            notifyListenerOfError(e);
        }
        return json;
    }

    private static List<Map<String, Object>> prepareParams(HashMap<DBDiscount, Integer> discounts, DBCustomer customer) {
        List<Map<String, Object>> params = new ArrayList<>();
        // Entries follow HashMap order, so the array order is not fixed; an empty map yields an
        // empty array.
        for (Map.Entry<DBDiscount, Integer> item : discounts.entrySet()) {
            Map<String, Object> param = new HashMap<>();
            DBDiscount discount = item.getKey();
            Integer discountUserQuantity = item.getValue();

            param.put("discountId", discount.id);
            param.put("discountCode", discount.couponCode);
            param.put("discountSource", discount.discountSourceId);
            param.put("discountLimitationType", discount.discountLimitationType);
            param.put("limitationTimes", discount.discountLimitation);
            param.put("customerId", customer.id);
            param.put("cartUsageTimes", discountUserQuantity);

            params.add(param);
        }
        return params;
    }

    @Override
    protected void onError(Exception exception) {
        // The base onError is not called here; only this task's listener is told.
        notifyCompletionListeners(false, exception.getMessage());
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean isSucceeded, String errorMessage) {
        if (mListener != null) {
            mListener.onValidateDiscountCompleted(isSucceeded, errorMessage);
        }
    }
}
