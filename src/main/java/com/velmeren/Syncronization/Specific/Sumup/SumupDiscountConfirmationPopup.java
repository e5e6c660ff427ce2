/*
 * Wraps the discount confirmation fragment in a non-cancelable popup with its own navigation
 * stack. The constructor creates one confirmation fragment and one navigation fragment for the
 * popup's lifetime. The selection and listener setters forward straight to that fragment. The
 * discount list is only held here until onCreateView copies it in, so it must be set before the
 * view is created.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class SumupDiscountConfirmationPopup extends PopupFragment {
    private final SumupDiscountConfirmationFragment mSumupDiscountConfirmationFragment;
    private final NavigationFragment mNavigationFragment;
    /**
     * Held by reference only and passed to the fragment when onCreateView runs. A later
     * setAvailableDiscounts has no effect until the view is recreated, and a null value at that
     * point makes the fragment's addAll throw.
     */
    private List<SumupDiscountConfirmationFragment.DiscountInfo> mAvailableDiscounts;

    public SumupDiscountConfirmationPopup() {
        mSumupDiscountConfirmationFragment = new SumupDiscountConfirmationFragment();
        mNavigationFragment = new NavigationFragment();
    }

    public String getSelectedDiscountId() {
        return mSumupDiscountConfirmationFragment.getSelectedDiscountId();
    }

    public void setSelectedDiscountId(String selectedDiscountDescription) {
        mSumupDiscountConfirmationFragment.setSelectedDiscountId(selectedDiscountDescription);
    }

    public void setSelectedDiscountName(String selectedDiscountName) {
        mSumupDiscountConfirmationFragment.setSelectedDiscountName(selectedDiscountName);
    }

    public SumupDiscountConfirmationFragment.EventListener getEventListener() {
        return mSumupDiscountConfirmationFragment.getEventListener();
    }

    public void setEventListener(SumupDiscountConfirmationFragment.EventListener listener) {
        this.mSumupDiscountConfirmationFragment.setEventListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.setCancelable(false);

        // The title and discount list are applied each time the view is created, before the
        // fragment is pushed, so its own onCreateView already sees them.
        mSumupDiscountConfirmationFragment.getNavigationItem().setTitle(R.string.discount_chosen);
        mSumupDiscountConfirmationFragment.setAvailableDiscounts(mAvailableDiscounts);

        // The fragment becomes the navigation root without animation, then the navigation fragment
        // is placed into R.id.container of this popup's layout.
        mNavigationFragment.pushFragmentAnimated(mSumupDiscountConfirmationFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return view;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.45f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.70f;
    }

    public void setAvailableDiscounts(List<SumupDiscountConfirmationFragment.DiscountInfo> availableDiscounts) {
        this.mAvailableDiscounts = availableDiscounts;
    }

    public List<SumupDiscountConfirmationFragment.DiscountInfo> getAvailableDiscounts() {
        return mAvailableDiscounts;
    }
}
