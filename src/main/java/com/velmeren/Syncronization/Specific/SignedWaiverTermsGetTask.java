/*
 * Copies the customer and term ids and sends them. In the background step it turns the flat list
 * of signed waivers into a complete grid: one entry per asked customer, each holding one
 * WaiverTerm per asked term, in the asked order. The listener is told on finish with that map, or
 * on error with the message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks which of the waiver terms the customers have signed (POST customer/signWaivers
 * {"customers":[ids], "waiverTerms":[ids]}, answered with the signed waivers). The listener gets,
 * per customer, each asked term with its sign date (null when not signed).
 */
public class SignedWaiverTermsGetTask extends AuthenticatedJsonTask {

    public static class WaiverTerm {
        public int waiverTermId;
        public String signedDate;
    }

    private final List<Integer> mCustomerIds;
    private final List<Integer> mTermIds;
    private final TaskWithResultCompletionListener<Map<Integer, List<WaiverTerm>>> mListener;
    private Map<Integer, List<WaiverTerm>> mResult;

    public SignedWaiverTermsGetTask(List<Integer> customerIds, List<Integer> termIds,
                                    TaskWithResultCompletionListener<Map<Integer, List<WaiverTerm>>> listener) {
        super(Method.POST, "customer/signWaivers", new HashMap<String, Object>());
        // The copies keep both the request and the grid built later fixed, even if the caller
        // changes its lists afterwards.
        mCustomerIds = new ArrayList<>(customerIds);
        mTermIds = new ArrayList<>(termIds);
        mListener = listener;
        getParams().put("customers", mCustomerIds);
        getParams().put("waiverTerms", mTermIds);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        // First pass: maps customer id to (term id to sign date). A later row for the same pair
        // replaces an earlier one.
        Map<Integer, Map<Integer, String>> signed = new HashMap<>();
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject waiver = data.optJSONObject(i);
            if (waiver == null) {
                continue;
            }
            // optInt gives 0 when customerId is missing, so such rows land under customer 0.
            int customerId = waiver.optInt("customerId");
            if (!signed.containsKey(customerId)) {
                signed.put(customerId, new HashMap<>());
            }
            signed.get(customerId).put(waiver.optInt("waiverTermsId"), waiver.optString("signDate", null));
        }
        Map<Integer, List<WaiverTerm>> result = new HashMap<>();
        // Second pass: the grid follows the asked ids, not the answer. For customers [5] and terms
        // [1, 2] with only term 2 signed, 5 maps to [1 with null, 2 with its date]. Rows for
        // customers that weren't asked are dropped.
        for (Integer customerId : mCustomerIds) {
            List<WaiverTerm> terms = new ArrayList<>();
            Map<Integer, String> customerSigned = signed.get(customerId);
            for (Integer termId : mTermIds) {
                WaiverTerm term = new WaiverTerm();
                term.waiverTermId = termId;
                term.signedDate = customerSigned != null ? customerSigned.get(termId) : null;
                terms.add(term);
            }
            result.put(customerId, terms);
        }
        mResult = result;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        // The listener is not called if no result was stored by the background step.
        if (mListener != null && mResult != null) {
            mListener.onCompleted(this, true, null, mResult);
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
