/*
 * Pays an order, or refunds it, with loyalty reward points, building on a customer bonuses payment
 * screen. The process starts when the view is created unless a charity request is needed, in which
 * case it starts once the charity amount arrives. It uses the reward amount stored on the order's
 * customer info, or the requested amount on a refund, and tries to pay at once. With no known
 * amount it falls back to the inherited balance check, whose request this class builds as a
 * loyalty bonus-amount task. The ready-to-pay check applies the current loyalty program's limits
 * and shows why points can't be used.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

public class RewardPointsPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {
    @Override
    protected int getHintForCodeField() {
        return R.string.customer_rewards;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When a charity request is needed, startProcess waits for onCharityReceived instead.
        if (!DBCompany.isCharityRequestNeeded(getOrder())) {
            startProcess();
        }
    }

    protected void startProcess() {
        // Stays null when no valid reward is known and this is not a refund, which selects the
        // balance check below.
        Double rewardAmountAvailable = null;

        DBOrder order = getOrder();
        if (order != null) {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && customerInfo.hasValidReward()) {
                rewardAmountAvailable = customerInfo.rewardAmount;
            }

            // A refund replaces any stored reward with the requested payment amount, so that
            // amount is used even when a reward is on file.
            if (isRefund()) {
                rewardAmountAvailable = getRequestedPaymentAmount();
            }
        }

        if (rewardAmountAvailable != null) {
            boolean isReadyToPay = goToReadyToPayState(rewardAmountAvailable);

            // When the amount can't be used, the screen already shows the reason, so no payment
            // starts.
            if (!isReadyToPay) {
                return;
            }
            try {
                processBonuses();
            } catch (Exception e) {
                LogManager.log("Failed to initiate payment automatically: %s", e.getMessage());
            }
        } else {
            checkBalance();
        }
    }

    @Override
    protected boolean goToReadyToPayState(double amountAvailable) {
        boolean isReadyToPay = super.goToReadyToPayState(amountAvailable);

        // Refunds skip the loyalty program limits and keep the base result.
        if (isRefund()) {
            return isReadyToPay;
        }

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        if (loyaltyProgram != null && loyaltyProgram.isRewardRedeemable(amountAvailable)) {
            // Caps the redemption: with 30 available, a maximum of 20 and a full payment of 15,
            // the amount to redeem is 15 and the field shows the 20 limit.
            if (loyaltyProgram.maxRedeemableAmount != null && loyaltyProgram.maxRedeemableAmount < amountAvailable) {
                setAmountToRedeem(Math.min(loyaltyProgram.maxRedeemableAmount, getFullPaymentAmount()));
                String formattedMaxAmount = Money.formatCurrency(loyaltyProgram.maxRedeemableAmount);
                String message = LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, formattedMaxAmount);
                mCodeEditText.setText(message);
            }
            return isReadyToPay;
        }

        String message;
        // A positive balance below the program minimum shows that minimum; a zero or negative
        // balance, or no program, shows the nothing-to-redeem message.
        if (amountAvailable > 0 && loyaltyProgram != null) {
            message = LocalizationManager.getString(
                    R.string.reward_points_min_to_redeem_format,
                    Money.formatCurrency(loyaltyProgram.minimalRedeemableAmount));
        } else {
            message = LocalizationManager.getString(getNotEnoughBonusesErrorMessage());
        }

        mCodeEditText.setText(message);
        showFailedValidationState();
        mActionButton.setEnabled(false);

        // Returns false even when the base class was ready, which stops startProcess from paying.
        return false;
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, final Callback<Double> callback) {
        // Asks for the loyalty bonus type and passes the response's rewards to the callback, or
        // wraps the failure reason in an exception.
        return new GetBonusAmountTask(customer.id, DBCustomer.BonusType.Loyalty, new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String failureReason, GetBonusAmountTask.Response result) {
                if (success) {
                    callback.onSuccess(result.rewards);
                } else {
                    callback.onError(new Exception(failureReason));
                }
            }
        });
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.RewardPoints;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.reward_points_nothing_to_redeem;
    }

    @Override
    protected void onCharityReceived(double charity) {
        super.onCharityReceived(charity);
        // Once the charity amount is in, payment starts the same way onViewCreated would have
        // started it.
        startProcess();
    }
}
