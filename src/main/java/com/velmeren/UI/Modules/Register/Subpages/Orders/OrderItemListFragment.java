/*
 * Lists one customer's stored order items as text rows, each with date, quantity, name and line
 * total. setCustomer, requestRemoteDataIfNeeded and onCreateView all go through reloadData, which
 * runs a fresh query through loadItems. reloadData does nothing while there is no list view, so a
 * customer set before onCreateView is shown once the view is created.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything a customer bought (order items), newest first.
 */
public class OrderItemListFragment extends ICFragment {

    /**
     * May be null, and then loadItems returns an empty list and the empty view shows.
     */
    private DBCustomer mCustomer;
    private ListView mListView;

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        reloadData();
    }

    /**
     * The items come with the orders sync; the list shows what is stored.
     */
    public void requestRemoteDataIfNeeded() {
        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list_items, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setEmptyView(view.findViewById(R.id.empty_text_view));
        reloadData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the reference cleared, setCustomer only stores the customer until a new view is
        // created.
        mListView = null;
    }

    static List<DBOrderItem> loadItems(DBCustomer customer) {
        if (customer == null) {
            return new ArrayList<>();
        }
        // Matches either the server id or the mobile id. A null server id is bound as 0, so the
        // mobile id alone can match. Deleted items are excluded.
        return new Select().from(DBOrderItem.class)
                .where("isDeleted = 0")
                .and("(customerId = ? OR customerMobileId = ?)", customer.id == null ? 0 : customer.id, customer.mobileId)
                .orderBy("createdOn DESC")
                .execute();
    }

    private void reloadData() {
        if (mListView == null) {
            return;
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        List<String> titles = new ArrayList<>();
        for (DBOrderItem item : loadItems(mCustomer)) {
            // Items without a createdOn date show an empty date instead of failing in the
            // formatter.
            String date = item.createdOn != null ? dateFormat.format(item.createdOn) : "";
            titles.add(String.format("%s  %s x %s  %s", date, Money.formatDecimal(item.quantity), item.getDisplayName(), Money.formatCurrency(item.getTotal())));
        }
        // A new adapter is built on every reload; the rows have no click handling.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }
}
