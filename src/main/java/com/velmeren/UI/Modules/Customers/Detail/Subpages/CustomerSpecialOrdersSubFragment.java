/*
 * Loads the customer's special orders from the database into a list that backs both the rows and
 * the click handler. Open orders show by name, the others through the done string. reloadData runs
 * from setCustomer and from onCreateView, since either may come first, and returns early until
 * both the list view and a customer exist. A tap on an open order broadcasts the register module's
 * activation with the order under the specialOrder key, and taps on other orders do nothing.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's special orders tab: items ordered in for the customer, newest first; an open
 * one not yet rung up is checked out in the register on a tap.
 */
public class CustomerSpecialOrdersSubFragment extends CustomerSubPageFragment {
    /**
     * Cleared and refilled on each reload in the same order as the adapter rows, so a click
     * position indexes it directly.
     */
    private final List<DBSpecialOrder> mSpecialOrders = new ArrayList<>();
    private ListView mListView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        view.findViewById(R.id.popup_title_text_view).setVisibility(View.GONE);
        view.findViewById(R.id.popup_close_button).setVisibility(View.GONE);
        TextView emptyView = view.findViewById(R.id.popup_empty_text_view);
        emptyView.setText(R.string.customer_no_special_orders);
        mListView = view.findViewById(R.id.popup_list_view);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener((parent, v, position, id) -> {
            DBSpecialOrder specialOrder = mSpecialOrders.get(position);
            if (isOpen(specialOrder)) {
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                        .putUserInfo("specialOrder", specialOrder)
                        .broadcast();
            }
        });
        reloadData();
        return view;
    }

    static boolean isOpen(DBSpecialOrder specialOrder) {
        // Open means status OPEN and linked to no order by either the orderId or the orderMId; the
        // null check guards the status comparison that follows.
        return specialOrder.statusId != null && specialOrder.statusId == DBSpecialOrder.SpecialOrderStatus.OPEN.getId()
                && specialOrder.orderId == null && specialOrder.orderMId == null;
    }

    private void reloadData() {
        DBCustomer customer = getCustomer();
        if (mListView == null || customer == null) return;
        mSpecialOrders.clear();
        // Matches by mobile id or by server id, with -1 bound when the customer has no server id;
        // the newest orders come first.
        mSpecialOrders.addAll(new Select().from(DBSpecialOrder.class)
                .where("isDeleted = 0")
                .and("(customerMobileId = ? OR customerId = ?)", customer.mobileId, customer.id == null ? -1 : customer.id)
                .orderBy("createdDate DESC")
                .execute());
        List<String> rows = new ArrayList<>();
        for (DBSpecialOrder specialOrder : mSpecialOrders) {
            rows.add(isOpen(specialOrder) ? specialOrder.name : getString(R.string.customer_special_order_done, specialOrder.name));
        }
        mListView.setAdapter(new ArrayAdapter<>(mListView.getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
