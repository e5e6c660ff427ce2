/*
 * Shows a list of order items, each with a quantity stepper, and keeps the chosen quantity for
 * each item in an insertion-ordered map that callers read back. setOrderItems copies the given map
 * and rebuilds the list adapter if the view exists, and onViewCreated rebuilds it again, so items
 * set before the view exists still appear. The plus and minus buttons write the new count straight
 * into the map. getOrderItems returns that same live map, so later taps keep changing what a
 * caller holds.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderItemsFragment extends ICFragment {
    /**
     * Sentinel meaning no upper limit; invalidateItemQuantity checks for it by equality only, so a
     * different negative maximum disables plus for every count of zero or more.
     */
    public static final int DEFAULT_MAX_QUANTITY = -1;

    /**
     * Insertion order keeps list positions in the same order as the map passed to setOrderItems.
     */
    private LinkedHashMap<DBOrderItem, Integer> mOrderItems = new LinkedHashMap<>();
    private int mMaxQuantity = DEFAULT_MAX_QUANTITY;
    private ListView mListView;

    public Map<DBOrderItem, Integer> getOrderItems() {
        return mOrderItems;
    }

    public void setOrderItems(Map<DBOrderItem, Integer> orderItems) {
        // The previous map is replaced rather than cleared, so a caller still holding it from
        // getOrderItems no longer sees updates; null input gives an empty list.
        mOrderItems = new LinkedHashMap<>();
        if (orderItems !=  null) {
            mOrderItems.putAll(orderItems);
        }
        invalidateView();
    }

    public void setMaxQuantity(int maxQuantity) {
        mMaxQuantity = maxQuantity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_items, container, false);

        mListView = view.findViewById(R.id.listView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        // Before onCreateView, or after the view is destroyed, mListView is not usable, so the
        // adapter is built later from onViewCreated.
        if (getView() == null) {
            return;
        }

        // A new adapter is set on each call instead of notifying the old one, so every row is
        // rebound from the current map.
        final OrderItemsAdapter adapter = new OrderItemsAdapter();
        mListView.setAdapter(adapter);
    }

    private class OrderItemsAdapter extends BaseAdapter {
        public int getCount() {
            return mOrderItems.size();
        }

        public Object getItem(int position) {
            // Copies the key set on every call, so position n is the n-th key in insertion order;
            // each lookup costs time proportional to the map size.
            return new ArrayList<>(mOrderItems.keySet()).get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemVH itemVH;

            // Recycled rows keep their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_of_order_checkbox, parent, false);
                itemVH = new ItemVH(convertView);
                convertView.setTag(itemVH);
            }
            else {
                itemVH = (ItemVH) convertView.getTag();
            }

            final DBOrderItem orderItem = (DBOrderItem) getItem(position);

            itemVH.nameTextView.setText(orderItem.name);
            itemVH.totalTextView.setText(Money.formatCurrency(orderItem.getVisibleTotal()));

            // Unboxing the Integer: a key mapped to null would throw a NullPointerException here.
            int quantity = mOrderItems.get(orderItem);

            final ItemVH vh = itemVH;
            invalidateItemQuantity(vh, quantity);

            // Listeners are set again on every bind, so a recycled row acts on the item it now
            // shows. Each click reads the current map value rather than a captured one, so taps
            // accumulate: 2 becomes 3, then 4.
            vh.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = mOrderItems.get(orderItem);
                    mOrderItems.put(orderItem, ++quantity);
                    invalidateItemQuantity(vh, quantity);
                }
            });
            vh.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = mOrderItems.get(orderItem);
                    // Cannot go below zero because invalidateItemQuantity disables minus at a
                    // count of 0.
                    mOrderItems.put(orderItem, --quantity);
                    invalidateItemQuantity(vh, quantity);
                }
            });

            return convertView;
        }

        private void invalidateItemQuantity(ItemVH itemVH, int quantity) {
            itemVH.quantityTextView.setText(String.valueOf(quantity));
            // With a maximum of 3, plus stays enabled at 2; one tap stores 3, and 3 < 3 is false,
            // so plus is disabled.
            itemVH.plusButton.setEnabled(mMaxQuantity == DEFAULT_MAX_QUANTITY || quantity < mMaxQuantity);
            itemVH.minusButton.setEnabled(quantity != 0);
        }
    }

    /**
     * Holds the row's subviews, which are looked up once per inflated row.
     */
    private static class ItemVH {
        final TextView nameTextView;
        final TextView totalTextView;
        final Button plusButton;
        final Button minusButton;
        final TextView quantityTextView;

        public ItemVH(View itemView) {
            nameTextView = itemView.findViewById(R.id.name_text_view);
            totalTextView = itemView.findViewById(R.id.totalTextView);
            plusButton = itemView.findViewById(R.id.plusButton);
            minusButton = itemView.findViewById(R.id.minusButton);
            quantityTextView = itemView.findViewById(R.id.valueTextView);
        }
    }
}
