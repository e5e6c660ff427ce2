/*
 * Charges a sale to a hotel room. validate accepts any non-empty room number from the code field.
 * processPayment prepares a payment for the full amount, stores the room number as JSON in its
 * external transaction data, then hands the payment on.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charge to room (RezExpert): the room number is kept on the payment, which the hotel's system
 * bills.
 */
public class RezExpertPaymentFragment extends BaseProcessingPaymentFragment {

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.ic_room_service;
    }

    @Override
    public boolean validate() {
        return !TextUtils.isEmpty(getPureCode());
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());
        try {
            // Stores for example {"roomNumber":"214"}. If building the JSON fails, the error is
            // reported and no payment is handed on.
            payment.externalTransactionData = new JSONObject().put("roomNumber", getPureCode()).toString();
        } catch (JSONException e) {
            reportError(e.getMessage());
            return;
        }
        onPaymentPrepared(payment);
    }
}
