/*
 * Defines the payment method that redeems rewards from the current built-in loyalty program.
 * isAvailable rejects the method for point-based discount programs and for programs applied before
 * payment. It also requires a valid synced customer and a positive maximum amount, and then sets a
 * description showing the redeemable amount. maxPaymentAmountForOrder caps the payment for refunds
 * at what was paid earlier with reward points. For other orders it uses the discounted subtotal
 * when rewards redeem as a discount, and for built-in Thanx programs it also applies the program's
 * redeemable limit. shouldApplyAsDiscount depends only on the program's redemption type.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RewardPointsPaymentFragment;
import com.velmeren.isskit.Helpers.List.ListHelper;

public class BuiltInRewardsPaymentMethod extends PaymentMethod {
    public BuiltInRewardsPaymentMethod(int paymentCode) {
        super(paymentCode, Type.RewardPoints, RewardPointsPaymentFragment.class,
                IconType.Reward, true);
    }

    public BuiltInRewardsPaymentMethod(int paymentCode, Type type,
                                          Class<? extends PaymentMethodPageFragment> paymentFragmentClass,
                                          IconType iconType, boolean supportsRefund) {
        super(paymentCode, type, paymentFragmentClass, iconType, supportsRefund);
    }

    @Override
    public String getName() {
        return DBLoyaltyProgram.getCurrentProgramName();
    }

    @Override
    public boolean isCancelable(DBOrder order, DBPayment payment) {
        // A payment can be cancelled only when loyalty is not applied before payment.
        return !DBLoyaltyProgram.shouldApplyBeforePayment();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!DBLoyaltyProgram.isBuiltIn(loyaltyProgram) || DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram)) {
            return false;
        }

        // Programs applied before payment take effect elsewhere, so they are never offered as a
        // payment method here.
        if (DBLoyaltyProgram.shouldApplyBeforePayment()) return false; // payment is N/A for this type card
      
        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidSyncedCustomer(customer)) return false;

        if (!super.isAvailable(order)) return false;

        // On system orders, rewards that redeem as a discount are not offered.
        if (order.isSystem() && shouldApplyAsDiscount(null)) {
            return false;
        }

        // A refund that is not a return has no earlier reward payment to give back, so the method
        // is hidden.
        if (!order.isReturn && order.isRefund()) return false;

        double amount = 0.0;
        // For a return that is refunded, the amount shown is what the earlier order paid with
        // reward points. For example, 4.50 paid earlier gives a description ending in 4.50, and 0
        // hides the method.
        if (order.isReturn && order.isRefund()) {
            amount = order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
            if (amount == 0.0) return false;
        } else {
            if (maxPaymentAmountForOrder(order) <= 0.0) return false;
        }

        // For normal sales, the starting amount is the customer's reward when it is valid, or 0.
        // The order then limits it through getAllowedRewardAmount.
        if (amount == 0.0) {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && customerInfo.hasValidReward()) {
                amount = customerInfo.rewardAmount;
            }

            amount = order.getAllowedRewardAmount(amount);
        }

        mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(amount));

        return true;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        if (order.isReturn && order.isRefund()) {
            return order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
        } else {
            double maxAmount = super.maxPaymentAmountForOrder(order);
            double discountedSubTotal = order.getDiscountedSubTotal();

            // Discount-type redemption replaces the base maximum with the discounted subtotal.
            boolean shouldApplyAsDiscount = shouldApplyAsDiscount(null);
            if (shouldApplyAsDiscount) {
                maxAmount = discountedSubTotal;
            }

            DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
            // Only built-in Thanx programs that are not point-based get the extra limits below.
            // All other programs return the maximum computed so far.
            if (DBLoyaltyProgram.isThanx(loyaltyProgram) && DBLoyaltyProgram.isBuiltIn(loyaltyProgram) && !DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram)) {
                if (loyaltyProgram.maxRedeemableAmount != null) {
                    double amountWasPaid = ListHelper.sumDouble(order.getPayments(), payment -> payment.getPaymentMethod() == this ? payment.paymentAmount : 0.0);
                    // The program limit is reduced by what this method has already paid on the
                    // order. For example, a limit of 20 with 5 already paid gives 15, which is
                    // then passed through the allowed reward amount and capped by the total to
                    // pay, say 12, giving 12.
                    maxAmount = Money.subtract(loyaltyProgram.maxRedeemableAmount, amountWasPaid);
                }

                maxAmount = order.getAllowedRewardAmount(maxAmount);

                if (shouldApplyAsDiscount) {
                    return Math.min(maxAmount, discountedSubTotal);
                } else {
                    return Math.min(maxAmount, order.getTotalToPay());
                }
            } else {
                return maxAmount;
            }
        }
    }

    @Override
    public boolean shouldApplyAsDiscount(DBPayment payment) {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        return loyaltyProgram != null &&
                loyaltyProgram.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
    }
}
