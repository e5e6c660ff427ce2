package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * A card sale on the Square reader, which the app drives as its default payment device.
 */
public class SquarePaymentFragment extends PinPadPaymentFragment {
}
