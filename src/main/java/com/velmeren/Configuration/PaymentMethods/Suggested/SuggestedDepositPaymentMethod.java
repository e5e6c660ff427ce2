/*
 * Offers a refund back to the house account of a deposit payment, shown on
 * HouseAccountPaymentFragment under the GiftCard type. The cap is the deposit amount less the
 * refunds already linked to the original payment.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

/**
 * Refund back to the house account of a deposit order's payment, up to the deposit amount.
 */
public class SuggestedDepositPaymentMethod extends PaymentMethod {

    public SuggestedDepositPaymentMethod() {
        super(GIFTCARD_ACCOUNT_ID, Type.GiftCard, HouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount, IconType.Account, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedDepositPaymentMethod();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // Only deposit payments qualify, the reverse of SuggestedAccountPaymentMethod. For
        // example, a 50.00 deposit with 20.00 already refunded and linked to it leaves 30.00 to
        // offer.
        if (!isDepositPayment() || !SuggestedPaymentMethods.isAvailableForRefund(this, order) || !super.isAvailable(order)) {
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
