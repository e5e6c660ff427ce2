package com.velmeren.UI.Modules.SelfCheckout;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;

/**
 * The self-checkout kiosk (the "selfCheckout" app config): the kiosk flow of self-ordering
 * (welcome, the catalogue, the cart, the checkout with the self-checkout's payment methods and
 * time-outs, DBSelfCheckout) as the device's only module.
 */
public class SelfCheckoutFragment extends SelfOrderingModuleFragment {

    /** The kiosk's dialog: leaving it needs an employee allowed to change device settings. */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment {
    }
}
