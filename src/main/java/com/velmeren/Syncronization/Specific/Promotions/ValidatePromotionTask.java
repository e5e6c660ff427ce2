/*
 * Posts a copy of the promotion ids and reads the data array by hand with org.json, turning each
 * object into a PromotionValidationResult. The parsed list is kept in mResults and goes to the
 * listener on finish; on error the listener gets null. Entries that are not objects are skipped,
 * so the result list can be shorter than the ids sent, and each result carries its promotionId so
 * it does not have to be matched by position.
 */
package com.velmeren.Syncronization.Specific.Promotions;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Checks marketing promotions with the server (POST pos/promotions/validate {"promotions":[ids]},
 * answered with data [{promotionId, isValid, discountCode}]); the listener gets the results.
 */
public class ValidatePromotionTask extends AuthenticatedJsonTask {

    /**
     * Plain holder without Gson annotations, filled field by field in
     * processJsonInBackgroundDbTransaction.
     */
    public static class PromotionValidationResult {
        public Integer promotionId;
        public boolean isValid;
        public String discountCode;
    }

    private final TaskWithResultCompletionListener<List<PromotionValidationResult>> mListener;
    /**
     * Null until a response is parsed, so a finish that comes without parsing passes null even on
     * success.
     */
    private List<PromotionValidationResult> mResults;

    public ValidatePromotionTask(List<Integer> promotionIds, TaskWithResultCompletionListener<List<PromotionValidationResult>> listener) {
        super(Method.POST, "pos/promotions/validate", new HashMap<String, Object>());
        mListener = listener;
        // Copied, so later changes to the caller's list do not reach the request; a null list
        // throws here.
        getParams().put("promotions", new ArrayList<>(promotionIds));
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        List<PromotionValidationResult> results = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // The null check sits in the loop condition, so a missing data array yields an empty list
        // rather than null.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            if (row == null) {
                continue;
            }
            PromotionValidationResult result = new PromotionValidationResult();
            // has is true for an explicit JSON null too, and optInt then returns 0. So an explicit
            // null reads as 0, while only an absent key gives a null promotionId.
            result.promotionId = row.has("promotionId") ? row.optInt("promotionId") : null;
            // A missing isValid counts as false.
            result.isValid = row.optBoolean("isValid");
            // isNull is checked first because optString turns a JSON null into the text "null";
            // isNull is also true for an absent key, which likewise gives null.
            result.discountCode = row.isNull("discountCode") ? null : row.optString("discountCode", null);
            results.add(result);
        }
        mResults = results;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mResults);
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
