/*
 * Reads the order's mobile id, shipping date, shipping option and shipping address into the
 * request once, at construction, so later changes to the order are not sent. In the background
 * step, Gson maps the server's data object onto ValidateDeliveryResult. That result is handed to
 * the callback on finish, and errors go to the callback as well.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Checks an order's delivery slot with the server (POST pos/delivery/validate {orderMobileId,
 * shippingDate, shippingOptionId, address}); the callback gets the confirmed time (null when the
 * slot is taken) and the delivery fee to charge.
 */
public class ValidateDeliveryTask extends AuthenticatedJsonTask {

    public static class ValidateDeliveryResult {
        public String time;
        public DBOrder.DeliveryFeeInfo fee;
    }

    private final Callback<ValidateDeliveryResult> mCallback;
    private ValidateDeliveryResult mResult;

    public ValidateDeliveryTask(DBOrder order, Callback<ValidateDeliveryResult> callback) {
        super(Method.POST, "pos/delivery/validate", new HashMap<String, Object>());
        mCallback = callback;
        getParams().put("orderMobileId", order.mobileId);
        // A null shipping date is sent as null; otherwise it is sent as text from the send
        // formatter.
        getParams().put("shippingDate", order.shippingDate != null ? SyncableEntity.getSendDateFormatter().format(order.shippingDate) : null);
        getParams().put("shippingOptionId", order.shippingOptionId);
        // Missing shipping info sends a null address rather than failing.
        getParams().put("address", order.getShippingInfo() != null ? order.getShippingInfo().address : null);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // Gson fills time and fee by matching field names. With no data object, the callback gets
        // null instead of a result.
        mResult = data != null ? new Gson().fromJson(data.toString(), ValidateDeliveryResult.class) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(mResult);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
