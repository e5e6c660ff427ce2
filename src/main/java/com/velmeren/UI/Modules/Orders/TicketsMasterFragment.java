package com.velmeren.UI.Modules.Orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialogHelper;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The Orders (tickets) module: the list of orders beside the details of the selected one, whose
 * actions (refund, void, shipping) are handled here.
 */
public class TicketsMasterFragment extends ModuleDetailFragment
        implements TicketsFragment.EventListener, TicketDetailsFragment.EventListener {

    private TicketsFragment mTicketsFragment = new TicketsFragment();
    private final TicketDetailsFragment mDetailsFragment = new TicketDetailsFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tickets_master, container, false);

        // A new list each time the module shows: the list shown before, added again, brings back its
        // old view state, where the option items' spinners (one id in each) all take the last one's
        // row, and the filter boxes read "Select" over their values.
        mTicketsFragment = new TicketsFragment();
        mTicketsFragment.setListener(this);
        mDetailsFragment.setListener(this);

        // The details page shows its title ("#798") and its actions button in the bar of an
        // embedded navigation, a new one each time, as the page was taken out with the last one.
        NavigationFragment detailsNavigation = new NavigationFragment();
        detailsNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        detailsNavigation.pushFragmentAnimated(mDetailsFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.list_container, mTicketsFragment)
                .replace(R.id.details_container, detailsNavigation)
                .commit();
        return view;
    }

    private void reloadOrders() {
        mTicketsFragment.reloadSearchResults();
        if (mDetailsFragment.getOrder() != null) {
            mDetailsFragment.refreshOrder();
        }
    }

    // TicketsFragment.EventListener

    @Override
    public void onOrderSelected(DBOrder order) {
        mDetailsFragment.setOrder(order);
    }

    @Override
    public void onReloadSearchData() {
        mDetailsFragment.setOrder(null);
    }

    @Override
    public void onDataDidChange(TicketsFragment fragment) {
        if (mDetailsFragment.getOrder() != null) {
            mDetailsFragment.refreshOrder();
        }
    }

    @Override
    public void onOrderStatusChanged(DBOrder order, boolean isNextStatus) {
        // The list's forward and back buttons (pickup and delivery columns) step the shipping status.
        Shipping.Type type = order.getShippingOption();
        TicketActionHelper.setShippingStatus(order, isNextStatus ? order.getShippingStatus().getNext(type) : order.getShippingStatus().getPrevious(type));
        if (order == mDetailsFragment.getOrder()) {
            mDetailsFragment.refreshOrder();
        }
    }

    @Override
    public void onShippingProgressRequested(DBOrder order) {
        onShippingStatusUpdateRequested(order);
    }

    // TicketDetailsFragment.EventListener

    @Override
    public void onOrderVoided(DBOrder order) {
        reloadOrders();
    }

    @Override
    public void onOrderRefundRequested(DBOrder order) {
        RefundDialogHelper.showRefundDialogForOrder(getChildFragmentManager(), order);
    }

    @Override
    public void onShippingStatusUpdateRequested(DBOrder order) {
        TicketActionHelper.showChangeStatusDialog(getActivity(), order, unchanged -> {
            if (!unchanged) {
                reloadOrders();
            }
        });
    }

    @Override
    public void onShippingCancelRequested(DBOrder order) {
        TicketActionHelper.onShippingCancelRequested(getActivity(), order, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                reloadOrders();
            }
        });
    }
}
