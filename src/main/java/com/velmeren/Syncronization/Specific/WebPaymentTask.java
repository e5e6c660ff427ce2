/*
 * Asks the server at "pos/payment/process" to process a payment or refund against one of the
 * WebPaymentType methods. The call is made either for a customer id alone or, through
 * createForOrder, with the whole order attached. Both routes build their parameters with
 * prepareParamsInternal before the base constructor runs. A reply yields a WebPaymentResponse
 * holding the type, the amount and the transaction data. Errors and successes both log the server
 * response before the listener is called.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebPaymentTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "pos/payment/process";
    /**
     * This class does not override stop, so the listener stays attached for the task's whole life.
     */
    private final WebPaymentCompletionListener mListener;
    private final WebPaymentType mType;

    public static String NODE_DATA = "data";
    public static String NODE_AMOUNT = "amount";
    public static String NODE_TRANSACTION_DATA = "transactionData";

    public WebPaymentTask(WebPaymentType type,
                   Integer customerId,
                   Integer customPaymentMethodId,
                   double amount,
                   boolean isRefund,
                   boolean allowPartial,
                   Map<String, Object> params,
                   WebPaymentCompletionListener listener) {
        // The base constructor needs the params, so they are built by a static helper before any
        // field is set.
        super(1, mResourceUrl, prepareParams(type, customerId, customPaymentMethodId, amount, isRefund, allowPartial, params));
        mType = type;
        mListener = listener;
    }

    public static WebPaymentTask createForOrder(WebPaymentType type,
                                                DBOrder order,
                                                Integer customPaymentMethodId,
                                                double amount,
                                                boolean isRefund,
                                                boolean allowPartial,
                                                Map<String, Object> params,
                                                WebPaymentCompletionListener listener) {
        // Because order is typed DBOrder, this call resolves to the private order constructor, and
        // this factory is the only public way to reach it.
        return new WebPaymentTask(type, order, customPaymentMethodId, amount, isRefund, allowPartial, params, listener);
    }

    private WebPaymentTask(WebPaymentType type,
                           DBOrder order,
                           Integer customPaymentMethodId,
                           double amount,
                           boolean isRefund,
                           boolean allowPartial,
                           Map<String, Object> params,
                           WebPaymentCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(type, order, customPaymentMethodId, amount, isRefund, allowPartial, params));
        mType = type;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(final WebPaymentType type,
                                                     final Integer customerId,
                                                     final Integer customPaymentMethodId,
                                                     final double amount,
                                                     final boolean isRefund,
                                                     final boolean allowPartial,
                                                     final Map<String, Object> params) {
        return prepareParamsInternal(type, customerId, customPaymentMethodId, amount, isRefund, allowPartial, params, null);
    }

    private static Map<String, Object> prepareParams(final WebPaymentType type,
                                                     final DBOrder order,
                                                     final Integer customPaymentMethodId,
                                                     final double amount,
                                                     final boolean isRefund,
                                                     final boolean allowPartial,
                                                     final Map<String, Object> params) {
        // The order must be non-null, because its customerId is read here and its map form is
        // attached.
        return prepareParamsInternal(type, order.customerId, customPaymentMethodId, amount, isRefund, allowPartial, params, order);
    }

    private static Map<String, Object> prepareParamsInternal(final WebPaymentType type,
                                                     final Integer customerId,
                                                     final Integer customPaymentMethodId,
                                                     final double amount,
                                                     final boolean isRefund,
                                                     final boolean allowPartial,
                                                     final Map<String, Object> params,
                                                     final DBOrder order) {
        Map<String, Object> serviceParams = new HashMap<>();
        serviceParams.put("type", type.getValue());
        serviceParams.put("customerId", customerId);
        serviceParams.put("customPaymentMethodId", customPaymentMethodId);
        // The amount is always sent non-negative, with direction carried by isRefund, so -12.5
        // with isRefund true sends 12.5.
        serviceParams.put("amount", Math.abs(amount));
        serviceParams.put("isRefund", isRefund);
        serviceParams.put("allowPartial", allowPartial);
        // The caller's extra params are nested under one key rather than merged, and may be null.
        serviceParams.put("params", params);

        if (order != null) {
            // Only the order route adds this key, since the customer-id route passes a null order.
            serviceParams.put("order", order.toMapRepresentation());
        }
        return serviceParams;
    }

    @Override
    protected void onError(Exception exception) {
        // The base handling runs first, then the listener gets a failure with the exception
        // message and no response.
        super.onError(exception);
        notifyCompletionListeners(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        WebPaymentResponse response = new WebPaymentResponse();
        // The response and its type are always set. Without a data node the amount stays 0.0 and
        // transactionData stays null, while with the node but missing keys optDouble gives NaN and
        // optString gives "".
        JSONObject data = json.optJSONObject(NODE_DATA);
        response.type = mType;
        if (data != null) {
            response.amount = data.optDouble(NODE_AMOUNT);
            response.transactionData = data.optString(NODE_TRANSACTION_DATA);
        }
        notifyCompletionListeners(true, null, response);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, WebPaymentResponse response) {
        // The response is logged for both outcomes even when there is no listener.
        logServerResponse();
        if (mListener != null) {
            mListener.onWebPaymentCompleted(this, success, errorMessage, response);
        }
    }

    @Override
    public String toString() {
        return String.format("Web payment task [%s] %s", mType.name(), super.toString());
    }

    public static class WebPaymentResponse {
        public WebPaymentType type;
        public double amount;
        public String transactionData;
    }

    public interface WebPaymentCompletionListener {
        void onWebPaymentCompleted(WebPaymentTask task, boolean success, String errorMessage, WebPaymentResponse response);
    }

    /**
     * Each constant's number is what is sent as the "type" parameter.
     */
    public enum WebPaymentType {
        GiftCard(1),
        HouseAccount(2),
        RewardPoints(3),
        StoreCredit(4),
        Givex(5),
        Valutec(6),
        SynergyRewardPoints(7),
        SynergyGiftCard(8),
        CreditLoan(9),
        SVS(10),
        Membership(11),
        Check(12),
        Punchh(13),
        Thanx(14),
        WorldGiftCard(15);

        private int mValue;

        WebPaymentType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Searches linearly by code and returns null for a code that no constant uses.
         */
        public static WebPaymentType typeWithValue(int value) {
            for (WebPaymentType type : WebPaymentType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
