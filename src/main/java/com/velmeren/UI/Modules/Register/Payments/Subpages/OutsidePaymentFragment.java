/*
 * Records a payment taken outside the app without contacting any payment service. The user picks a
 * card type and tips are prompted on the same screen. processPayment then builds the payment
 * locally, storing the card type id and the formatted amount as JSON transaction data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Interface fragment to process outside payments
 */
public class OutsidePaymentFragment extends BaseProcessingPaymentFragment {
    private OptionFormItem mCardTypeItem;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_outside_payment;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);

        mCardTypeItem = (OptionFormItem) view.findViewById(R.id.card_type_item);
        mCardTypeItem.setOptionsModels(DBPayment.OutsidePaymentType.getAllAvailable());
        // Defaulting to Other means a value is already selected when processPayment casts it.
        mCardTypeItem.setValue(DBPayment.OutsidePaymentType.Other);

        promptForTipsOnCurrentScreen();
    }

    @Override
    public void processPayment() {
        final double finalPaymentAmount = getFullPaymentAmount();
        final DBPayment payment = preparePayment(finalPaymentAmount);
        payment.setCharityAmount(getCharityAmount());

        // Stored as a JSON object with the keys CardType (the type id) and Amount (the full amount
        // as formatDecimal text).
        Map<String, Object> transactionData = new HashMap<>();
        DBPayment.OutsidePaymentType type = (DBPayment.OutsidePaymentType)mCardTypeItem.getValue();
        transactionData.put("CardType", type.id);
        transactionData.put("Amount", Money.formatDecimal(finalPaymentAmount));

        payment.externalTransactionData = new JSONObject(transactionData).toString();
        // The prepared payment goes to the base class; no network request is made in this class.
        onPaymentPrepared(payment);
    }
}
