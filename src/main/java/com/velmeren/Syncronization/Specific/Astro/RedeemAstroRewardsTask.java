/*
 * Sends reward redemptions and cancellations together to "astro/rewards/redeem" as a JSON body
 * serialized from AstroRewardsRequest. Any valid JSON reply is reported as success without reading
 * its content, and errors report their message. stop() clears the listener so that callbacks
 * arriving afterwards are dropped.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RedeemAstroRewardsTask extends AuthenticatedJsonTask {

    private final AstroRewardsRequest mRedemptions;
    private TaskCompletionListener mListener;

    private static final String mResourceUrl = "astro/rewards/redeem";

    public RedeemAstroRewardsTask(AstroRewardsRequest redemptions, TaskCompletionListener listener) {
        // No params map is passed because getRequestBody supplies the whole payload.
        super(1, mResourceUrl, null);

        mRedemptions = redemptions;
        mListener = listener;
    }


    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRedemptions);
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception exception) {
        notifyCompletionListener(false, exception.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListener(true, null);
    }

    private void notifyCompletionListener(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage);
        }
    }
    
    /**
     * One request can both redeem and cancel rewards, and both lists start empty rather than null.
     */
    public static class AstroRewardsRequest {
        public Integer customerId;
        public List<AstroRewardItem> redemptions = new ArrayList<>();
        public List<AstroRewardItem> cancellations = new ArrayList<>();
        public String address;
        public String city;
        public String state;
        public String zip;
        public String email;
    }

    /**
     * Pairs a reward and the Astro item used for it with the mobile id of the local order item.
     */
    public static class AstroRewardItem {
        public String rewardId;
        public String astroItemId;
        public Long itemMobileId;
    }

}
