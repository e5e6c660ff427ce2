/*
 * Asks the backend for a customer's SumUp loyalty balance by customer id and cellphone, then turns
 * the reply into a CustomerInfo.LoyaltyInfo delivered through a Callback. The constructor builds
 * the request parameters and stores the callback. The inherited task machinery then calls
 * onReceivedValidJson or onError, and both end in notifyCompletionListener. Calling stop() clears
 * the callback, so a result that arrives afterwards is dropped without reaching the caller.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetSumupBalanceTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/loyalty/sumup/balance";

    private Callback<CustomerInfo.LoyaltyInfo> mCallback;
    private final String mCellphone;

    public GetSumupBalanceTask(Integer customerId, String cellphone, boolean errorIfNotFound, Callback<CustomerInfo.LoyaltyInfo> callback) {
        super(1, mResourceUrl, prepareParams(customerId, cellphone, errorIfNotFound));

        mCallback = callback;
        mCellphone = cellphone;
    }

    /**
     * errorIfNotFound is sent to the server as given; a null customerId or cellphone is still put
     * into the HashMap as a null value.
     */
    private static Map<String, Object> prepareParams(Integer customerId, String cellphone, boolean errorIfNotFound) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("customerId", customerId);
        requestParams.put("cellphone", cellphone);
        requestParams.put("errorIfNotFound", errorIfNotFound);

        return requestParams;
    }

    @Override
    public void stop() {
        mCallback = null;
        super.stop();
    }

    @Override
    protected void onError(Exception error) {
        // A NotFound status counts as success with a null result, so callers must treat
        // onSuccess(null) as "no loyalty record" rather than expect a LoyaltyInfo.
        if (getResponseStatus() == ICJsonTask.ResponseStatus.NotFound) {
            notifyCompletionListener(true, null, null);
            return;
        }

        // error.getMessage() may be null, so the Exception handed to the callback can carry no
        // message.
        notifyCompletionListener(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The payload is expected under a "data" object; a reply without it is reported as a
        // failure even though the JSON itself was valid.
        final JSONObject data = json.optJSONObject("data");
        if (data == null) {
            notifyCompletionListener(false, "No data node in response", null);
            return;
        }

        Response response = JsonParser.fromJson(data.toString(), Response.class);
        if (response == null) {
            notifyCompletionListener(false, "Empty response received", null);
            return;
        }

        // The integer point count is widened to double for LoyaltyInfo, and the third constructor
        // argument is left null here.
        CustomerInfo.LoyaltyInfo result = new CustomerInfo.LoyaltyInfo(mCellphone, (double) response.points, null);

        // When rewards is non-empty the variable refers to response.rewards itself, so the promos
        // below are appended to that same list; otherwise they go into this fresh list. Example:
        // two rewards and one promo yield three RewardInfo entries, rewards first.
        List<Reward> allRewards = new ArrayList<>();
        if (response.rewards != null && !response.rewards.isEmpty())
            allRewards = response.rewards;

        if (response.promos != null && !response.promos.isEmpty())
            allRewards.addAll (response.promos);

        // With no rewards and no promos, result.rewards is left as the LoyaltyInfo constructor set
        // it.
        if (!allRewards.isEmpty()) {
            result.rewards = ListHelper.select(allRewards, new ListHelper.ItemDelegate<Reward, CustomerInfo.RewardInfo>() {
                @Override
                public CustomerInfo.RewardInfo getItem(Reward reward) {
                    CustomerInfo.RewardInfo rewardInfo = new CustomerInfo.RewardInfo();
                    // Only uid and redemptionUid are carried over into each RewardInfo.
                    rewardInfo.uid = reward.uid;
                    rewardInfo.redemptionUid = reward.redemptionUid;

                    return rewardInfo;
                }
            });
        }

        notifyCompletionListener(true, null, result);
    }

    private void notifyCompletionListener(boolean success, String message, CustomerInfo.LoyaltyInfo result) {
        // Local copy, stop() may clear the field meanwhile
        Callback<CustomerInfo.LoyaltyInfo> callback = mCallback;
        if (callback == null)
            return;

        if (success) {
            callback.onSuccess(result);
        } else {
            callback.onError(new Exception(message));
        }
    }

    public static class Response {
        public int points;
        /**
         * rewards starts as an empty list while promos starts null; the balance code checks both
         * for null and emptiness anyway.
         */
        public List<Reward> rewards = new ArrayList<>();
        public List<Reward> promos;
    }

    public static class Reward {
        public String uid;
        public String redemptionUid;
    }
}
