package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

/**
 * Payment from the shopper's house account at the kiosk.
 */
public class SelfOrderingHouseAccountPaymentFragment extends HouseAccountPaymentFragment {
}
