/*
 * Shows a product group's items as a list of text rows and returns the tapped one. show() puts the
 * items and the listener on a new popup before showing it. onCreateView builds one row per item in
 * mItems order, so a row's position indexes mItems directly. A tap wraps that item in an
 * ItemSelectionInfo, closes the popup, then calls the listener.
 */
package com.velmeren.UI.Modules.Customers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a product group, to pick the one to sell: each with its price. The pick is handed
 * to the listener and the popup closes.
 */
public class ProductGroupItemsPopup extends PopupFragment {

    public interface EventListener {
        void onProductGroupItemSelected(ItemSelectionInfo selectionInfo, boolean showDetailsForItem);
    }

    private List<DBProductService> mItems = new ArrayList<>();
    private EventListener mListener;

    public static void show(FragmentManager fragmentManager, List<DBProductService> items, EventListener listener) {
        ProductGroupItemsPopup popup = new ProductGroupItemsPopup();
        // A null list becomes an empty one, so the row loop and the position lookup need no null
        // checks and the popup opens with no rows.
        popup.mItems = items == null ? new ArrayList<>() : items;
        popup.mListener = listener;
        popup.show(fragmentManager, ProductGroupItemsPopup.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(R.string.product_group_choose_item);
        List<String> rows = new ArrayList<>();
        for (DBProductService item : mItems) {
            Double price = item.getPrice();
            // An item with no price shows only its text. A priced item shows its text, two spaces,
            // then the price as Money.formatCurrency renders it.
            rows.add(price == null ? item.toString() : String.format("%s  %s", item.toString(), Money.formatCurrency(price)));
        }
        ListView listView = view.findViewById(R.id.popup_list_view);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            ItemSelectionInfo selection = new ItemSelectionInfo();
            // rows was filled in mItems order, so the tapped position picks the matching item.
            selection.setProductService(mItems.get(position));
            dismiss();
            if (mListener != null) {
                // The listener is optional; without one a tap only closes the popup. The literal
                // false passed here asks for no item details.
                mListener.onProductGroupItemSelected(selection, false);
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        return view;
    }
}
