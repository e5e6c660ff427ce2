/*
 * Looks for a SumUp checkout reference in the JSON data of the order's payments and, when one is
 * found, asks SumUpManager for the fiscalization info of that checkout. Every path ends in
 * onSuccess: when there is no reference, after the request succeeds and after it fails. So
 * fiscalization never holds up the rest of post-payment processing.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.isskit.Helpers.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SumUp terminal for the fiscalization data of the order's card payment.
 */
public class SumupFiscalizationProcessing extends PostPaymentsProcessing {

    @Override
    public void execute() {
        DBOrder order = getOrder();
        String checkoutReference = null;
        for (DBPayment payment : order.getPayments()) {
            if (TextUtils.isEmpty(payment.externalTransactionData)) {
                continue;
            }
            try {
                // optString returns null when the key is missing. A non-empty value replaces any
                // earlier one, so with several payments the last one that carries a reference
                // wins.
                String reference = new JSONObject(payment.externalTransactionData).optString("checkout_reference", null);
                if (!TextUtils.isEmpty(reference)) {
                    checkoutReference = reference;
                }
            } catch (JSONException e) {
                // Data that isn't JSON is only logged, and the loop moves on to the next payment.
                log("Payment data is not JSON: %s", e.getMessage());
            }
        }

        if (checkoutReference == null) {
            log("No SumUp checkout reference on the order, skipping");
            onSuccess();
            return;
        }

        SumUpManager.requestFiscalizationInfoFor(checkoutReference, order, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // The call is qualified because a bare onSuccess() here would be looked up on the
                // anonymous Callback, which only has onSuccess(Object).
                SumupFiscalizationProcessing.this.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                log("Fiscalization info failed: %s", e != null ? e.getMessage() : null);
                SumupFiscalizationProcessing.this.onSuccess();
            }
        });
    }
}
