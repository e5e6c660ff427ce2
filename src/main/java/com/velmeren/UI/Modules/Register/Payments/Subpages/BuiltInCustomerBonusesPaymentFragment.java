/*
 * Base for bonus payment pages that get the balance from a task built by the subclass and redeem
 * bonuses through a web payment task. checkBalance switches to the Wait state, then goes to
 * ready-to-pay with the available amount or reports the error. processBonuses rejects non-positive
 * amounts and uses mIsProcessing to block a second request while one is pending. On success it
 * builds a payment from the response, unless the response amount is zero. Subclasses supply the
 * balance task, the web payment type and the not-enough-bonuses message.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import androidx.annotation.StringRes;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

public abstract class BuiltInCustomerBonusesPaymentFragment extends CustomerBonusesPaymentFragment {
    /**
     * True from sending a web payment request until its callback runs; a second processBonuses
     * call during that time is logged and ignored.
     */
    protected boolean mIsProcessing = false;

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    protected abstract AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, Callback<Double> callback);

    @Override
    public void checkBalance() {
        final DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // For a customer that is not a valid synced customer the method returns without changing
        // state.
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        setState(BaseProcessingPaymentFragment.State.Wait);

        Callback<Double> amountRequestCallback = new Callback<Double>() {
            @Override
            public void onSuccess(Double availableAmount) {
                goToReadyToPayState(availableAmount);
            }

            @Override
            public void onError(Exception e) {
                reportError(e.getMessage());
            }
        };

        AuthenticatedJsonTask amountRequestTask = createCheckBalanceTask(customer, amountRequestCallback);
        amountRequestTask.execute();
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_local_play";
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_bonuses;
    }

    /**
     * Left empty so this page shows no numpad.
     */
    @Override
    protected void showNumpad() {}

    @Override
    protected void processBonuses() throws Exception {
        if (mIsProcessing) {
            LogManager.log("Web payment request is already in progress. Skipping duplicate call.");
            return;
        }

        final DBOrder order = getOrder();
        boolean isRefund = isRefund();
        double paymentAmount = getAmountToRedeem();

        // The check runs before mIsProcessing is set, so a rejected zero or negative amount does
        // not block later attempts.
        if (paymentAmount <= 0) {
            throw new Exception(LocalizationManager.getString(R.string.zero_payments_are_not_allowed));
        }

        mIsProcessing = true;

        WebPaymentTask.WebPaymentCompletionListener callBack = new WebPaymentTask.WebPaymentCompletionListener() {
            @Override
            public void onWebPaymentCompleted(WebPaymentTask webPaymentTask, boolean success, String errorMessage, WebPaymentTask.WebPaymentResponse responseData) {
                // Cleared first on every outcome, so a failed request can be retried.
                mIsProcessing = false;

                if (success) {
                    // A successful response that redeems a zero amount is treated as not enough
                    // bonuses, and no payment is created.
                    if (responseData.amount == 0) {
                        reportError(getNotEnoughBonusesErrorMessage());
                    } else {
                        DBPayment payment = preparePayment(responseData);
                        // Records which web payment type the server reported for this payment.
                        payment.getCustomAttributes().webPaymentTypeId = responseData.type.getValue();
                        onPaymentPrepared(payment);
                    }
                } else {
                    reportError(errorMessage);
                }
            }
        };

        WebPaymentTask webPaymentTask = new WebPaymentTask(getWebPaymentType(), order.customerId,
                null, paymentAmount, isRefund, true, null, callBack);

        setState(BaseProcessingPaymentFragment.State.Wait);
        webPaymentTask.execute();
    }

    protected abstract WebPaymentTask.WebPaymentType getWebPaymentType();
    protected abstract @StringRes int getNotEnoughBonusesErrorMessage();

    /**
     * Builds the base payment for the amount actually redeemed in the response, not the amount
     * requested, and attaches the response's transaction data.
     */
    protected DBPayment preparePayment(WebPaymentTask.WebPaymentResponse responseData) {
        DBPayment payment = super.preparePayment(responseData.amount);
        payment.externalTransactionData = responseData.transactionData;
        return payment;
    }
}
