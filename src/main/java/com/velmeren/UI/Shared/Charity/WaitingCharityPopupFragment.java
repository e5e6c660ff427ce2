/*
 * Hands the cashier's choice back through the same listener the charity popup uses: the static
 * show sets the listener before the popup is shown, and each button closes the popup before
 * reporting, so skipping reaches the caller as a chosen amount of 0.
 */
package com.velmeren.UI.Shared.Charity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * Shown on the register while the customer chooses a donation on the customer display: the cashier
 * can skip it (0) or go back.
 */
public class WaitingCharityPopupFragment extends PopupFragment {

    private CharityPopupFragment.EventListener mListener;

    public static WaitingCharityPopupFragment show(FragmentManager fragmentManager, CharityPopupFragment.EventListener listener) {
        WaitingCharityPopupFragment popup = new WaitingCharityPopupFragment();
        // Kept only in this field; with a null listener both buttons just close the popup.
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_waiting_charity, container, false);

        view.findViewById(R.id.skipButton).setOnClickListener(v -> {
            close();
            if (mListener != null) {
                mListener.onCharityAmountSelected(0.0);
            }
        });
        view.findViewById(R.id.back_button).setOnClickListener(v -> {
            close();
            if (mListener != null) {
                mListener.onCharityBackButtonClick();
            }
        });
        return view;
    }

    public void close() {
        // Dismisses even after the fragment manager has saved its state, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
    }
}
