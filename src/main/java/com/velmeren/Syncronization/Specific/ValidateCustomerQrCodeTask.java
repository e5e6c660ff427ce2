/*
 * Validates a customer's app QR code with an authenticated POST and returns what the server knows
 * about that customer. In the background transaction, the customer and card are written to the
 * local database with replaceFromJSON, and the promotions are gathered into an id-to-name map; all
 * of it is kept in mResult. The finish callback treats a missing result as an invalid code, and
 * the error callback passes on the exception's message to an optional listener.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a customer's app QR code (POST customer/qrcode/validate {"qrCode"}, answered with data
 * {customer, creditCard, promotions:[{id, name}], useRewards}); the customer and card are stored
 * and the listener gets them with the promotions (id -> name) and the rewards choice.
 */
public class ValidateCustomerQrCodeTask extends AuthenticatedJsonTask {

    /**
     * customer and creditCard stay null when the reply lacks them; promotions starts out empty, so
     * callers can iterate it without a null check.
     */
    public static class ValidationResult {
        public DBCustomer customer;
        public DBCreditCardToken creditCard;
        public Map<Integer, String> promotions = new HashMap<>();
        public boolean useRewards;
    }

    private final TaskWithResultCompletionListener<ValidationResult> mListener;
    private ValidationResult mResult;

    public ValidateCustomerQrCodeTask(String qrCode, TaskWithResultCompletionListener<ValidationResult> listener) {
        super(Method.POST, "customer/qrcode/validate", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("qrCode", qrCode);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws java.text.ParseException, IllegalAccessException, org.json.JSONException, InstantiationException {
        JSONObject data = json.optJSONObject("data");
        // With no data object, mResult stays null, and the finish callback reports the code as not
        // valid.
        if (data == null) {
            return;
        }
        ValidationResult result = new ValidationResult();
        if (data.optJSONObject("customer") != null) {
            result.customer = SyncableEntity.replaceFromJSON(DBCustomer.class, data.optJSONObject("customer"));
        }
        if (data.optJSONObject("creditCard") != null) {
            result.creditCard = SyncableEntity.replaceFromJSON(DBCreditCardToken.class, data.optJSONObject("creditCard"));
        }
        JSONArray promotions = data.optJSONArray("promotions");
        // A missing promotions array skips the loop entirely, and entries that are not objects are
        // passed over.
        for (int i = 0; promotions != null && i < promotions.length(); i++) {
            JSONObject promotion = promotions.optJSONObject(i);
            if (promotion != null) {
                // A repeated id keeps the name of its last entry, and entries without an id all
                // land on key 0 through optInt.
                result.promotions.put(promotion.optInt("id"), promotion.optString("name"));
            }
        }
        // A missing useRewards reads as false.
        result.useRewards = data.optBoolean("useRewards");
        mResult = result;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, mResult != null, mResult != null ? null : "The QR code is not valid.", mResult);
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
