/*
 * Builds a single-choice list from DBOrderType.getAvailableOrderTypes when the view is created,
 * checks the row equal to the stored selection, and on a tap stores the tapped type and reports
 * it. setSelectedOrderType has to be called before onCreateView to get an initial check, because
 * later calls do not touch the list already shown.
 */
package com.velmeren.UI.Modules.Restaurant.OrderType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

/**
 * The order types the location offers (dine in, take out, delivery...), the order's current one
 * checked; a tap reports the chosen type.
 */
public class BaseOrderTypesFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onOrderTypeSelected(DBOrderType orderType);
    }

    /**
     * Read once in onCreateView for the initial check, and then overwritten by each tap.
     */
    private DBOrderType mSelectedOrderType;

    public void setSelectedOrderType(DBOrderType selectedOrderType) {
        mSelectedOrderType = selectedOrderType;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_types, container, false);
        ListView listView = view.findViewById(R.id.list_view);

        final List<DBOrderType> orderTypes = DBOrderType.getAvailableOrderTypes();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Each row's text comes from the order type's toString, through ArrayAdapter.
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, orderTypes));
        // indexOf compares with equals. A type missing from the available list gives -1, and then
        // no row is checked.
        int selectedPosition = mSelectedOrderType != null ? orderTypes.indexOf(mSelectedOrderType) : -1;
        if (selectedPosition >= 0) {
            listView.setItemChecked(selectedPosition, true);
        }
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The single-choice mode checks the tapped row itself; this only records the type and
            // notifies the listener.
            mSelectedOrderType = orderTypes.get(position);
            if (getListener() != null) {
                getListener().onOrderTypeSelected(mSelectedOrderType);
            }
        });
        return view;
    }
}
