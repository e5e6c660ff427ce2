/*
 * Asks the server to cancel the offers on one order, sending the order's id, mobile id and
 * customer id as parameters, and reports the outcome to a single listener. A valid JSON reply
 * counts as success with no message; any error counts as failure carrying the exception's message.
 * Calling stop clears the listener before the base task stops, so a reply that arrives later
 * reaches nobody.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Cancels the Astro offers applied to an order online (POST "astro/offers/cancel" with the order's
 * ids and the customer), so the offers can be applied again.
 */
public class CancelAstroOffersTask extends AuthenticatedJsonTask {

    private TaskCompletionListener mListener;

    private static final String mResourceUrl = "astro/offers/cancel";

    public CancelAstroOffersTask(DBOrder order, TaskCompletionListener listener) {
        super(1, mResourceUrl, new HashMap<>());

        getParams().put("orderId", order.id);
        getParams().put("orderMobileId", order.mobileId);
        getParams().put("customerId", order.customerId);
        mListener = listener;
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception exception) {
        // getMessage() can be null, and the listener then gets a failure with no message.
        notifyCompletionListener(false, exception.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListener(true, null);
    }

    private void notifyCompletionListener(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage);
        }
    }
}
