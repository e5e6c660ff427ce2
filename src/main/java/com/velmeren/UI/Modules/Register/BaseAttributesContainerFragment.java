/*
 * Wraps an attributes fragment supplied by a subclass and forwards the order item, waiver requests
 * and resets to it. It also builds that fragment's navigation bar: a title, a cancel button and a
 * save button that is shown or hidden. Subclasses supply the layout, the attributes fragment and
 * both click listeners. The buttons are created in onCreateView and then placed in onViewCreated.
 * Each close resets the container and the inner fragment, then notifies the listener, then
 * broadcasts PRODUCT_ATTRIBUTES_CLOSE.
 */
package com.velmeren.UI.Modules.Register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public abstract class BaseAttributesContainerFragment extends RegisterSubPageFragment {

    /**
     * Broadcast action sent by notifyListenerOnCloseEvent after the listener has been notified.
     */
    public static final String PRODUCT_ATTRIBUTES_CLOSE = "PRODUCT_ATTRIBUTES_CLOSE";
    public static final String PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE = "PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE";

    protected FontRobotoMediumGlyphButton mCancelButton;
    protected FontRobotoMediumGlyphButton mDoneButton;

    protected final NavigationFragment mAttributesNavigation = new NavigationFragment();

    public DBOrderItem getOrderItem() {
        return getAttributesFragment().getOrderItem();
    }

    /**
     * Before the view exists, only the item is stored; onViewCreated builds the navigation items
     * later, so the save button's visibility always reflects the current item.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        getAttributesFragment().setOrderItem(orderItem);
        if (getView() != null) {
            setupNavigationItems();
        }
    }

    public void requestSignWaiver(DBOrderItem orderItem, boolean isInitializedFromCart) {
        BaseAttributesFragment baseAttributesFragment = getAttributesFragment();
        // The item is stored on the attributes fragment first, so that fragment already holds the
        // same item when the waiver request runs.
        baseAttributesFragment.setOrderItem(orderItem);
        baseAttributesFragment.requestSignWaiver(orderItem, isInitializedFromCart);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        getAttributesFragment().resetToInitialState();
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        // Both this container and the inner fragment are reset before the listener and broadcast
        // receivers learn of the close.
        resetToInitialState();
        super.notifyListenerOnCloseEvent();
        BroadcastManager.sendBroadcast(new Intent(PRODUCT_ATTRIBUTES_CLOSE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        // The buttons are created in code from theme style attributes, not from the layout, so
        // they exist before onViewCreated calls setupNavigationItems.
        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mDoneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        mDoneButton.setText(com.velmeren.R.string.save);
        // When the auto-save setting is on, the cancel button is labelled close instead of cancel.
        mCancelButton.setText(Settings.getBool("AUTO_SAVE_ITEM_CHANGES") ? com.velmeren.R.string.app_general_close : com.velmeren.R.string.app_general_cancel);

        mCancelButton.setOnClickListener(getOnCancelListener());
        mDoneButton.setOnClickListener(getOnDoneListener());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupNavigationItems();
    }

    public void setupNavigationItems() {
        getAttributesFragment().getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        getAttributesFragment().getNavigationItem().setTitle(com.velmeren.R.string.product_details);
        getAttributesFragment().getNavigationItem().setLeftButton(mCancelButton);

        DBOrderItem item = getOrderItem();

        // Worked cases: setting on and item eligible gives autoSaveEnabled true, so save is hidden
        // unless the item is a refund. Setting off, or a null item, gives autoSaveEnabled false,
        // so save is shown.
        boolean isRefund = item != null && getOrderItem().isRefund();
        boolean isEligibleForAutoSave = item != null && item.isEligibleForAutoSave();
        boolean autoSaveEnabled = Settings.getBool("AUTO_SAVE_ITEM_CHANGES") && isEligibleForAutoSave;
        boolean shouldShowSaveButton = !autoSaveEnabled || isRefund;

        getAttributesFragment().getNavigationItem().setRightButton(shouldShowSaveButton ? mDoneButton : null);
    }

    protected abstract int getLayoutResourceId();
    protected abstract View.OnClickListener getOnCancelListener();
    protected abstract View.OnClickListener getOnDoneListener();
    protected abstract BaseAttributesFragment getAttributesFragment();
}
