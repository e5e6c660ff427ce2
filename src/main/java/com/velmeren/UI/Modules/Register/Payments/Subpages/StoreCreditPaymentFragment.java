/*
 * Pays from store credit through the shared customer-bonuses flow. On a sale the page first
 * fetches the balance from the server; a refund goes straight to the ready-to-pay state. This page
 * supplies three pieces to that flow: the balance task, the web payment type and the
 * nothing-to-redeem message.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

/**
 * Pays from the customer's store credit; the balance comes from the server.
 */
public class StoreCreditPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {

    @Override
    protected int getHintForCodeField() {
        return R.string.payment_method_StoreCredit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A refund skips the balance check, and the requested amount is offered as it stands.
        if (isRefund()) {
            goToReadyToPayState(getRequestedPaymentAmount());
        } else {
            checkBalance();
        }
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, final Callback<Double> callback) {
        // Adapts the bonus task's result to the generic callback. Success passes on only the
        // store-credit figure; failure wraps the server's reason in an Exception.
        return new GetBonusAmountTask(customer.id, DBCustomer.BonusType.StoreCredit, (task, success, failureReason, result) -> {
            if (success) {
                callback.onSuccess(result.storeCredit);
            } else {
                callback.onError(new Exception(failureReason));
            }
        });
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.StoreCredit;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.register_store_credit_nothing_to_redeem;
    }
}
