/*
 * Voids an earlier card transaction on the server, optionally asking for a refund if the void
 * fails, and reports to one listener. The constructor builds the body from the temporary order id,
 * customer, provider, external transaction data and amount. A valid JSON reply is turned into a
 * CreditCardPaymentResponse typed Linked, which carries the provider id given at construction.
 * Errors give success false and a null response.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardVoidTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard/void";

    /**
     * Stored because the response takes the provider id from here, not from the server reply.
     */
    private final Integer mCreditCardProviderId;
    private final CreditCardVoidCompletionListener mListener;

    public CreditCardVoidTask(String temporaryOrderId, Integer customerId, Integer creditCardProviderId, 
                              String externalTransactionData, Double amount, boolean refundIfVoidFails, CreditCardVoidCompletionListener listener) {
        // The body is built in a static helper because it has to exist before the super
        // constructor call.
        super(1, mResourceUrl, prepareParams(temporaryOrderId, customerId, creditCardProviderId,
                externalTransactionData, amount, refundIfVoidFails));
        
        this.mCreditCardProviderId = creditCardProviderId;
        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(String temporaryOrderId, Integer customerId, Integer creditCardProviderId,
                                                     String externalTransactionData, Double amount, boolean refundIfVoidFails) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("temporaryOrderId", temporaryOrderId);
        requestParams.put("customerId", customerId);
        requestParams.put("creditCardProvider", creditCardProviderId);
        requestParams.put("externalTransactionData", externalTransactionData);
        // Sent as "refundIfFails", which asks the server to refund when the void cannot be done.
        requestParams.put("refundIfFails", refundIfVoidFails);
        // The amount is sent as given, with no sign change, unlike the payment task.
        requestParams.put("amount", amount);

        return requestParams;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        CreditCardPaymentTask.CreditCardPaymentResponse paymentResponse = new CreditCardPaymentTask.CreditCardPaymentResponse();

        JSONObject dataObject = response.optJSONObject("data");
        // Every successful void response is typed Linked, whatever kind of payment is being
        // voided.
        paymentResponse.type = CreditCardPaymentTask.CreditCardPaymentType.Linked;
        paymentResponse.creditCardProviderId = mCreditCardProviderId;

        // Without "data", amount and transaction data stay null, while the type and provider id
        // are still set.
        if (dataObject != null) {
            paymentResponse.amount = dataObject.optDouble("amount");
            paymentResponse.transactionData = dataObject.optString("externalTransactionData");
        }

        // Any valid JSON reply is reported as success.
        notifyCompletionListeners(true, null, paymentResponse);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, CreditCardPaymentTask.CreditCardPaymentResponse response) {
        // Logs the server response before the listener is told, on both paths.
        logServerResponse();

        if (mListener != null) {
            mListener.onCreditCardVoidCompleted(this, success, errorMessage, response);
        }
    }

    public interface CreditCardVoidCompletionListener {
        void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String errorMessage, CreditCardPaymentTask.CreditCardPaymentResponse response);
    }
}
