/*
 * Fetches the saved credit card tokens of one customer for one card provider. The constructor
 * sends the customer and provider ids as request parameters. Instead of the usual handling, the
 * overridden processing step turns the "data" array into DBCreditCardToken entities and passes the
 * list straight to the listener. Errors reach the same listener with success false.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardTokensGetTask extends StandardGetTask {
    private static String resourceUlr = "pos/tokens";

    public interface GettingCreditCardTokensCompletionListener {
        void onGettingCreditCardTokensCompleted(boolean success, String errorMessage, List<DBCreditCardToken> tokensList);
    }

    private GettingCreditCardTokensCompletionListener mListener;

    public CreditCardTokensGetTask(int customerId, int creditCardProviderId, GettingCreditCardTokensCompletionListener listener) {
        super(resourceUlr, createParams(customerId, creditCardProviderId), DBCreditCardToken.class);

        this.mListener = listener;
    }

    /**
     * Both ids are primitives, so each request always carries both parameters.
     */
    private static Map<String, Object> createParams(int customerId, int creditCardProviderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        params.put("creditCardProviderId", creditCardProviderId);

        return params;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject response) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONArray dataList = response.optJSONArray("data");
        // The cast is unchecked; it relies on the entity class being DBCreditCardToken, as set in
        // the constructor.
        List<DBCreditCardToken> tokensList = (List<DBCreditCardToken>) processEntitiesFromArray(this.getEntityClass(), dataList);
        if (mListener != null) {
            mListener.onGettingCreditCardTokensCompleted(true, null, tokensList);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        if (this.mListener != null) {
            this.mListener.onGettingCreditCardTokensCompleted(false, e.getMessage(), null);
        }
    }
}
