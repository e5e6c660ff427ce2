package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

/**
 * The page of a method that has none of its own (cash and the like) when a tip or a charity
 * amount is to be asked: it asks for them, then adds the payment for the full amount.
 */
public class TippablePaymentMethodFragment extends BaseProcessingPaymentFragment {

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);
        setInputSupported(false);
        promptForTipsOnCurrentScreen();
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        setState(State.ReadyToPay);
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());
        onPaymentPrepared(payment);
    }
}
