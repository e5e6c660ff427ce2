/*
 * Posts the customer, operation, reference number, payment method type and amount, then reads the
 * url field from the reply's data object in the background step. The result goes to a
 * CompletionListener. On finish, success means a url was found; a reply without data or url
 * reports failure with a null message. An error reports failure with the exception's message. Both
 * enums are sent by name.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the server for the address of the web form where the card is entered (POST
 * pos/payment/webform {customerId, operation, transactionRefNum, paymentMethodType, amount},
 * answered with data {url}); the listener gets the address.
 */
public class GetWebPaymentFragmentUrlTask extends AuthenticatedJsonTask {

    public enum Operation {
        SALE,
        // Stores the card on file for the customer; nothing is charged.
        SAVE
    }

    public static class RequestParams {
        public final Integer customerId;
        public final Operation operation;
        public final String transactionRefNum;
        public final PaymentMethod.Type paymentMethodType;
        /**
         * A primitive, so an amount is always sent, and the shorter constructor sends 0.
         */
        public final double amount;

        public RequestParams(Integer customerId, Operation operation, String transactionRefNum, PaymentMethod.Type paymentMethodType, double amount) {
            this.customerId = customerId;
            this.operation = operation;
            this.transactionRefNum = transactionRefNum;
            this.paymentMethodType = paymentMethodType;
            this.amount = amount;
        }

        /** A request without an amount (SAVE). */
        public RequestParams(Integer customerId, Operation operation, String transactionRefNum, PaymentMethod.Type paymentMethodType) {
            this(customerId, operation, transactionRefNum, paymentMethodType, 0);
        }
    }

    public interface CompletionListener {
        void onCompleted(GetWebPaymentFragmentUrlTask task, boolean success, String message, String url);
    }

    private final CompletionListener mListener;
    private String mUrl;

    public GetWebPaymentFragmentUrlTask(RequestParams requestParams, CompletionListener listener) {
        super(Method.POST, "pos/payment/webform", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", requestParams.customerId);
        // name() throws NullPointerException if operation is null, and the same holds for
        // paymentMethodType below, so both must be set before the task is built.
        getParams().put("operation", requestParams.operation.name());
        getParams().put("transactionRefNum", requestParams.transactionRefNum);
        getParams().put("paymentMethodType", requestParams.paymentMethodType.name());
        getParams().put("amount", requestParams.amount);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // The null fallback of optString leaves mUrl null when the key is missing.
        mUrl = data != null ? data.optString("url", null) : null;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // A valid reply without a url is reported as failure, but with a null message, unlike
            // the error path.
            mListener.onCompleted(this, mUrl != null, null, mUrl);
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
