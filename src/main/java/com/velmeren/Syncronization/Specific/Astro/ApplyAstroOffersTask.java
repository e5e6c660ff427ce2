/*
 * Writes its JSON body itself from the request instead of using parameters, which is why the
 * constructor passes null for them. The reply's data object is mapped to AstroHelper.Response with
 * JsonParser, and its statusCode decides success. Every outcome goes through one helper that does
 * nothing once stop has cleared the listener.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the Astro offers to an order online: posts the customer, the order's lines and the free
 * items to skip to "astro/offers/apply". The answer's statusCode 0 is a success; any other status
 * fails with the answer, so the caller can offer to skip a free item.
 */
public class ApplyAstroOffersTask extends AuthenticatedJsonTask {

    private final AstroHelper.AstroOffersRequest mRequest;
    private TaskWithResultCompletionListener<AstroHelper.Response> mListener;

    private static final String mResourceUrl = "astro/offers/apply";

    public ApplyAstroOffersTask(AstroHelper.AstroOffersRequest request, TaskWithResultCompletionListener<AstroHelper.Response> listener) {
        super(1, mResourceUrl, null);

        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("customerId", mRequest.customerId);
            body.put("skipAllOfferProgramWhenRequested", mRequest.skipAllOfferProgramWhenRequested);
            // Null lists go out as empty arrays, so both keys are always present.
            body.put("offerProgramsWhenRequestedInfo", new JSONArray(mRequest.offerProgramsWhenRequestedInfo == null ? new java.util.ArrayList<String>() : mRequest.offerProgramsWhenRequestedInfo));
            body.put("skipRedeemFreeItem", new JSONArray(mRequest.skipRedeemFreeItem == null ? new java.util.ArrayList<String>() : mRequest.skipRedeemFreeItem));
            JSONArray items = new JSONArray();
            DBOrder order = mRequest.order;
            // Without an order the body still has items as an empty array, but no order ids.
            if (order != null) {
                body.put("orderId", order.id);
                body.put("orderMobileId", order.mobileId);
                for (DBOrderItem item : order.getItems()) {
                    JSONObject line = new JSONObject();
                    line.put("orderItemMobileId", item.mobileId);
                    line.put("productId", item.productId);
                    line.put("sku", item.getMatchingSku());
                    line.put("quantity", item.quantity);
                    line.put("price", item.price);
                    items.put(line);
                }
            }
            body.put("items", items);
        } catch (JSONException e) {
            // A JSON error becomes an unchecked exception instead of a partly built body.
            throw new RuntimeException(e);
        }
        return body.toString();
    }

    @Override
    public void stop() {
        // Clearing the listener before stopping means a reply that arrives afterwards reaches no
        // one.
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
        AstroHelper.Response response = data != null ? JsonParser.fromJson(data.toString(), AstroHelper.Response.class) : null;
        // A missing data object or a null parse fails with the top-level message and no response.
        if (response == null) {
            notifyCompletionListener(false, json.optString("message", null), null);
            return;
        }
        // Codes that fromId does not know map to Failed. A status such as NoItemToRedeemOffer (1)
        // fails with the answer's message but still hands over the response for the caller to use.
        boolean success = AstroHelper.Status.fromId(response.statusCode) == AstroHelper.Status.Success;
        notifyCompletionListener(success, success ? null : response.message, response);
    }

    private void notifyCompletionListener(boolean success, String errorMessage, AstroHelper.Response result) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage, result);
        }
    }
}
