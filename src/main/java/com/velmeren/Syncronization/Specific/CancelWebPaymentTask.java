/*
 * Asks the server at "pos/payment/cancel" to cancel or refund a web payment and reports the
 * outcome to one listener. The constructor builds the POST parameters from the order, the amount
 * and any extra parameters. On success, the response's data node is read into a
 * CancelWebPaymentResponse. Both the success and the error path go through
 * notifyCompletionListeners, which also passes back the payment record given at construction.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelWebPaymentTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/" + "cancel";
    
    private CancelWebPaymentCompletionListener mListener;
    
    private WebPaymentTask.WebPaymentType mType;
    private DBPayment mPayment;
    
    public CancelWebPaymentTask(WebPaymentTask.WebPaymentType type, DBPayment paymentRecord, DBOrder order, double paymentAmount, boolean isRefund, Map<String, Object> extraParams, CancelWebPaymentCompletionListener listener) {
        super(Method.POST, mResourceUrl, prepareParams(type, order, paymentAmount, isRefund, extraParams));
        
        mListener = listener;
        mType = type;
        mPayment = paymentRecord;
    }
    
    /**
     * This must be static because it runs inside the super constructor call, before any field is
     * set. The amount is sent as an absolute value, so -25.5 becomes 25.5, and isRefund is sent as
     * its own field.
     */
    private static Map<String, Object> prepareParams(WebPaymentTask.WebPaymentType type, DBOrder order, double paymentAmount, boolean isRefund, Map<String, Object> extraParams) {
        Map<String, Object> params = new HashMap<>();

        params.put("type", type.getValue());
        params.put("customerId", order.customerId);
        params.put("amount", Math.abs(paymentAmount));
        params.put("isRefund", isRefund);
        params.put("order", order.toMapRepresentation());
        params.put("params", extraParams);

        return params;
    }
    
    @Override
    protected void onError(Exception error) {
        super.onError(error);
        // The listener gets succeeded false, the exception's message (which may be null) and no
        // response.
        notifyCompletionListeners(false, error.getMessage(), null);
    }
    
    @Override
    protected void onReceivedValidJson(JSONObject json) {
        CancelWebPaymentResponse response = new CancelWebPaymentResponse();

        // A missing data node still counts as success, with only the type set. If data exists but
        // lacks the fields, optDouble yields NaN and optString yields an empty string.
        JSONObject data = json.optJSONObject(WebPaymentTask.NODE_DATA);
        response.type = mType;
        if (data != null) {
            response.amount = data.optDouble(WebPaymentTask.NODE_AMOUNT);
            response.transactionData = data.optString(WebPaymentTask.NODE_TRANSACTION_DATA);
        }

        notifyCompletionListeners(true, null, response);
    }
    
    private void notifyCompletionListeners(boolean succeeded, String errorMessage, CancelWebPaymentResponse response) {
        // The server response is logged on both the success and the error path, before the
        // listener runs.
        logServerResponse();
        
        if (this.mListener != null) {
            this.mListener.onCancelWebPaymentCompleted(succeeded, errorMessage, mPayment, response);
        }
    }

    public interface CancelWebPaymentCompletionListener {
        void onCancelWebPaymentCompleted(boolean succeeded,
                                         String message,
                                         DBPayment initialPayment,
                                         CancelWebPaymentResponse response);
    }

    /**
     * This is an inner class, so each instance is tied to the task that creates it.
     */
    public class CancelWebPaymentResponse {
        public WebPaymentTask.WebPaymentType type;
        public double amount;
        public String transactionData;
    }

    @Override
    public String toString() {
        return String.format("Cancel payment task [%s] %s", mType.name(), super.toString());
    }
}
