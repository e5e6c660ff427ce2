/*
 * Looks up the Synergy rewards balance for the entered card number and shows it; no payment is
 * created. validate requires a non-empty code. processPayment puts the page in Wait and runs
 * SynergyOperationTask.createAmountRequest. An answer fills in the balance views and switches the
 * page to Result, while a failure goes to reportError.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.text.TextUtils;
import android.view.View;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.isskit.Helpers.Callback;

/**
 * Shows the Synergy rewards balance of a card number (typed or scanned).
 */
public class SynergyBalanceCheckFragment extends BaseProcessingPaymentFragment {

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_rewards;
    }

    @Override
    protected String getActionButtonTitle() {
        return com.velmeren.isskit.Helpers.LocalizationManager.getString(R.string.check_rewards);
    }

    @Override
    public boolean validate() {
        return !TextUtils.isEmpty(getPureCode());
    }

    @Override
    public void processPayment() {
        setState(State.Wait);
        SynergyOperationTask.createAmountRequest(getPureCode(), new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo info) {
                // A missing answer or a missing amount is shown as a zero balance rather than as
                // an error. For example, a null info gives 0.0, formatted as currency.
                double available = info != null && info.availableAmount != null ? info.availableAmount : 0.0;
                // Both views are null-checked, so the balance text and title are updated only
                // where the layout provides them.
                if (mAvailableBalanceValue != null) {
                    mAvailableBalanceValue.setText(Money.formatCurrency(available));
                }
                if (mAvailableBalanceTitle != null) {
                    mAvailableBalanceTitle.setVisibility(View.VISIBLE);
                }
                setState(State.Result);
            }

            @Override
            public void onError(Exception e) {
                reportError(e != null ? e.getMessage() : null);
            }
        }).execute();
    }
}
