/*
 * Sends any combination of QR code, customer id, phone and e-mail. It then assembles a
 * PunchhManager.BalanceResponse from the data object piece by piece: Gson for the loyalty info,
 * the customer model's own JSON mapping for the member, and direct reads for the payment fields.
 * Results go to a full listener or, through the callback constructor, to a callback that receives
 * only the loyalty info. stop clears both receivers, and a reply without data is reported as no
 * member found.
 */
package com.velmeren.Syncronization.Specific.Punchh;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Looks a Punchh member up by QR code, customer, phone or e-mail (POST punchh/balance, answered
 * with data {loyaltyInfo, customer}); the listener gets the balance and the member as a customer
 * (not stored).
 */
public class PunchhBalanceTask extends AuthenticatedJsonTask {

    /**
     * Not final because stop clears it.
     */
    private TaskWithResultCompletionListener<PunchhManager.BalanceResponse> mListener;
    /**
     * Set only by the callback constructor, after the chained constructor has run, so that path
     * never has a listener.
     */
    private Callback<CustomerInfo.LoyaltyInfo> mLoyaltyCallback;
    private PunchhManager.BalanceResponse mResponse;

    // The customer display's lookup: the callback gets only the member's loyalty info.
    public PunchhBalanceTask(Integer customerId, String cellPhone, String email,
                             Callback<CustomerInfo.LoyaltyInfo> callback) {
        // Passes no QR code and no listener; the callback is assigned on the next line.
        this(null, customerId, cellPhone, email, (TaskWithResultCompletionListener<PunchhManager.BalanceResponse>) null);
        mLoyaltyCallback = callback;
    }

    public PunchhBalanceTask(String qrCode, Integer customerId, String cellPhone, String email,
                             TaskWithResultCompletionListener<PunchhManager.BalanceResponse> listener) {
        // All four lookup keys are put, including the null ones.
        super(Method.POST, "punchh/balance", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("qrCode", qrCode);
        getParams().put("customerId", customerId);
        getParams().put("cellPhone", cellPhone);
        getParams().put("email", email);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws java.text.ParseException, IllegalAccessException {
        JSONObject data = json.optJSONObject("data");
        // Without data mResponse stays null, which the finish path reports as no member found.
        if (data == null) {
            return;
        }
        PunchhManager.BalanceResponse response = new PunchhManager.BalanceResponse();
        JSONObject loyaltyInfo = data.optJSONObject("loyaltyInfo");
        if (loyaltyInfo != null) {
            response.loyaltyInfo = new Gson().fromJson(loyaltyInfo.toString(), CustomerInfo.LoyaltyInfo.class);
        }
        JSONObject customer = data.optJSONObject("customer");
        if (customer != null) {
            // A new DBCustomer that is filled but never saved here; mapPropertyValuesFromJSON is
            // why this method declares ParseException and IllegalAccessException.
            response.receivedCustomer = new DBCustomer();
            response.receivedCustomer.mapPropertyValuesFromJSON(customer);
        }
        // optBoolean and optInt fall back to false and 0, so a missing paymentType reads as 0.
        response.isPaymentSelected = data.optBoolean("isPaymentSelected");
        response.paymentType = data.optInt("paymentType");
        // isNull is checked first to avoid optString's text "null" for a JSON null; an absent key
        // also gives null.
        response.giftCardNumber = data.isNull("giftCardNumber") ? null : data.optString("giftCardNumber");
        mResponse = response;
    }

    @Override
    public void stop() {
        // Both receivers are cleared before super.stop, so any notification after this point
        // reaches no receiver.
        mListener = null;
        mLoyaltyCallback = null;
        super.stop();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // The message is set only in the no-data case; when a response exists it is null.
            mListener.onCompleted(this, mResponse != null, mResponse != null ? null : "No member found.", mResponse);
        }
        if (mLoyaltyCallback != null) {
            if (mResponse != null) {
                // loyaltyInfo can itself be null when data lacked that field, and the callback
                // then succeeds with null.
                mLoyaltyCallback.onSuccess(mResponse.loyaltyInfo);
            } else {
                mLoyaltyCallback.onError(new Exception("No member found."));
            }
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
        if (mLoyaltyCallback != null) {
            mLoyaltyCallback.onError(e);
        }
    }
}
