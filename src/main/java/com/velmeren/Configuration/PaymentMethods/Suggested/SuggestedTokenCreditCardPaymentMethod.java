/*
 * Offers a refund through the gateway to the card of an original card payment, using
 * LinkedCreditCardRefundFragment and SUGGESTED_LINKED_CREDITCARD_ID. It shares the CreditCard type
 * with the terminal variant, so the id and the screen are what tell the two apart.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LinkedCreditCardRefundFragment;

/**
 * Refund through the gateway to the card of an original card payment (void, or refund when the void fails).
 */
public class SuggestedTokenCreditCardPaymentMethod extends PaymentMethod {

    public SuggestedTokenCreditCardPaymentMethod() {
        super(SUGGESTED_LINKED_CREDITCARD_ID, Type.CreditCard, LinkedCreditCardRefundFragment.class, R.string.payment_method_CreditCardToken, IconType.Token, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedTokenCreditCardPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        if (!SuggestedPaymentMethods.isAvailableForRefund(this, order) || !super.isAvailable(order)) {
            return false;
        }
        mDescription = SuggestedPaymentMethods.describe(this, order);
        return true;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        // The result never goes below zero: linked refunds that exceed the original payment clamp
        // it to 0.0, and isAvailable then rejects the method.
        return SuggestedPaymentMethods.amountLeftToRefund(this, order);
    }
}
