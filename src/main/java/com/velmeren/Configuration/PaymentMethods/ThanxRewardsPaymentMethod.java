/*
 * Offers payment with a Thanx member's reward on sale orders when the current loyalty program is
 * Thanx. The name shown is the current program's name, and isAvailable fills the description with
 * the reward amount of the order's customer.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RewardPointsPaymentFragment;

/**
 * Payment with the rewards of a Thanx member: offered when the order's customer is a valid Thanx
 * user with a reward to spend.
 */
public class ThanxRewardsPaymentMethod extends PaymentMethod {

    public ThanxRewardsPaymentMethod(int paymentCode) {
        super(paymentCode, Type.RewardPoints, RewardPointsPaymentFragment.class, IconType.Reward, false);
    }

    @Override
    public String getName() {
        return DBLoyaltyProgram.getCurrentProgramName();
    }

    @Override
    public PaymentMethod copy() {
        return new ThanxRewardsPaymentMethod(getId());
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // Refund orders never get this method. The program and refund checks run before the
        // parent's checks.
        if (!DBLoyaltyProgram.isThanx() || order.isRefund() || !super.isAvailable(order)) {
            return false;
        }

        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo == null || !customerInfo.isThanxUserValid() || !customerInfo.hasValidReward()) {
            return false;
        }

        // The description uses the parent's display name, not getName, with the customer's
        // formatted reward amount. It is set only once every check has passed.
        mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(customerInfo.rewardAmount));
        return true;
    }
}
