/*
 * Builds authenticated JSON web requests for a loyalty service and passes their outcome to one
 * Object callback. Each request and response is logged. An error whose message contains the
 * gift-card key text is swapped for a localized wrong-account-type error, and each valid JSON
 * reply goes to the callback as is. stop() drops the callback, so results that arrive later go
 * nowhere. createAmountRequest wraps a typed delegate in an adapter that reads the reply's "data"
 * object into a LoyaltyInfo and rejects an account that holds only a gift-card balance.
 */
package com.velmeren.Syncronization.Specific.Synergy;

import androidx.annotation.IntDef;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SynergyOperationTask extends AuthenticatedJsonTask {

    public static final String PARAM_CARD_NUMBER = "cardNumber";
    public static final String PARAM_AMOUNT = "Amount";
    public static final String PARAM_REFUND = "isRefund";
    public static final String PARAM_ORDER_TOTAL = "OrderTotal";
    public static final String PARAM_ORDER_MOBILE_ID = "orderMobileId";
    public static final String PARAM_CODE_TYPE = "codeType";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_TYPE = "Type";
    public static final String PARAM_PARAMS = "Params";

    public static final String BALANCE_RESOURCE_URL = "pos/loyalty/synergy/balance";
    public static final String PROCESS_RESOURCE_URL = "pos/payment/process";

    /**
     * Source-only IntDef: lint checks that an int annotated with it is one of the four constants
     * below, and it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CARD_NUMBER, PHONE_NUMBER, REFERRAL_NUMBER, EMAIL})
    public @interface NumberType {}
    public static final int CARD_NUMBER = 0;
    public static final int PHONE_NUMBER = 1;
    public static final int REFERRAL_NUMBER = 2;
    public static final int EMAIL = 3;

    /**
     * Error texts as the server words them; onError upper-cases the message before looking for
     * USE_GIFTCARD_ERROR, so that check ignores case.
     */
    public static final String INVALID_CARDHOLDER_ERROR = "INVALID CARDHOLDER";
    public static final String USE_GIFTCARD_ERROR = "USE GIFTCARD KEY";
    public static final String LOAD_NOT_ALLOWED_ERROR = "LOAD NOT ALLOWED";

    private static final String RESPONSE_FIRST_NAME = "firstName";
    private static final String RESPONSE_LAST_NAME = "lastName";
    private static final String RESPONSE_TOTAL_AVAIL = "totalAvail";
    private static final String RESPONSE_GIFT_CARD_BALANCE = "giftCardBalance";
    private static final String RESPONSE_POINTS_BALANCE = "pointsBalance";
    private static final String RESPONSE_IS_REGISTERED_USER = "isRegistered";
    private static final String RESPONSE_COUPON_NAME = "couponName";

    /**
     * For a registered user, this exact last name (case-sensitive) makes the balance adapter clear
     * both name fields.
     */
    private static final String RESPONSE_DEFAULT_LAST_NAME = "Rewards";

    /**
     * Set to null by stop(); each delivery checks for null first, so a result that arrives after
     * stop() is dropped silently.
     */
    private Callback<Object> mCallback;

    /**
     * The method int goes to the superclass unchanged; createAmountRequest passes 0.
     */
    public SynergyOperationTask(int method, String resourceUrl, Map<String, Object> params, Callback<Object> delegate) {
        super(method, resourceUrl, params);
        mCallback = delegate;
    }

    @Override
    protected void performHttpRequest() {
        super.performHttpRequest();
        // Logged after the base class has sent the request, using the params map serialized as
        // JSON.
        LogManager.log("Requesting Synergy reward API: %s", getParamsJsonString());
    }

    @Override
    public void stop() {
        super.stop();
        mCallback = null;
    }

    @Override
    protected void onError(Exception error) {
        LogManager.log("Synergy reward API error: %s", error.getMessage());

        final String errorMessage = error.getMessage();
        // Example: "Error: use giftcard key" upper-cases to "ERROR: USE GIFTCARD KEY", which
        // contains the constant, so the caller gets the localized error instead. A null message
        // skips the check, and other errors pass through unchanged.
        if(errorMessage != null && errorMessage.toUpperCase().contains(USE_GIFTCARD_ERROR)) {
            error = new ICException(R.string.wrong_account_type_loyalty);
        }

        if(mCallback != null) {
            mCallback.onError(error);
        }
    }

    @Override
    protected String getLogResponseBody() {
        return String.format("Synergy reward API response: %s", getResponseJsonString());
    }

    @Override
    protected void onReceivedValidJson(JSONObject object) {
        // The base handling runs first, then the response is logged, and only then is the callback
        // told.
        super.onReceivedValidJson(object);

        logServerResponse();

        if(mCallback != null) {
            mCallback.onSuccess(object);
        }
    }

    //******************************************************************************************************************

    public static SynergyOperationTask createAmountRequest(final String cardNumber, final Callback<CustomerInfo.LoyaltyInfo> delegate) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_CARD_NUMBER, cardNumber);

        // Adapter that turns the raw JSONObject into a LoyaltyInfo for the typed delegate;
        // progress and errors are forwarded as they are.
        Callback<Object> callback = new Callback<Object>() {
            @Override
            public void onProgress(Object data) {
                delegate.onProgress(data);
            }

            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jsonObject = (JSONObject)obj;
                    // getJSONObject throws JSONException when "data" is missing or is not an
                    // object; the catch below sends that to the delegate as an ICException.
                    JSONObject response = jsonObject.getJSONObject("data");

                    // optDouble falls back to 0 when a key is missing or not numeric, so a missing
                    // balance counts the same as a zero one.
                    double totalAvailable = response.optDouble(RESPONSE_TOTAL_AVAIL, 0);
                    double pointsBalance = response.optDouble(RESPONSE_POINTS_BALANCE, 0);
                    double giftCardBalance = response.optDouble(RESPONSE_GIFT_CARD_BALANCE, 0);
                    // Example: totalAvail 0, pointsBalance 0, giftCardBalance 25 is rejected. A
                    // non-zero total or points balance, or a zero gift-card balance, lets parsing
                    // go on.
                    if(totalAvailable == 0 && pointsBalance == 0 && giftCardBalance > 0) {
                        // The loyalty card number we have found is actually the gift card number.
                        onError(new ICException(R.string.wrong_account_type_loyalty));
                        return;
                    }

                    // optString returns an empty string for a missing name.
                    String customerFirstName = response.optString(RESPONSE_FIRST_NAME);
                    String customerLastName = response.optString(RESPONSE_LAST_NAME);
                    boolean isRegisteredUser = response.optBoolean(RESPONSE_IS_REGISTERED_USER, false);

                    CustomerInfo.LoyaltyInfo balance = new CustomerInfo.LoyaltyInfo(
                            cardNumber,
                            totalAvailable,
                            pointsBalance);
                    balance.rewardDescription = response.optString(RESPONSE_COUPON_NAME);
                    // For an unregistered user, both names become CustomerInfo.UNREGISTERED
                    // whatever the response holds.
                    balance.customerFirstName = isRegisteredUser ? customerFirstName : CustomerInfo.UNREGISTERED;
                    balance.customerLastName = isRegisteredUser ? customerLastName : CustomerInfo.UNREGISTERED;

                    // Example: a registered user with lastName "Rewards" ends up with both names
                    // null, not "Rewards".
                    if(isRegisteredUser && RESPONSE_DEFAULT_LAST_NAME.equals(customerLastName)) {
                        balance.customerFirstName = null;
                        balance.customerLastName = null;
                    }

                    delegate.onSuccess(balance);
                } catch (JSONException e) {
                    // This is the adapter's own onError, so parse failures reach the delegate like
                    // any server error.
                    onError(new ICException(e));
                }
            }

            @Override
            public void onError(Exception exception) {
                delegate.onError(exception);
            }
        };

        SynergyOperationTask task = new SynergyOperationTask(0, BALANCE_RESOURCE_URL, params, callback);
        // Balance lookups wait up to 30000 ms, i.e. 30 seconds.
        task.setTimeOut(30000);

        return task;
    }
}
