/*
 * show stores the tips info and the listener on a new popup. onCreateView builds a TipsView and
 * gives it the popup's child fragment manager, the tips info when there is one, and an inner
 * listener. That inner listener dismisses the popup and then forwards the event, renaming the
 * view's back event to onTipsBackButtonClick.
 */
package com.velmeren.UI.Shared.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.Tips.TipsView;

/**
 * The tip choice on the register itself (no customer display): a TipsView in a popup. The popup
 * closes on a chosen amount or on back, then tells its listener.
 */
public class TipsPopupFragment extends PopupFragment {

    public interface EventListener {
        /**
         * Receives the amount exactly as TipsView reported it.
         */
        void onTipAmountSelected(double amount);

        void onTipsBackButtonClick();
    }

    /**
     * Set only by show; when it is null, TipsView never receives tips info.
     */
    private TipsInfo mTipsInfo;
    private EventListener mListener;

    public static TipsPopupFragment show(FragmentManager fragmentManager, TipsInfo tipsInfo, EventListener listener) {
        TipsPopupFragment popup = new TipsPopupFragment();
        popup.mTipsInfo = tipsInfo;
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TipsView view = new TipsView(inflater.getContext(), null);
        // The TipsView uses the popup's child manager rather than the activity's.
        view.setFragmentManager(getChildFragmentManager());
        if (mTipsInfo != null) {
            view.setTipsInfo(mTipsInfo);
        }
        view.setListener(new TipsView.EventListener() {
            @Override
            public void onTipAmountSelected(double tipAmount) {
                // Dismissed first, so the listener acts once the popup is already closing.
                close();
                if (mListener != null) {
                    mListener.onTipAmountSelected(tipAmount);
                }
            }

            @Override
            public void onBackButtonClick() {
                // Back closes the popup just as a chosen amount does, then tells the listener.
                close();
                if (mListener != null) {
                    mListener.onTipsBackButtonClick();
                }
            }
        });
        return view;
    }

    public void close() {
        // Allowing state loss lets the popup close even after the host's state is saved.
        dismissAllowingStateLoss();
    }
}
