/*
 * Shows the open special orders that are not yet attached to an order, and on a tap broadcasts
 * activation of the company's register module with the chosen order as user info. mSpecialOrders
 * holds the loaded rows in display order, so a list position indexes it directly. reloadData runs
 * when the view is created and again in onActivated, so the list reflects changes made while the
 * module was away.
 */
package com.velmeren.UI.Modules.SpecialOrders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Special orders module: the open special orders (items ordered in for a customer); a tap
 * checks the order out at the register.
 */
public class SpecialOrdersFragment extends ModuleDetailFragment {

    private ListView mListView;
    private final List<DBSpecialOrder> mSpecialOrders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_orders, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setEmptyView(view.findViewById(R.id.empty_text_view));
        // The position indexes mSpecialOrders because the adapter titles are built from that list
        // in the same order.
        mListView.setOnItemClickListener((parent, itemView, position, id) -> checkOut(mSpecialOrders.get(position)));
        reloadData();
        return view;
    }

    @Override
    public void onActivated() {
        super.onActivated();
        reloadData();
    }

    /**
     * Open orders only: not deleted, status OPEN, linked to no order by either orderId or
     * orderMId, and sorted oldest first by createdDate.
     */
    static List<DBSpecialOrder> loadOpenSpecialOrders() {
        return new Select().from(DBSpecialOrder.class)
                .where("isDeleted = 0")
                .and("statusId = ?", DBSpecialOrder.SpecialOrderStatus.OPEN.getId())
                .and("orderId IS NULL AND orderMId IS NULL")
                .orderBy("createdDate")
                .execute();
    }

    private void reloadData() {
        // onActivated can run before onCreateView has set the list, so nothing is loaded until the
        // view exists.
        if (mListView == null) {
            return;
        }
        mSpecialOrders.clear();
        mSpecialOrders.addAll(loadOpenSpecialOrders());

        List<String> titles = new ArrayList<>();
        for (DBSpecialOrder specialOrder : mSpecialOrders) {
            DBCustomer customer = specialOrder.getCustomer();
            // With a linked customer the title is "order name (customer full name)"; without one
            // only the order name shows.
            titles.add(customer != null ? String.format("%s (%s)", specialOrder.name, customer.getFullName()) : specialOrder.name);
        }
        // A new adapter on each reload replaces every old row at once.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    private void checkOut(DBSpecialOrder specialOrder) {
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("specialOrder", specialOrder)
                .broadcast();
    }
}
