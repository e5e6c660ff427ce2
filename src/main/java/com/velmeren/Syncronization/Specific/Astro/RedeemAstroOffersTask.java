/*
 * Sends a batch of offer redemptions to "astro/offers/redeem" as a JSON body built from
 * AstroOffersRequest. Any valid JSON reply counts as success and its content is ignored, while
 * errors pass on their message. stop() detaches the listener so that later results are dropped.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RedeemAstroOffersTask extends AuthenticatedJsonTask {

    private final AstroOffersRequest mRedemptions;
    private TaskCompletionListener mListener;

    private static final String mResourceUrl = "astro/offers/redeem";

    public RedeemAstroOffersTask(AstroOffersRequest redemptions, TaskCompletionListener listener) {
        // Params are null because the payload travels in the body from getRequestBody.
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
     * Customer id and contact fields go alongside the list of offer lines being redeemed.
     */
    public static class AstroOffersRequest {
        public Integer customerId;
        public String address;
        public String city;
        public String state;
        public String zip;
        public String email;

        public List<AstroOfferItem> redemptions = new ArrayList<>();
    }

    public static class AstroOfferItem {
        public String offerId;
        public String offerName;
        public String productCode;

        public Double totalPrice;

        /**
         * Links each redemption back to the local order item it was applied to.
         */
        public Long orderItemMobileId;
    }
}
