/*
 * Asks the server for the status of a card payment and passes the external transaction data it
 * returns to one listener. The payment is looked up by temporary order id plus either an encrypted
 * transaction id or a reference number, depending on the constructor. The provider parameter is
 * always the provider id of one fixed merchant type. Errors give success false and null
 * transaction data.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetCreditCardPaymentStatusTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard/status";
    private CompletionListener mListener;

    public interface CompletionListener {
        void onCompleted(GetCreditCardPaymentStatusTask task, boolean success, String errorMessage, String transactionData);
    }

    public GetCreditCardPaymentStatusTask(String temporaryOrderId, String transactionId, CompletionListener listener) {
        // The reference number is sent as null, so only the transaction id identifies the payment.
        super(1, mResourceUrl, prepareParams(temporaryOrderId, transactionId, null));
        
        this.mListener = listener;
    }

    public GetCreditCardPaymentStatusTask(String temporaryOrderId, String transactionId, String referenceNumber, CompletionListener listener) {
        // The transaction id argument is not used; null is passed in its place, so the payment is
        // identified by the reference number.
        super(1, mResourceUrl, prepareParams(temporaryOrderId, null, referenceNumber));

        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(String temporaryOrderId, String transactionId, String referenceNumber) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("temporaryOrderId", temporaryOrderId);
        // A null or empty id is sent as null instead of being encrypted, unlike getEncryptedValue,
        // which would encrypt "".
        final String encryptedTransactionId = TextUtils.isEmpty(transactionId) ? null : CreditCardPaymentTask.getEncryptedValue(transactionId);
        requestParams.put("transactionId", encryptedTransactionId);
        requestParams.put("referenceNumber", referenceNumber);
        // The same provider id goes with every request, taken from a fixed DBCompany.MerchantType
        // value.
        requestParams.put("provider", DBCompany.MerchantType.Punchh.getProviderId());
        return requestParams;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        // The listener gets null when the reply has no "data" object, and "" when "data" has no
        // "externalTransactionData".
        String transactionData = null;

        JSONObject dataObject = response.optJSONObject("data");
        if (dataObject != null) {
            transactionData = dataObject.optString("externalTransactionData");
        }

        // Any valid JSON reply is success; the caller must read the status from the transaction
        // data.
        notifyCompletionListeners(true, null, transactionData);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, String transactionData) {
        // The server response is logged before the listener is called.
        logServerResponse();
        
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage, transactionData);
        }
    }
}
