package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * A card swiped on the card terminal, used by the self-ordering kiosk.
 */
public class SwipePaymentFragment extends PinPadPaymentFragment {
}
