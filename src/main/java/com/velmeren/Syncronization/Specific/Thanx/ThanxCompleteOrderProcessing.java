package com.velmeren.Syncronization.Specific.Thanx;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PostPaymentsProcessing;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * After the payment, reports the order to Thanx (POST thanx/order/complete with the order, its
 * total, the Thanx member and the reward used), so the member earns on a sale and gives back on a
 * refund. A failure is shown; the order is paid, so the chain goes on.
 */
public class ThanxCompleteOrderProcessing extends PostPaymentsProcessing {

    public ThanxCompleteOrderProcessing(DBOrder order) {
        setOrder(order);
    }

    @Override
    public void execute() {
        DBOrder order = getOrder();
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        AuthenticatedJsonTask task = new AuthenticatedJsonTask(1, "thanx/order/complete", new HashMap<String, Object>()) {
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
        task.getParams().put("orderId", order.id);
        task.getParams().put("orderMobileId", order.mobileId);
        task.getParams().put("customerId", order.customerId);
        task.getParams().put("amount", order.getTotal());
        task.getParams().put("isRefund", order.isRefund());
        task.getParams().put("thanxUserId", customerInfo != null ? customerInfo.thanxUserId : null);
        task.getParams().put("thanxRewardId", customerInfo != null ? customerInfo.thanxRewardId : null);
        task.execute();
    }
}
