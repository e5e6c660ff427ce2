package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

/**
 * A kiosk payment page: the register's payment page with a Pay button of the kiosk
 * (BasePaymentFragment), which checks the input and then takes the payment.
 */
public abstract class PaymentMethodPageFragment extends com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment {

    /** False for a page that takes the payment by its own controls. */
    protected boolean showPayButton() {
        return true;
    }

    public abstract boolean validateInput();

    public abstract void processPayment();
}
