package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A tab of the customer detail page: it is given the shown customer, and asks the server for the
 * customer's data of this tab when the tab comes into view.
 */
public class CustomerSubPageFragment extends ICFragment {
    private DBCustomer mCustomer;

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    /** Loads this tab's server data for the customer; tabs without server data do nothing. */
    protected void requestRemoteDataIfNeeded() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mCustomer != null) {
            requestRemoteDataIfNeeded();
        }
    }
}
