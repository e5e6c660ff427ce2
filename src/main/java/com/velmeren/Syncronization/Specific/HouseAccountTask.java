/*
 * Sends one house account request and turns the reply into a HouseAccountResponse for a listener.
 * The constructor copies every HouseAccountInfo field into the params, nulls included.
 * processJsonInBackgroundDbTransaction reads data.houseAccount into a HouseAccount and stores the
 * response. The finish hook reports it as success, and the error hook reports the exception's
 * message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Gets, creates or loads a customer's house account (POST pos/houseaccount with the account
 * info, answered with {"houseAccount":{...}}); the listener hears the outcome.
 */
public class HouseAccountTask extends AuthenticatedJsonTask {

    public enum AccountOperation {
        Get(1),
        Create(2),
        AddBalance(3);

        private final int mValue;

        AccountOperation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** What to send: the operation, the customer's data (phone, name, e-mail, PIN), the account and amount. */
    public static class HouseAccountInfo {
        /**
         * Sent as a plain int, not as the AccountOperation enum.
         */
        public int operation;
        public Integer accountId;
        public Double amount;
        public String firstName;
        public String lastName;
        public String cellPhone;
        public String email;
        public String pin;
    }

    /**
     * The account as the reply gives it; a missing amount or remainingAmount reads as 0.
     */
    public static class HouseAccount {
        public Integer id;
        public String giftCardCode;
        public Integer customerId;
        public double amount;
        public double remainingAmount;
    }

    public static class HouseAccountResponse {
        public HouseAccount houseAccount;
    }

    public interface HouseAccountCompletionListener {
        void onHouseAccountRequestCompleted(HouseAccountTask task, boolean succeeded, String errorMessage, HouseAccountResponse response);
    }

    private final HouseAccountCompletionListener mListener;
    private HouseAccountResponse mResponse;

    public HouseAccountTask(HouseAccountInfo info, HouseAccountCompletionListener listener) {
        super(Method.POST, "pos/houseaccount", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("operation", info.operation);
        getParams().put("accountId", info.accountId);
        getParams().put("amount", info.amount);
        getParams().put("firstName", info.firstName);
        getParams().put("lastName", info.lastName);
        getParams().put("cellPhone", info.cellPhone);
        getParams().put("email", info.email);
        getParams().put("pin", info.pin);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        // This is data.houseAccount, or null when either object is missing.
        JSONObject account = json.optJSONObject("data") != null ? json.optJSONObject("data").optJSONObject("houseAccount") : null;
        HouseAccountResponse response = new HouseAccountResponse();
        if (account != null) {
            response.houseAccount = new HouseAccount();
            // has is true for a JSON null too, and optInt then yields 0, so a null id or
            // customerId arrives as 0 rather than null.
            response.houseAccount.id = account.has("id") ? account.optInt("id") : null;
            // Even with a fallback, optString turns a JSON null into the text "null"; only a
            // missing key gives null.
            response.houseAccount.giftCardCode = account.optString("giftCardCode", null);
            response.houseAccount.customerId = account.has("customerId") ? account.optInt("customerId") : null;
            response.houseAccount.amount = account.optDouble("amount", 0);
            response.houseAccount.remainingAmount = account.optDouble("remainingAmount", 0);
        }
        // Stored even without an account, so the finish hook then reports success with a null
        // houseAccount.
        mResponse = response;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        // mResponse is null only when no reply was processed, and then this hook tells the
        // listener nothing.
        if (mListener != null && mResponse != null) {
            mListener.onHouseAccountRequestCompleted(this, true, null, mResponse);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onHouseAccountRequestCompleted(this, false, e.getMessage(), null);
        }
    }
}
