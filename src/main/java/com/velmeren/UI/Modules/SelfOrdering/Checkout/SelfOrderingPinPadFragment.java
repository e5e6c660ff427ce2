package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;

/**
 * Card payment on the kiosk's card terminal. The checkout gives this page the terminal's own
 * time-out plus ten seconds before the kiosk times out.
 */
public class SelfOrderingPinPadFragment extends PinPadPaymentFragment {
}
