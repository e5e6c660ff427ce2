/*
 * Pays with Synergy reward points through a server payment call keyed by the card number, which is
 * typed or prefilled from the customer's cell phone. processPayment runs one WebPaymentTask at a
 * time and shows the wait state. On success it builds the payment from the amount, transaction
 * data and type the server returned; on failure it reports the error.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays with Synergy reward points: the rewards card (or the customer's cell phone) is charged
 * through the server's payment call.
 */
public class SynergyPaymentFragment extends BaseProcessingPaymentFragment {

    /**
     * When true, a prefilled phone number starts the payment as soon as the view is created. It
     * must be set before the view exists to take effect.
     */
    private boolean mShouldBeginProcessingAutomatically = true;
    private WebPaymentTask mPaymentTask;

    public void setShouldBeginProcessingAutomatically(boolean shouldBeginProcessingAutomatically) {
        mShouldBeginProcessingAutomatically = shouldBeginProcessingAutomatically;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_rewards;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DBOrder order = getOrder();
        DBCustomer customer = order != null ? order.getCustomer() : null;
        // Prefills only when the order has a customer with a cell phone; otherwise the cashier
        // types the card number.
        if (mCodeEditText != null && customer != null && !TextUtils.isEmpty(customer.cellPhone)) {
            mCodeEditText.setText(customer.cellPhone);
            if (mShouldBeginProcessingAutomatically) {
                onActionButtonClicked();
            }
        }
    }

    @Override
    public boolean validate() {
        return !TextUtils.isEmpty(getPureCode());
    }

    @Override
    public void processPayment() {
        // A task still running means a charge is in flight, so a second tap does not start
        // another.
        if (mPaymentTask != null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put(SynergyOperationTask.PARAM_CARD_NUMBER, getPureCode());

        setState(State.Wait);
        mPaymentTask = new WebPaymentTask(WebPaymentTask.WebPaymentType.SynergyRewardPoints, getOrder().customerId, null,
                getFullPaymentAmount(), isRefund(), true, params,
                (task, success, errorMessage, response) -> {
                    // Cleared first, so a later attempt can start after either outcome.
                    mPaymentTask = null;
                    if (!success) {
                        reportError(errorMessage);
                        return;
                    }
                    // The amount the server reports, not the requested one, goes on the payment.
                    DBPayment payment = preparePayment(response.amount);
                    payment.externalTransactionData = response.transactionData;
                    payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                    onPaymentPrepared(payment);
                });
        mPaymentTask.execute();
    }
}
