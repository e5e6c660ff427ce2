/*
 * Offers a refund to the customer's house account for an original payment that is not a deposit.
 * The shared SuggestedPaymentMethods rules decide whether it is offered, cap the amount and build
 * the description.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Configuration.PaymentMethods.AccountPaymentMethod;
import com.velmeren.DB.Models.DBOrder;

/**
 * Refund to the customer's house account of an original house account payment.
 */
public class SuggestedAccountPaymentMethod extends AccountPaymentMethod {

    @Override
    public PaymentMethod copy() {
        return new SuggestedAccountPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // Deposit payments are turned away here because SuggestedDepositPaymentMethod takes them.
        // The || chain stops at the first check that fails.
        if (isDepositPayment() || !SuggestedPaymentMethods.isAvailableForRefund(this, order) || !super.isAvailable(order)) {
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
