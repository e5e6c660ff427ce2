package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;

/**
 * The self-ordering checkout's last page: thank-you text and receipt choices.
 */
public class SelfOrderingFinalizeFragment extends FinishFragment {
}
