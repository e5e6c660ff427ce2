/*
 * Fetches one customer's deposit rows and hands them to a result listener. The constructor puts
 * customerId into the GET params. processJsonInBackgroundDbTransaction turns the reply's data
 * array into DepositHistory objects and keeps them in mHistory. The finish hook reports success
 * with that list, and the error hook reports failure with the exception's message and no list.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A customer's house account deposits (GET customer/deposits?customerId, answered with data
 * [{orderId, orderNumber, date, amount}]); the listener gets them.
 */
public class DepositHistoryTask extends AuthenticatedJsonTask {

    /**
     * One deposit row. orderId, orderNumber and date stay null when the row lacks them or holds
     * JSON null; amount falls back to 0.
     */
    public static class DepositHistory {
        public Integer orderId;
        public String orderNumber;
        public String date;
        public double amount;
    }

    private final TaskWithResultCompletionListener<List<DepositHistory>> mListener;
    private List<DepositHistory> mHistory;

    public DepositHistoryTask(Integer customerId, TaskWithResultCompletionListener<List<DepositHistory>> listener) {
        super(Method.GET, "customer/deposits", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", customerId);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) {
        List<DepositHistory> history = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // A missing data array gives an empty list rather than null.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            // Entries that aren't JSON objects are skipped, not turned into empty deposits.
            if (row == null) {
                continue;
            }
            DepositHistory deposit = new DepositHistory();
            // a JSON null is no value (optString would give "null")
            deposit.orderId = row.isNull("orderId") ? null : row.optInt("orderId");
            deposit.orderNumber = row.isNull("orderNumber") ? null : row.optString("orderNumber");
            deposit.date = row.isNull("date") ? null : row.optString("date");
            // A missing amount counts as 0, since the primitive double has no null form.
            deposit.amount = row.optDouble("amount", 0);
            history.add(deposit);
        }
        mHistory = history;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // mHistory is still null here if processJsonInBackgroundDbTransaction never ran.
            mListener.onCompleted(this, true, null, mHistory);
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
