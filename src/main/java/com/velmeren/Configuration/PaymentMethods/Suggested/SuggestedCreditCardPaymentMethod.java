/*
 * Offers a card-terminal refund of an original card payment under the fixed
 * SUGGESTED_CREDITCARD_ID, on the PinPadPaymentFragment screen, with refunds enabled. The shared
 * SuggestedPaymentMethods rules decide whether it is offered and cap the amount at what is left of
 * the original payment.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;

/**
 * Refund on the card terminal of an original card payment (the terminal refunds the original transaction).
 */
public class SuggestedCreditCardPaymentMethod extends PaymentMethod {

    public SuggestedCreditCardPaymentMethod() {
        super(SUGGESTED_CREDITCARD_ID, Type.CreditCard, PinPadPaymentFragment.class, R.string.payment_method_credit_debit_card, IconType.CreditCard, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedCreditCardPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // The shared refund check runs first, so a non-refund order or a fully refunded original
        // payment rejects the method before the parent's checks run.
        if (!SuggestedPaymentMethods.isAvailableForRefund(this, order) || !super.isAvailable(order)) {
            return false;
        }
        mDescription = SuggestedPaymentMethods.describe(this, order);
        return true;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        return SuggestedPaymentMethods.amountLeftToRefund(this, order);
    }
}
