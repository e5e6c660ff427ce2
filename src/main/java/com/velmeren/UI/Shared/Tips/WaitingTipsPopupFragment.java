/*
 * show stores the payment method and the listener on a new popup. onCreateView builds a
 * WaitingTipsView, passes it the payment method, and listens for its events. Each event dismisses
 * the popup and then goes to this popup's listener, with the back event renamed to
 * onTipsBackButtonClick.
 */
package com.velmeren.UI.Shared.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.Tips.WaitingTipsView;

/**
 * Shown on the register while the customer picks a tip on the customer display (a WaitingTipsView
 * in a popup): the cashier can skip the tip (0) or go back.
 */
public class WaitingTipsPopupFragment extends PopupFragment {

    public interface EventListener {
        void onTipAmountSelected(double amount);

        void onTipsBackButtonClick();
    }

    /**
     * Handed to the WaitingTipsView before its listener is attached; it may be null if show was
     * given null.
     */
    private PaymentMethod mPaymentMethod;
    private EventListener mListener;

    public static WaitingTipsPopupFragment show(FragmentManager fragmentManager, PaymentMethod paymentMethod, EventListener listener) {
        WaitingTipsPopupFragment popup = new WaitingTipsPopupFragment();
        popup.mPaymentMethod = paymentMethod;
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WaitingTipsView view = new WaitingTipsView(inflater.getContext(), null);
        view.setPaymentMethod(mPaymentMethod);
        view.setEventListener(new WaitingTipsView.EventListener() {
            @Override
            public void onTipAmountSelected(double tipAmount) {
                // Closed before forwarding, so the listener's next screen is not covered by this
                // popup.
                close();
                if (mListener != null) {
                    mListener.onTipAmountSelected(tipAmount);
                }
            }

            @Override
            public void onBackButtonClick() {
                // Back follows the same order: dismiss first, then notify.
                close();
                if (mListener != null) {
                    mListener.onTipsBackButtonClick();
                }
            }
        });
        return view;
    }

    public void close() {
        // Allowing state loss lets the popup close even when an event arrives after the host's
        // state was saved.
        dismissAllowingStateLoss();
    }
}
