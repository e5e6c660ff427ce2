package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

/**
 * The gift card the customer chose when ordering online: the card was charged by the ordering
 * site, so the payment is taken as given with the method's external gift card data.
 */
public class PreselectedGiftCardPaymentFragment extends GiftCardBasedPaymentFragment {

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());
        payment.externalTransactionData = getPaymentMethod().createDefaultTransactionData();
        onPaymentPrepared(payment);
    }
}
