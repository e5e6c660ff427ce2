package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * A card typed in on the SumUp terminal (the terminal path; SumUp prompts for the card data).
 */
public class SumUpManualPaymentFragment extends PinPadPaymentFragment {
}
