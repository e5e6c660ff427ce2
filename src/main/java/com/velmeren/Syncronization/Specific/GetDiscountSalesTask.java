/*
 * Requests per-product discount sales for one customer from an authenticated JSON endpoint,
 * sending customerId as the only parameter. A valid response is parsed into a map from discount
 * code to a map of product SKU to sales value. The result or the error message goes to one
 * listener. stop detaches that listener, so a response arriving later is dropped. The customer id
 * is also exposed through ICustomerWebTask.
 */
package com.velmeren.Syncronization.Specific;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDiscountSalesTask extends AuthenticatedJsonTask implements ICustomerWebTask {
    private static final String mResourceUrl = "v2/pos/discount/sales";
    private GetDiscountSalesCompletionListener mListener;
    /**
     * Copied from the customer at construction. Later changes to that customer object do not
     * affect it.
     */
    private final Integer mCustomerId;

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    public interface GetDiscountSalesCompletionListener {
        void onGetDiscountSalesCompleted(GetDiscountSalesTask task,
                                         boolean isSuccessful,
                                         String errorMessage,
                                         Map<String, Map<String, Double>> result);
    }

    public GetDiscountSalesTask(DBCustomer customer, GetDiscountSalesCompletionListener listener) {
        // The customer must not be null: prepareParams reads its id before the listener is stored.
        super(1, mResourceUrl, prepareParams(customer));

        mListener = listener;
        mCustomerId = customer.id;
    }

    private static Map<String, Object> prepareParams(DBCustomer customer) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("customerId", customer.id);

        return requestParams;
    }

    @Override
    protected void onError(Exception error) {
        // errorMessage is null when the exception has no message, and the result is always null on
        // error.
        notifyCompletionListeners(this, false, error.getMessage(), null);
    }

    @Override
    public void stop() {
        // Cleared before the base stop, so a reply that is still in flight finds no listener.
        mListener = null;

        super.stop();
    }

    /***
     * Performs processing of received response data
     * @param responseJson json object that contains received data
     */

    @Override
    protected void onReceivedValidJson(JSONObject responseJson) {
        // Never null: an empty or malformed payload gives an empty map.
        Map<String, Map<String, Double>> result = parseResponse(responseJson);

        notifyCompletionListeners(this, true, null, result);
    }

    /***
     * Parses the response from server and converts it to a map
     * @param jsonResponse response received from server
     */

    private Map<String, Map<String, Double>> parseResponse(JSONObject jsonResponse) {
        Map<String, Map<String, Double>> result = new HashMap<>();
        // For example, {"data":{"SUMMER":{"A1":2.5,"B2":"x"}}} gives SUMMER mapped to {A1=2.5,
        // B2=NaN}, because optDouble returns NaN for non-numeric values.
        JSONObject data = jsonResponse.optJSONObject("data");

        if (data == null) return result;

        // names returns null for an empty object, so {"data":{}} gives an empty map.
        JSONArray discountCodes = data.names();

        if (discountCodes == null) return result;

        for (int i = 0; i < discountCodes.length(); i++) {
            String discountCode = discountCodes.optString(i);

            // Empty keys are skipped, both here and for SKUs below.
            if (TextUtils.isEmpty(discountCode)) continue;

            JSONObject discountSales = data.optJSONObject(discountCode);

            // Codes whose value is not a JSON object are skipped.
            if (discountSales == null) continue;

            JSONArray productSkuList = discountSales.names();

            if (productSkuList == null) continue;

            for (int j = 0; j < productSkuList.length(); j++) {
                String productSku = productSkuList.optString(j);

                if (TextUtils.isEmpty(productSku)) continue;

                // The inner map is created only when a non-empty SKU is found, so codes with no
                // SKUs are left out of the result.
                if (!result.containsKey(discountCode)) {
                    result.put(discountCode, new HashMap<String, Double>());
                }

                double productSales = discountSales.optDouble(productSku);
                result.get(discountCode).put(productSku, productSales);
            }
        }

        return result;
    }

    private void notifyCompletionListeners(GetDiscountSalesTask task, boolean isSuccessful, String errorMessage, Map<String, Map<String, Double>> result) {
        // Read once into a local so the null check and the call use the same reference, even if
        // stop clears the field in between.
        GetDiscountSalesCompletionListener listener = mListener;
        if (listener != null) {
            listener.onGetDiscountSalesCompleted(task, isSuccessful, errorMessage, result);
        }
    }
}
