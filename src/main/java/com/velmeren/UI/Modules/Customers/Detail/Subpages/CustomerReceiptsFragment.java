/*
 * Customer detail subpage for receipts, hosting an orders list fragment and passing it the
 * customer and remote loading requests. Unlike the other subpages here, the child is created in
 * onViewCreated, or taken from the container when the child fragment manager already holds one, so
 * each use before that first checks for null. A message view shows an access notice when the
 * current user lacks the permission checked in invalidateView.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrdersListFragment;

public class CustomerReceiptsFragment extends CustomerSubPageFragment {
    private TextView mPageTextView;
    /**
     * Null until onViewCreated runs.
     */
    private OrdersListFragment mOrdersFragment;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        if (mOrdersFragment != null) {
            // Before the view exists the customer is only stored, and onViewCreated passes it to a
            // newly created child.
            mOrdersFragment.setCustomer(getCustomer());
        }
        invalidateView();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        if (mOrdersFragment != null) {
            mOrdersFragment.requestRemoteDataIfNeeded();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
        // An empty container means this is the first creation; otherwise the fragment already in
        // the container is reused, and the cast assumes it is an OrdersListFragment.
        if (fragment == null) {
            mOrdersFragment = new OrdersListFragment();
            mOrdersFragment.setCustomer(getCustomer());
            getChildFragmentManager().beginTransaction().replace(R.id.container, mOrdersFragment).commit();
        } else {
            mOrdersFragment = (OrdersListFragment) fragment;
        }

        invalidateView();
    }

    @UiThread
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // When the permission is missing the message shows the tickets access text; otherwise it
        // is cleared and hidden.
        boolean hasAccessToPage = DBEmployee.hasPermissionForCurrentUser(69);
        mPageTextView.setVisibility(hasAccessToPage ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasAccessToPage ? R.string.empty : R.string.check_access_tickets_page);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the message view that invalidateView uses, which is why that method returns early
        // while getView() is null.
        View root = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        mPageTextView = root.findViewById(R.id.customer_subpage_text_view);
        return root;
    }
}
