/*
 * Offers a refund to reward points of an original rewards payment, under REWARDPOINTS_ID on
 * RewardPointsPaymentFragment. SuggestedPaymentMethods caps it at the original approved amount
 * less the non-void refunds linked to that payment.
 */
package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RewardPointsPaymentFragment;

/**
 * Refund to the customer's rewards of an original reward points payment.
 */
public class SuggestedRewardsPaymentMethod extends PaymentMethod {

    public SuggestedRewardsPaymentMethod() {
        super(REWARDPOINTS_ID, Type.RewardPoints, RewardPointsPaymentFragment.class, R.string.payment_method_RewardPoints, IconType.Reward, true);
    }

    @Override
    public PaymentMethod copy() {
        return new SuggestedRewardsPaymentMethod();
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
        // The cap is worked out again from the order's payments on each call. For example, an
        // original 30.00 with 10.00 already refunded gives 20.00.
        return SuggestedPaymentMethods.amountLeftToRefund(this, order);
    }
}
