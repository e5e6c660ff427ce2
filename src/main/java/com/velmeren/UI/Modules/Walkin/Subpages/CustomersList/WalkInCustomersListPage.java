/*
 * Embeds the walk-in customer list fragment in a navigation container and turns its events into
 * the page's own listener calls. A search string given to the page is passed to the list, either
 * right away or when onCreate creates the list. When the first web search after that finishes, the
 * page re-queries local customers for the same string. With no match it asks for a new customer
 * with that phone, with exactly one match it selects that customer, and with several it leaves the
 * choice to the user.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.CustomersList;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class WalkInCustomersListPage
        extends WalkInBasePageFragment
        implements CustomerListFragment.CustomersWebSearchListener {

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onNewCustomerWithSearchingPhone(String phone);
        void onCustomerSelected(DBCustomer dbCustomer);
    }

    /**
     * True from setStringToSearch until the next onWebSearchFinished, so only the first web result
     * after a new string is acted on.
     */
    private boolean isSearching;
    private WalkInCustomersListFragment mCustomerListFragment;
    private String mStringToSearch;

    private CustomerListFragment.EventListener mCustomerListEventListener = new WalkInCustomersListFragment.EventListener() {
        @Override
        public void onCancelButtonPressed(){
            if (getListener() != null){
                getListener().onCancelButtonPressed(WalkInCustomersListPage.this);
            }
        }

        public void onCustomerListCustomerSelected(CustomerListFragment listFragment, DBCustomer customer) {
            DBWalkIn walkIn = getWalkIn();
            boolean isEnableSubCustomer = walkIn != null && walkIn.enableSubContact;
            DBCustomer parentCustomer = customer.getParentCustomer();
            // Example: with sub-contacts enabled on the walk-in, picking a sub-customer whose
            // parent exists returns the parent. Otherwise the picked customer itself is returned.
            DBCustomer customerToReturn = isEnableSubCustomer && parentCustomer != null ? parentCustomer : customer;
            if (getListener() != null) {
                getListener().onCustomerSelected(customerToReturn);
            }
            mCustomerListFragment.selectCustomer(null);
        }
    };

    public String getStringToSearch() {
        return this.mStringToSearch;
    }

    /**
     * Works before or after onCreate. If the list does not exist yet, onCreate passes the stored
     * string to it.
     */
    public void setStringToSearch(String stringToSearch) {
        mStringToSearch = stringToSearch;
        this.isSearching = true;
        if (this.mCustomerListFragment != null) {
            this.mCustomerListFragment.setStringToSearch(this.getStringToSearch());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list and its navigation container are created only once per page instance.
        if (mCustomerListFragment == null) {
            mCustomerListFragment = new WalkInCustomersListFragment();
            mCustomerListFragment.setListener(mCustomerListEventListener);
            mCustomerListFragment.setWebSearchListener(this);
            mCustomerListFragment.setStringToSearch(this.getStringToSearch());

            NavigationFragment childFragment = new NavigationFragment();
            childFragment.setType(NavigationFragment.NavigationType.EMBEDDED);
            childFragment.pushFragmentAnimated(mCustomerListFragment, false);
            getChildFragmentManager().beginTransaction().replace(R.id.customerListContainer, childFragment).commit();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_walk_in_customer_list, container, false);



        return view;
    }

    public EventListener getListener() {
        return (WalkInCustomersListPage.EventListener) super.getListener();
    }

    @Override
    public void onWebSearchFinished(Object results) {
        if (!this.isSearching) {
            return;
        }
        // Cleared before the checks below, so a failed or skipped result still ends this search.
        this.isSearching = false;
        String phone = this.getStringToSearch();
        if (results instanceof Exception || getListener() == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // The results object is not read. Local data is queried again with the same string through
        // the list's query.
        Cursor cursor = this.mCustomerListFragment.getSearchCursor(phone);
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        switch (cursor.getCount()) {
            case 0:
                cursor.close();
                getListener().onNewCustomerWithSearchingPhone(phone);
                break;

            case 1:
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                // Both the id and the mobileId are read and the cursor is closed before the
                // lookup, because either value may identify the stored customer.
                int customerId = cursor.getInt(cursor.getColumnIndex("id"));
                long customerMId = cursor.getLong(cursor.getColumnIndex("mobileId"));
                cursor.close();
                DBCustomer customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMId);

                if (customer == null) {
                    return;
                }
                getListener().onCustomerSelected(customer);
                break;

            default:
                // Several matches: the cursor is only closed, and the user chooses from the list.
                cursor.close();
                break;
        }
    }
}
