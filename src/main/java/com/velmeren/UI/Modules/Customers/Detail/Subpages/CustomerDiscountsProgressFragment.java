/*
 * Builds one text row per discount that tracks progress and uses product bundle automation,
 * showing the qualifying items in the customer's current round out of the bundle quantity. The
 * bought count comes from a raw SQL sum over the customer's live orders, and progressOf reduces it
 * modulo the bundle size. reloadData runs from both setCustomer and onCreateView, since either may
 * come first. It does nothing until the list view exists and the customer has a server id.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's progress towards the product bundle discounts that track progress ("buy N, get
 * the next one discounted"): the qualifying items bought so far in the current round, out of N.
 */
public class CustomerDiscountsProgressFragment extends CustomerSubPageFragment {
    private ListView mListView;

    /**
     * Sums the item quantities of live order lines whose product is linked to the discount by a
     * live row; the two placeholders are bound to the discount id and the customer's server id.
     */
    private static final String BOUGHT_QUERY = "SELECT SUM(oi.quantity) FROM DBOrderItem oi"
            + " JOIN DBOrder o ON o.mobileId = oi.orderMobileId"
            + " JOIN DBDiscountAppliedToProductService p ON p.productId = oi.productId AND p.isDeleted = 0"
            + " WHERE p.discountId = ? AND oi.isDeleted = 0 AND o.isDeleted = 0 AND o.customerId = ?";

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
        mListView = view.findViewById(R.id.popup_list_view);
        reloadData();
        return view;
    }

    /** Items bought in the current round: the total of qualifying items, less full rounds. */
    static int progressOf(double bought, int bundleQuantity) {
        // A zero or negative bundle quantity shows no progress, which also avoids a modulo by
        // zero.
        if (bundleQuantity <= 0) return 0;
        // Fractional and negative totals are first cut to whole, non-negative items: bought 7.5
        // with a bundle of 3 floors to 7, and 7 % 3 gives 1.
        return (int) Math.floor(Math.max(0, bought)) % bundleQuantity;
    }

    private void reloadData() {
        DBCustomer customer = getCustomer();
        if (mListView == null || customer == null || customer.id == null) return;
        List<String> rows = new ArrayList<>();
        for (DBDiscount discount : DBDiscount.getDiscountsWithProgressTrackingEnabled()) {
            // Other automation kinds carry no bundle quantity, so those discounts get no row.
            if (!(discount.getAutomationSettings() instanceof DBDiscount.ProductBundleAutomationSettings)) continue;
            int quantity = ((DBDiscount.ProductBundleAutomationSettings) discount.getAutomationSettings()).quantity;
            double bought = 0;
            try (Cursor cursor = ActiveAndroid.rawQuery(BOUGHT_QUERY,
                    new String[]{String.valueOf(discount.id), String.valueOf(customer.id)})) {
                // With no cursor or no result row, bought stays 0 and the row shows 0 of N.
                if (cursor != null && cursor.moveToFirst()) bought = cursor.getDouble(0);
            }
            rows.add(getString(R.string.customer_discount_progress_row, discount.getName(), progressOf(bought, quantity), quantity));
        }
        mListView.setAdapter(new ArrayAdapter<>(mListView.getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
