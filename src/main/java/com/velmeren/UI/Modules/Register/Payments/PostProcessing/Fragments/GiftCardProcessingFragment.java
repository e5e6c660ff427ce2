package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The status page of the gift card activation step; it tells its listener when every card of the
 * order is activated.
 */
public class GiftCardProcessingFragment extends SimpleStatusPostProcessingFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onAllGiftCardsProcessed();
    }
}
