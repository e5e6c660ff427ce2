/*
 * Gives a checkout page a back button that asks the listener to step back. init binds the button's
 * click in the given view, and the listener is read on each click, so setListener may come before
 * or after init. A layout without back_button gets no handler.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.view.View;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The part every self-ordering checkout page shares: its back button, which steps back in the
 * checkout.
 */
public class SelfOrderingSubPage {

    public interface EventListener extends ICFragment.EventListener {
        void onBackNavigation();
    }

    private EventListener mListener;

    public void init(View view) {
        View backButton = view.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onBackNavigation();
                }
            });
        }
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}
