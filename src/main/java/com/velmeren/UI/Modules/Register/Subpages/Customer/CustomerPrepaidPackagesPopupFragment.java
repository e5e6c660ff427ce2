/*
 * Shows a customer's prepaid packages in a full-screen-flagged popup sized to 60% of display width
 * and 80% of height. The popup hosts its own navigation stack holding a prepaid packages fragment
 * with a cancel button. A selected package item is passed to the listener, and the popup then
 * dismisses. setCustomer must be called before the view is created, or the popup dismisses itself
 * right away.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.PrepaidPackages.CustomerPrepaidPackagesFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerPrepaidPackagesPopupFragment extends PopupFragment
        implements CustomerPrepaidPackagesFragment.EventListener {
    private CustomerPrepaidPackagesFragment mCustomerPrepaidPackagesFragment;
    private DBCustomer mCustomer;

    private EventListener mListener;

    /**
     * The inner fragment is built here so setCustomer can forward the customer and start loading
     * before the view exists.
     */
    public CustomerPrepaidPackagesPopupFragment() {
        mCustomerPrepaidPackagesFragment = new CustomerPrepaidPackagesFragment();
    }

    /**
     * Also asks the inner fragment to fetch remote data if it needs it, so loading can start
     * before the popup is shown.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        mCustomerPrepaidPackagesFragment.setCustomer(customer);
        mCustomerPrepaidPackagesFragment.requestRemoteDataIfNeeded();
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    protected float getDisplayWidthPercent() { return 0.6f; }

    @Override
    protected float getDisplayHeightPercent() { return 0.8f; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_customer_prepaid_packages_popup, container, false);
        // Without a customer there is nothing to list, so the popup closes and returns the empty
        // inflated layout.
        if (mCustomer == null) {
            dismiss();
            return rootView;
        }
        NavigationFragment navigationFragment = new NavigationFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mCustomerPrepaidPackagesFragment.getNavigationItem().setTitle("Prepaid orders for " + mCustomer.getFullName());
        mCustomerPrepaidPackagesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerPrepaidPackagesFragment.getNavigationItem().setLeftButton(cancelButton);

        mCustomerPrepaidPackagesFragment.setListener(this);
        navigationFragment.pushFragmentAnimated(mCustomerPrepaidPackagesFragment, false);

        // Sets the customer on the inner fragment again after pushing it onto the new navigation
        // stack.
        mCustomerPrepaidPackagesFragment.setCustomer(mCustomer);

        // The navigation fragment is placed in the layout's navigation_container through the child
        // fragment manager, so it belongs to this popup.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, navigationFragment).commit();

        return rootView;
    }

    /**
     * Interface for returning data to activity/fragment, which is calling this pop-up
     */
    public interface EventListener {
        void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem);
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString()
                    + " must implement EventListener");
        }
    }

    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem) {
        if (mListener != null) {
            mListener.onPrepaidPackageItemSelected(orderPackageItem);
        }

        dismiss();
    }
}
