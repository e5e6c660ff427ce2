/*
 * Wraps a CustomerPrepaidPackagesFragment as a child and forwards the customer and remote-data
 * requests to it. Each view creation hides the child's navigation item and places the child in the
 * container.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.PrepaidPackages.CustomerPrepaidPackagesFragment;

/**
 * The customer's prepaid packages tab.
 */
public class CustomerPrepaidPackagesSubFragment extends CustomerSubPageFragment {
    /**
     * One instance lives as long as this tab, so setCustomer can forward to it before any view is
     * created.
     */
    private final CustomerPrepaidPackagesFragment mPackagesFragment = new CustomerPrepaidPackagesFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mPackagesFragment.setCustomer(customer);
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mPackagesFragment.requestRemoteDataIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_tab_container, container, false);
        mPackagesFragment.getNavigationItem().setVisible(false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mPackagesFragment).commit();
        return view;
    }
}
