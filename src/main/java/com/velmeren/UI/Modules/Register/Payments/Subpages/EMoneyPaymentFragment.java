package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * An e-money (tap) payment on the card terminal, used by the self-ordering kiosk.
 */
public class EMoneyPaymentFragment extends PinPadPaymentFragment {
}
