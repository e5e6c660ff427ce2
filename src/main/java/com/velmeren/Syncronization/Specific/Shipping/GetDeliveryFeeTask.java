package com.velmeren.Syncronization.Specific.Shipping;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * The delivery fee of an order (POST pos/delivery/fee with the order, answered with data
 * {amount, name, sku}, or null data for no fee); the callback gets it.
 */
public class GetDeliveryFeeTask extends AuthenticatedJsonTask {

    private final Callback<DBOrder.DeliveryFeeInfo> mCallback;
    private DBOrder.DeliveryFeeInfo mFee;

    public GetDeliveryFeeTask(Map<String, Object> order, Callback<DBOrder.DeliveryFeeInfo> callback) {
        super(Method.POST, "pos/delivery/fee", order);
        mCallback = callback;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        mFee = data != null ? new Gson().fromJson(data.toString(), DBOrder.DeliveryFeeInfo.class) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(mFee);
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
