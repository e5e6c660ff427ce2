/*
 * Lists one customer's stored orders as id, date and total, and opens the receipt dialog for a
 * tapped row. reloadData fills mOrders and the row titles from the same query in the same order,
 * which lets the click listener turn a row position directly into an order. setCustomer,
 * requestRemoteDataIfNeeded and onCreateView all reload, but only after the list view exists.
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
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A customer's orders (receipts), newest first; a tap shows the receipt.
 */
public class OrdersListFragment extends ICFragment {

    private DBCustomer mCustomer;
    private ListView mListView;
    /**
     * Kept parallel to the adapter rows, so index i here is row i on screen. It has to be refilled
     * together with the titles.
     */
    private final List<DBOrder> mOrders = new ArrayList<>();

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        reloadData();
    }

    /**
     * The customer's orders come with the orders sync; the list shows what is stored.
     */
    public void requestRemoteDataIfNeeded() {
        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list_items, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setEmptyView(view.findViewById(R.id.empty_text_view));
        // The position indexes mOrders directly, which relies on the row order matching the list
        // order.
        mListView.setOnItemClickListener((parent, itemView, position, id) -> showOrder(mOrders.get(position)));
        reloadData();
        return view;
    }

    static List<DBOrder> loadOrders(DBCustomer customer) {
        if (customer == null) {
            return new ArrayList<>();
        }
        // Uses the same filter as the item list: not deleted, and either the server id (0 when
        // null) or the mobile id matches.
        return new Select().from(DBOrder.class)
                .where("isDeleted = 0")
                .and("(customerId = ? OR customerMobileId = ?)", customer.id == null ? 0 : customer.id, customer.mobileId)
                .orderBy("createdOn DESC")
                .execute();
    }

    private void reloadData() {
        if (mListView == null) {
            return;
        }
        // Cleared first so the orders of an earlier customer do not stay behind after a reload.
        mOrders.clear();
        mOrders.addAll(loadOrders(mCustomer));

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        List<String> titles = new ArrayList<>();
        for (DBOrder order : mOrders) {
            String date = order.createdOn != null ? dateFormat.format(order.createdOn) : "";
            // Shows the numeric order id, not the reference. An order with id 42 reads "#42", two
            // spaces, the date, two spaces and the formatted total.
            titles.add(String.format("#%s  %s  %s", order.getOrderId(), date, Money.formatCurrency(order.getTotal())));
        }
        mListView.setAdapter(new ArrayAdapter<>(mListView.getContext(), android.R.layout.simple_list_item_1, titles));
    }

    private void showOrder(DBOrder order) {
        OrderDetailsDialog dialog = new OrderDetailsDialog();
        dialog.setOrder(order);
        dialog.setCancelable(true);
        // Orders on hold open in RECEIPT_PREVIEW mode, and all other orders open in
        // RECEIPT_DISPLAY mode.
        dialog.setReceiptSettings(new ReceiptSettings(order.isOnHold() ? ReceiptSettings.RenderMode.RECEIPT_PREVIEW : ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
        // Shown through the parent fragment manager under the tag "orderDetailsShow".
        dialog.show(getParentFragmentManager(), "orderDetailsShow");
    }
}
