/*
 * Offers a cash refund of an original cash payment, capped at what is left of it after the refunds
 * linked to it. The availability check, the cap and the description text all come from
 * SuggestedPaymentMethods.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;

/**
 * Refund in cash of an original cash payment.
 */
public class SuggestedCashPaymentMethod extends PaymentMethod {

    public SuggestedCashPaymentMethod() {
        super(CASH_ID, Type.Cash, null, R.string.payment_method_Cash, IconType.Cash, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedCashPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        if (!SuggestedPaymentMethods.isAvailableForRefund(this, order) || !super.isAvailable(order)) {
            return false;
        }
        // The description is refreshed only when the method is offered, so a method that is not
        // offered keeps the text from its last successful check.
        mDescription = SuggestedPaymentMethods.describe(this, order);
        return true;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        return SuggestedPaymentMethods.amountLeftToRefund(this, order);
    }
}
