package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

/**
 * A payment taken from the customer's bonuses (rewards, store credit): the available balance is
 * found first, then the amount to redeem (at most the balance and the amount due) is charged.
 */
public abstract class CustomerBonusesPaymentFragment extends BaseProcessingPaymentFragment {

    private double mAmountToRedeem;

    /**
     * Finds the available balance and calls goToReadyToPayState with it.
     */
    public abstract void checkBalance();

    /**
     * Charges getAmountToRedeem(); throws when it can't start.
     */
    protected abstract void processBonuses() throws Exception;

    protected double getAmountToRedeem() {
        return mAmountToRedeem;
    }

    protected void setAmountToRedeem(double amountToRedeem) {
        mAmountToRedeem = amountToRedeem;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);
        setInputSupported(false);
    }

    /**
     * Shows the balance; false (and the error state) when nothing can be redeemed.
     */
    protected boolean goToReadyToPayState(double amountAvailable) {
        if (mAvailableBalanceValue != null) {
            mAvailableBalanceValue.setText(Money.formatCurrency(amountAvailable));
        }
        if (mAvailableBalanceTitle != null) {
            mAvailableBalanceTitle.setVisibility(View.VISIBLE);
        }
        if (amountAvailable <= 0) {
            reportError(R.string.zero_payments_are_not_allowed);
            return false;
        }
        setAmountToRedeem(Math.min(amountAvailable, getFullPaymentAmount()));
        if (mCodeEditText != null) {
            mCodeEditText.setText(Money.formatCurrency(getAmountToRedeem()));
        }
        setState(State.ReadyToPay);
        return true;
    }

    @Override
    public void processPayment() {
        try {
            processBonuses();
        } catch (Exception e) {
            reportError(e.getMessage());
        }
    }
}
