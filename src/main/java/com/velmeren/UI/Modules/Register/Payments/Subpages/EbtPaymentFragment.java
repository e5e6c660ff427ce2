package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * An EBT card sale on the card terminal (the terminal path of the card pages; the payment method tells the terminal it is EBT).
 */
public class EbtPaymentFragment extends PinPadPaymentFragment {
}
