/*
 * show creates a popup holding the listener and displays it through PopupFragment.show.
 * onCreateView builds a WaitingSignatureView in code and relays its skip and cancel events to the
 * stored listener, dismissing itself first.
 */
package com.velmeren.UI.Shared.Signature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * The popup form of WaitingSignatureView; its listener's choices close it.
 */
public class WaitingSignaturePopup extends PopupFragment {

    /**
     * Set only by show. It may be null, in which case the popup just closes.
     */
    private WaitingSignatureView.EventListener mListener;

    public static WaitingSignaturePopup show(FragmentManager fragmentManager, PaymentMethod paymentMethod,
                                             WaitingSignatureView.EventListener listener) {
        WaitingSignaturePopup popup = new WaitingSignaturePopup();
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WaitingSignatureView view = new WaitingSignatureView(inflater.getContext(), null);
        view.setEventListener(new WaitingSignatureView.EventListener() {
            @Override
            public void onSkipSignature() {
                // The popup is dismissed before the listener runs, so whatever the listener opens
                // does not appear beneath it.
                close();
                if (mListener != null) {
                    mListener.onSkipSignature();
                }
            }

            @Override
            public void onCancel() {
                close();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        return view;
    }

    public void close() {
        // Allowing state loss lets a choice made after the host's state is saved still dismiss the
        // popup.
        dismissAllowingStateLoss();
    }
}
