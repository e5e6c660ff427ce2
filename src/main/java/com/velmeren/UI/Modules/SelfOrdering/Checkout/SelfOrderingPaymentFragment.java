package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;

/**
 * The self-ordering checkout's payment step: any payment page the chosen method has.
 */
public class SelfOrderingPaymentFragment extends BasePaymentFragment<PaymentMethodPageFragment> {
}
