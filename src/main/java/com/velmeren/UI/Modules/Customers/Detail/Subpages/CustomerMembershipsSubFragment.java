/*
 * Customer detail subpage for memberships, hosting a header fragment for status choices above a
 * memberships list fragment. The customer comes in through setCustomer and is handed to the list.
 * The header's status selection reaches this class through its listener and is forwarded to the
 * list, and remote loading is also delegated to the list. Both child fragments are created once,
 * together with this object, and are reused whenever the view is rebuilt.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Memberships.CustomerMembershipsFragment;
import com.velmeren.UI.Modules.Customers.Memberships.CustomerMembershipsHeaderFragment;

public class CustomerMembershipsSubFragment extends CustomerSubPageFragment implements CustomerMembershipsHeaderFragment.EventListener {

    final CustomerMembershipsHeaderFragment mMembershipsHeaderFragment = new CustomerMembershipsHeaderFragment();
    final CustomerMembershipsFragment mMembershipsFragment = new CustomerMembershipsFragment();

    private LinearLayout mContentLayout;
    private TextView mPageTextView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        // invalidateView returns early until the view exists, so this can be called before
        // onCreateView.
        mMembershipsFragment.setCustomer(customer);
        invalidateView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_membershps_sub_page, container, false);

        mPageTextView = root.findViewById(R.id.memberships_subpage_text_view);
        mContentLayout = root.findViewById(R.id.content_layout);

        mMembershipsFragment.getNavigationItem().setVisible(false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mMembershipsFragment).commit();

        // Both children report to this class; status choices from the header come back through
        // onMembershipStatusSelected.
        mMembershipsHeaderFragment.setListener(this);
        mMembershipsFragment.setListener(this);
        mMembershipsHeaderFragment.getNavigationItem().setVisible(false);
        mMembershipsFragment.getNavigationItem().setVisible(false);

        // Puts the header and the list into their containers. Their navigation items are hidden
        // before they attach.
        getChildFragmentManager().beginTransaction().replace(R.id.header, mMembershipsHeaderFragment).replace(R.id.container, mMembershipsFragment).commit();

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    @UiThread
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        boolean hasAccessToPage = true; // TODO: find out appropriate permission to access this page
        // The content and the message view exclude each other: one is VISIBLE and the other GONE,
        // and the message is set to the empty string while the content shows.
        mContentLayout.setVisibility(hasAccessToPage ? View.VISIBLE : View.GONE);
        mPageTextView.setVisibility(hasAccessToPage ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasAccessToPage ? R.string.empty : R.string.check_access_appointments_page);
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mMembershipsFragment.requestRemoteDataIfNeeded();
    }

    /**
     * super is not called, so the base class's handling of visibility hints is skipped entirely.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // by default, handle visibility of the subpage fragment via `requestRemoteDataIfNeeded`
    }

    @Override
    public void onMembershipStatusSelected(DBMembershipInfo.Status selectedStatus) {
        mMembershipsFragment.onMembershipStatusSelected(selectedStatus);
    }
}
