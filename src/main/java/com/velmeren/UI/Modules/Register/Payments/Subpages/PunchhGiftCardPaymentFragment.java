package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * The Punchh gift card the guest chose in the Punchh app; Punchh charged it, so the payment is
 * taken as given.
 */
public class PunchhGiftCardPaymentFragment extends PreselectedGiftCardPaymentFragment {
}
