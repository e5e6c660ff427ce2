package com.velmeren.Syncronization.Specific.Punchh;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PostPaymentsProcessing;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * After the payment, reports the order to Punchh (POST punchh/order/complete with the order, its
 * customer, total and lines), so the member earns on a sale and gives back on a refund. A failure
 * is shown; the order is paid, so the chain goes on.
 */
public class PunchhComleteOrderProcessing extends PostPaymentsProcessing {

    public PunchhComleteOrderProcessing(DBOrder order) {
        setOrder(order);
    }

    @Override
    public void execute() {
        DBOrder order = getOrder();
        AuthenticatedJsonTask task = new AuthenticatedJsonTask(1, "punchh/order/complete", new HashMap<String, Object>()) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                onSuccess();
            }

            @Override
            protected void onError(Exception e) {
                ICAlertDialog.toastError(e.getMessage());
                onSuccess();
            }
        };
        List<Map<String, Object>> items = new ArrayList<>();
        for (DBOrderItem item : order.getItems()) {
            Map<String, Object> row = new HashMap<>();
            row.put("item_id", item.mobileId);
            row.put("sku", item.sku);
            row.put("quantity", item.quantity);
            row.put("price", item.getPrice());
            items.add(row);
        }
        task.getParams().put("orderId", order.id);
        task.getParams().put("orderMobileId", order.mobileId);
        task.getParams().put("customerId", order.customerId);
        task.getParams().put("amount", order.getTotal());
        task.getParams().put("isRefund", order.isRefund());
        task.getParams().put("items", items);
        task.execute();
    }
}
