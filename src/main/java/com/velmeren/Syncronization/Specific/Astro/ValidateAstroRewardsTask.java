/*
 * Sends the rewards, serialized to JSON, as the request body and parses the reply's data object
 * back into the same AstroRewards structure. Its rewards list goes to one listener. A valid reply
 * is always reported as success, and a missing data object or rewards list becomes an empty list,
 * not null. An error reports failure with the exception's message and a null list. Calling stop
 * clears the listener, so nothing is reported afterwards.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks "astro/rewards/validate" whether the customer may still redeem the rewards in the cart
 * (each reward with the items and quantities used); the answer lists the rewards, each with its
 * isValid flag.
 */
public class ValidateAstroRewardsTask extends AuthenticatedJsonTask {

    private final GetAstroRewardsTask.AstroRewards mRewards;
    private TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> mListener;

    private static final String mResourceUrl = "astro/rewards/validate";

    public ValidateAstroRewardsTask(GetAstroRewardsTask.AstroRewards rewards, TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        // Params are null because the content of the request comes from getRequestBody.
        super(1, mResourceUrl, null);

        mRewards = rewards;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRewards);
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception exception) {
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // For example, data {"rewards":[]} yields an empty list; no data leaves response null,
        // which also ends as an empty list below.
        GetAstroRewardsTask.AstroRewards response = data != null ? JsonParser.fromJson(data.toString(), GetAstroRewardsTask.AstroRewards.class) : null;
        notifyCompletionListener(true, null, response != null && response.rewards != null ? response.rewards : new ArrayList<GetAstroRewardsTask.AstroReward>());
    }

    private void notifyCompletionListener(boolean success, String errorMessage, List<GetAstroRewardsTask.AstroReward> result) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage, result);
        }
    }
}
