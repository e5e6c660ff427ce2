/*
 * Builds one item row per order line from order.getItems() and sends the rows with the order's
 * customer id. Gson maps the response's data object into PunchhManager.ApplyDiscountResponse. The
 * finish callback reports success only when that object was parsed, so a reply without data
 * reaches the listener as a failure with no message and a null response.
 */
package com.velmeren.Syncronization.Specific.Punchh;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks Punchh which discounts the order's customer qualifies for on its items (POST
 * punchh/discounts {customerId, items:[{item_id, sku, quantity, price}]}, answered with data
 * {qualifiedList}); the listener gets them.
 */
public class PunchhApplyDiscountsTask extends AuthenticatedJsonTask {

    private final TaskWithResultCompletionListener<PunchhManager.ApplyDiscountResponse> mListener;
    private PunchhManager.ApplyDiscountResponse mResponse;

    public PunchhApplyDiscountsTask(DBOrder order, TaskWithResultCompletionListener<PunchhManager.ApplyDiscountResponse> listener) {
        super(Method.POST, "punchh/discounts", new HashMap<String, Object>());
        mListener = listener;
        List<Map<String, Object>> items = new ArrayList<>();
        // Each row carries the item's device-side mobile id as item_id, not a server id.
        for (DBOrderItem item : order.getItems()) {
            Map<String, Object> row = new HashMap<>();
            row.put("item_id", item.mobileId);
            row.put("sku", item.sku);
            row.put("quantity", item.quantity);
            // getPrice is called when the task is built, so the request carries the price as
            // computed at that moment.
            row.put("price", item.getPrice());
            items.add(row);
        }
        // Put even when the order has no customer.
        getParams().put("customerId", order.customerId);
        getParams().put("items", items);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // A missing or non-object data field leaves mResponse null, which the finish callback
        // reports as a failure.
        mResponse = data != null ? new Gson().fromJson(data.toString(), PunchhManager.ApplyDiscountResponse.class) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // Success here means a response was parsed, not just that the request completed; the
            // message is null either way.
            mListener.onCompleted(this, mResponse != null, null, mResponse);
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
