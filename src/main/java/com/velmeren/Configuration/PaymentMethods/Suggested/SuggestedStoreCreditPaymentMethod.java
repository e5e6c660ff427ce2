/*
 * Offers a refund to store credit of an original store credit payment, under STORECREDIT_ID on
 * StoreCreditPaymentFragment. SuggestedPaymentMethods decides whether it is offered and caps the
 * amount at what is left after the non-void refunds linked to the payment.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.StoreCreditPaymentFragment;

/**
 * Refund to the customer's store credit of an original store credit payment.
 */
public class SuggestedStoreCreditPaymentMethod extends PaymentMethod {

    public SuggestedStoreCreditPaymentMethod() {
        super(STORECREDIT_ID, Type.StoreCredit, StoreCreditPaymentFragment.class, R.string.payment_method_StoreCredit, IconType.StoreCredit, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedStoreCreditPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // The method is offered only on a refund order that has an original payment with a
        // positive amount left. The parent's own checks must then pass too.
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
