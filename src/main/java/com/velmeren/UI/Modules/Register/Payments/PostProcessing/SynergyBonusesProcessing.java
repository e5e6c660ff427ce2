/*
 * Sends the order's loyalty-eligible total to Synergy so the customer's card earns reward points,
 * then continues the post-payment flow. The constructor supplies a SynergyPaymentFragment with
 * auto-start turned off, and onInit calls execute directly, so the request goes out as the step
 * begins. On success the server's answer is stored on the order's custom attributes before
 * onSuccess. On failure the error is handed to the step's callback instead.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the Synergy reward points the paid order earns to the customer's rewards card; the
 * server's answer is kept on the order (synergyInfo), which marks the rewards as earned.
 */
public class SynergyBonusesProcessing extends PostPaymentsProcessing {

    public SynergyBonusesProcessing() {
        setTitle(LocalizationManager.getString(R.string.check_rewards));
        SynergyPaymentFragment fragment = new SynergyPaymentFragment();
        // Auto-start is off so the fragment doesn't begin its own processing; the request is made
        // by the execute call from onInit.
        fragment.setShouldBeginProcessingAutomatically(false);
        setFragment(fragment);
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        final DBOrder order = getOrder();
        DBCustomer customer = order != null ? order.getCustomer() : null;
        // With no order, or an order without a customer, the step succeeds without sending any
        // request.
        if (customer == null) {
            onSuccess();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(SynergyOperationTask.PARAM_TYPE, WebPaymentTask.WebPaymentType.SynergyRewardPoints.getValue());
        // The customer's cell phone number is sent as the card number.
        params.put(SynergyOperationTask.PARAM_CARD_NUMBER, customer.cellPhone);
        params.put(SynergyOperationTask.PARAM_ORDER_TOTAL, order.getLoyaltyEligibleTotal());
        params.put(SynergyOperationTask.PARAM_ORDER_MOBILE_ID, order.mobileId);

        new SynergyOperationTask(1, SynergyOperationTask.PROCESS_RESOURCE_URL, params, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // String.valueOf turns a null answer into the text "null", so synergyInfo is set
                // to a string on every success.
                order.getCustomAttributes().synergyInfo = String.valueOf(data);
                SynergyBonusesProcessing.this.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                // A failure doesn't call onSuccess. The error is passed to the callback when one
                // is set and is otherwise ignored.
                if (getCallback() != null) {
                    getCallback().onError(e);
                }
            }
        }).execute();
    }
}
