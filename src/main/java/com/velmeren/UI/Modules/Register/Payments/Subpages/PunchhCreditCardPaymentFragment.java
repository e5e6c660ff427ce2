package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * The card the guest saved in the Punchh app, charged as a preselected token.
 */
public class PunchhCreditCardPaymentFragment extends PreselectedTokenPaymentFragment {
}
