/*
 * Customer detail subpage listing a customer's order items by hosting an order item list fragment
 * in its container. The customer and remote loading requests pass straight through to that child.
 * A message view shows an access notice when the current user lacks the permission checked in
 * invalidateView.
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

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrderItemListFragment;

public class CustomerOrderItemsFragment extends CustomerSubPageFragment {

    /**
     * Created together with this fragment, so setCustomer can forward the customer before any view
     * exists.
     */
    private final OrderItemListFragment mOrderItemListFragment = new OrderItemListFragment();
    private TextView mPageTextView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mOrderItemListFragment.setCustomer(customer);
        invalidateView();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mOrderItemListFragment.requestRemoteDataIfNeeded();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same child instance is placed again each time the view is created.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mOrderItemListFragment)
                .commit();

        invalidateView();
    }

    @UiThread
    private void invalidateView() {
        // mPageTextView is bound only in onCreateView, so calls from setCustomer made before the
        // view exists return here.
        if (getView() == null) {
            return;
        }

        boolean hasAccessToPage = DBEmployee.hasPermissionForCurrentUser(69);
        // Only the message view is toggled; the list container stays visible either way.
        mPageTextView.setVisibility(hasAccessToPage ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasAccessToPage ? R.string.empty : R.string.check_access_tickets_page);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        mPageTextView = root.findViewById(R.id.customer_subpage_text_view);
        return root;
    }
}
