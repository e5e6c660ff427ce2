/*
 * Wraps a CharityFragment in a popup. show stores the settings and listener on a new instance and
 * shows it. onViewCreated places the child in a bare container once the view exists. Both outcomes
 * from the child first close the popup and then tell this popup's listener. The order argument is
 * not passed on.
 */
package com.velmeren.UI.Shared.Charity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * The donation prompt on the register itself (no customer display): a CharityFragment in a popup
 * that closes on a chosen amount or on back, then tells its listener.
 */
public class CharityPopupFragment extends PopupFragment implements CharityFragment.EventListener {

    public interface EventListener {
        void onCharityAmountSelected(double amount);

        void onCharityBackButtonClick();
    }

    private DBCompany.CharitySettings mCharitySettings;
    private EventListener mListener;

    /**
     * Returns the popup so the caller can close it later through close.
     */
    public static CharityPopupFragment show(FragmentManager fragmentManager, DBCompany.CharitySettings settings, EventListener listener) {
        CharityPopupFragment popup = new CharityPopupFragment();
        popup.mCharitySettings = settings;
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // The generated id lets the child transaction target this container, which has no id from
        // a layout.
        layout.setId(View.generateViewId());
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CharityFragment charityFragment = new CharityFragment();
        charityFragment.setCharitySettings(mCharitySettings);
        charityFragment.setListener(this);
        // commitNow places the child at once, so it is in place before onViewCreated returns.
        getChildFragmentManager().beginTransaction().replace(view.getId(), charityFragment).commitNow();
    }

    public void close() {
        // Allows state loss so closing from a click does not throw if the state has already been
        // saved.
        dismissAllowingStateLoss();
    }

    //
    // CharityFragment.EventListener implementation
    //
    @Override
    public void onCharityAmountSelected(double amount, DBOrder order) {
        // Closed before notifying, so the popup is already being dismissed when the listener runs.
        close();
        if (mListener != null) {
            mListener.onCharityAmountSelected(amount);
        }
    }

    @Override
    public void onBackButtonClick() {
        // Back also closes the popup first, then reports through the separate back callback rather
        // than as an amount.
        close();
        if (mListener != null) {
            mListener.onCharityBackButtonClick();
        }
    }
}
