/*
 * Lists the customer's prepaid package items, read from the local database and refreshed after a
 * server download. reload fills mItems and the adapter in the same order, and the click handler
 * relies on that to map a list position back to an item. Before onCreateView has made the adapter,
 * calls to reload do nothing, and onCreateView then runs reload itself.
 */
package com.velmeren.UI.Modules.Customers.PrepaidPackages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's (and family's) prepaid package items with quantity left: product and quantity of
 * each, refreshed from the server (pos/packageitems). Picking one hands it to the listener.
 */
public class CustomerPrepaidPackagesFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem);
    }

    private DBCustomer mCustomer;
    private final List<DBOrderPackageItem> mItems = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        // Before the view exists this does nothing, and onCreateView reloads later.
        reload();
    }

    /** Downloads the customer's package items, then shows them. */
    public void requestRemoteDataIfNeeded() {
        // A customer without an id can't be queried, so no download starts.
        if (mCustomer == null || mCustomer.id == null) return;
        new GetPrepaidPackageItemsTask(mCustomer.id, mCustomer.parentCustomerId,
                (task, success, message, items) -> {
                    // The callback's result is ignored. Success or failure both reload from the
                    // local database, and only while the view still exists.
                    if (getView() != null) reload();
                }).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        view.findViewById(R.id.popup_title_text_view).setVisibility(View.GONE);
        view.findViewById(R.id.popup_close_button).setVisibility(View.GONE);
        TextView emptyView = view.findViewById(R.id.popup_empty_text_view);
        emptyView.setText(R.string.customer_no_prepaid_packages);
        ListView listView = view.findViewById(R.id.popup_list_view);
        listView.setEmptyView(emptyView);
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The position indexes mItems directly, which holds only while the adapter rows and
            // mItems stay in the same order.
            if (getListener() != null) getListener().onPrepaidPackageItemSelected(mItems.get(position));
        });
        reload();
        return view;
    }

    private void reload() {
        if (mAdapter == null) return;
        mItems.clear();
        String query = DBOrderPackageItem.getCustomerPackagesQuery(mCustomer);
        // An empty query leaves the list empty, so the "no prepaid packages" view is shown.
        if (!TextUtils.isEmpty(query)) {
            mItems.addAll(new Select().from(DBOrderPackageItem.class).where(query).orderBy("date").execute());
        }
        mAdapter.clear();
        for (DBOrderPackageItem item : mItems) {
            mAdapter.add(LocalizationManager.getString(R.string.customer_prepaid_package_row, item.productName,
                    item.quantity % 1 == 0 ? String.valueOf((long) item.quantity) : String.valueOf(item.quantity)));
        }
    }
}
