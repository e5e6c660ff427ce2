/*
 * Sends a credit card payment or refund to the server and reports the outcome to a single
 * listener. The constructor builds the request body from a CreditCardPaymentRequest, passing the
 * card number, CVV, swipe data, token and transaction id through getEncryptedValue. A valid JSON
 * reply becomes a CreditCardPaymentResponse with success true. Any error gives success false, the
 * exception message and a null response.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardPaymentTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard";
    private CreditCardPaymentCompletionListener mListener;
    /**
     * Kept because the response is tagged with the request's type, not with anything read from the
     * server.
     */
    private CreditCardPaymentType mType;

    /**
     * Each type is sent as its integer code in "paymentType", e.g. PinPad as 4.
     */
    public enum CreditCardPaymentType {
        Swipe(1),
        Entry(2),
        Token(3),
        PinPad(4),
        PinPadSwipe(5),
        PinPadEntry(6),
        Linked(7);

        private int mValue;

        CreditCardPaymentType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static class CreditCardPaymentRequest {
        public CreditCardPaymentType type;
        public String temporaryOrderId;
        public DBOrder order;
        public Integer customerId;
        public double ticketTotal;
        public double paymentAmount;
        public boolean isRefund;

        /**
         * These default to empty strings, so unused card fields still go through encryption as "".
         */
        public String cardholderName = "";
        public String creditCardNumber = "";
        public Date expirationDate = null;
        public String cvv = "";
        public String postalCode = "";

        public String swipeData = "";
        public String creditCardToken = "";

        public Integer creditCardId;
        public String transactionId = "";
        public Integer creditCardProviderId;
        public String referenceNumber;
        public Integer paymentsSplitNumber;
        public Boolean paymentsSplited;
    }

    public static class CreditCardPaymentResponse {
        public CreditCardPaymentType type;
        public Double amount;
        public String transactionData;
        public Integer creditCardProviderId;
    }

    public interface CreditCardPaymentCompletionListener {
        void onCreditCardPaymentCompleted(CreditCardPaymentTask task, boolean success, String errorMessage, CreditCardPaymentResponse response);
    }

    public CreditCardPaymentTask(CreditCardPaymentRequest request, CreditCardPaymentCompletionListener listener) {
        // prepareParams is static because the body must exist before the super constructor call,
        // which has to come first.
        super(1, mResourceUrl, prepareParams(request));
        this.mType = request.type;
        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(CreditCardPaymentRequest request) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("paymentType", request.type.getValue());
        requestParams.put("temporaryOrderId", request.temporaryOrderId);
        requestParams.put("customerId", request.customerId);
        // Both amounts are sent without sign and the direction goes in "isRefund", so a ticket
        // total of -12.50 is sent as 12.50.
        requestParams.put("ticketTotal", Math.abs(request.ticketTotal));
        requestParams.put("amount", Math.abs(request.paymentAmount));
        requestParams.put("isRefund", request.isRefund);
        requestParams.put("cardholderName", request.cardholderName);
        requestParams.put("creditCardNumber", getEncryptedValue(request.creditCardNumber));
        // A null expiration date is sent as null; otherwise it is formatted with the shared
        // send-date formatter.
        requestParams.put("expirationDate", (request.expirationDate == null) ? null :
                SyncableEntity.getSendDateFormatter().format(request.expirationDate));
        requestParams.put("cvv", getEncryptedValue(request.cvv));
        requestParams.put("postalCode", request.postalCode);
        requestParams.put("swipeData", getEncryptedValue(request.swipeData));
        requestParams.put("creditCardToken", getEncryptedValue(request.creditCardToken));
        requestParams.put("creditCardId", request.creditCardId);
        requestParams.put("transactionId", getEncryptedValue(request.transactionId));
        requestParams.put("paymentsSplited", request.paymentsSplited);
        requestParams.put("paymentsSplitNumber", request.paymentsSplitNumber);
        // The provider key is left out of the body when no provider id was given.
        if (request.creditCardProviderId != null) {
            requestParams.put("creditCardProvider", request.creditCardProviderId);
        }
        // The order is nested as its map form and omitted when there is no order.
        if (request.order != null) {
            requestParams.put("order", request.order.toMapRepresentation());
        }
        requestParams.put("referenceNumber", request.referenceNumber);

        return requestParams;
    }

    /**
     * Encrypts with AES-256 and returns Base64; null or empty input is encrypted as "", a null
     * result becomes "", and the output is trimmed of surrounding whitespace.
     */
    public static String getEncryptedValue(String value) {
        String encryptedValue = CryptographyManager.aes256EncryptToBase64(TextUtils.isEmpty(value) ? "" : value,
                "ENCRYPTION_KEY_PLACEHOLDER");
        if (encryptedValue == null) {
            encryptedValue = "";
        }
        return encryptedValue.trim();
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        // The listener gets the exception message and a null response.
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        CreditCardPaymentResponse paymentResponse = new CreditCardPaymentResponse();

        JSONObject dataObject = response.optJSONObject("data");
        paymentResponse.type = this.mType;

        // Without a "data" object the amount, provider id and transaction data stay null and only
        // the type is set.
        if (dataObject != null) {
            // optDouble gives NaN, optInt gives 0 and optString gives "" when the key is missing.
            paymentResponse.amount = dataObject.optDouble("amount");
            paymentResponse.creditCardProviderId = dataObject.optInt("creditCardProviderId");
            paymentResponse.transactionData = dataObject.optString("externalTransactionData");
        }

        // Any valid JSON reply counts as success, even if it has no "data" object.
        notifyCompletionListeners(true, null, paymentResponse);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, CreditCardPaymentResponse response) {
        // The server response is logged before the listener runs, on success and on error alike.
        logServerResponse();

        if (mListener != null) {
            mListener.onCreditCardPaymentCompleted(this, success, errorMessage, response);
        }
    }
}
