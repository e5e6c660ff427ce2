/*
 * The caller sets the product, employee, customer and listener before the popup is shown.
 * onCreateView loads the product's rows that have a matrixCombinationId into mCombinations and
 * zeroes their quantities. The list adapter reads that same list. Each tap raises one row's count,
 * and nothing lowers it. Done collects the rows with a positive count, dismisses, and calls the
 * listener only when something was picked. Cancel discards the counts. The employee and customer
 * are passed back as they were set.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The combinations (size, colour...) of a matrix product: each tap on a combination adds one to
 * its quantity; Done hands the combinations with a quantity to the listener.
 */
public class MatrixCombinationsPopupFragment extends PopupFragment {

    /**
     * Receives only the combinations with a positive selectedQuantity, and their counts in that
     * field.
     */
    public interface EventListener {
        void onMatrixCombinationsSelected(List<DBProductService.SearchItem> selectedCombinations, DBEmployee employee, DBCustomer customer);
    }

    /**
     * Must be set before the view is created, because onCreateView reads its name and id.
     */
    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private DBCustomer mCustomer;
    private EventListener mListener;
    /**
     * Starts empty, so getSelectedCombinations returns an empty list before the view exists.
     */
    private List<DBProductService.SearchItem> mCombinations = new ArrayList<>();

    public void setProductService(DBProductService productService) {
        mProductService = productService;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_matrix_combinations, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        ListView listView = view.findViewById(R.id.list_view);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button doneButton = view.findViewById(R.id.done_button);

        titleTextView.setText(mProductService.name);
        // One SearchItem for each combination of this product id; rows without a
        // matrixCombinationId are left out.
        mCombinations = DBProductService.searchProductsWithCombinations(
                "id = ? AND matrixCombinationId IS NOT NULL", new String[]{String.valueOf(mProductService.id)});
        // The counts are zeroed every time the view is created, so each opening starts from no
        // selection whatever the query returned.
        for (DBProductService.SearchItem item : mCombinations) {
            item.selectedQuantity = 0;
        }

        final CombinationsAdapter adapter = new CombinationsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            DBProductService.SearchItem item = mCombinations.get(position);
            // Example: three taps on one row raise it to 3. There is no way to lower a count
            // except Cancel and reopening the popup.
            item.selectedQuantity = item.selectedQuantity + 1;
            adapter.notifyDataSetChanged();
        });

        cancelButton.setOnClickListener(v -> dismiss());
        doneButton.setOnClickListener(v -> {
            // The selection is collected before dismissing, from the counts the taps set.
            List<DBProductService.SearchItem> selected = getSelectedCombinations();
            dismiss();
            // With nothing picked, Done just closes the popup, like Cancel.
            if (mListener != null && !selected.isEmpty()) {
                mListener.onMatrixCombinationsSelected(selected, mEmployee, mCustomer);
            }
        });
        return view;
    }

    /**
     * Rows with a null or zero count are left out; list order follows the query.
     */
    List<DBProductService.SearchItem> getSelectedCombinations() {
        List<DBProductService.SearchItem> selected = new ArrayList<>();
        for (DBProductService.SearchItem item : mCombinations) {
            if (item.selectedQuantity != null && item.selectedQuantity > 0) {
                selected.add(item);
            }
        }
        return selected;
    }

    private class CombinationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCombinations.size();
        }

        @Override
        public DBProductService.SearchItem getItem(int position) {
            return mCombinations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position stands as the id; the click handler indexes mCombinations by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when one is given, so every field is set again below.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matrix_combination, parent, false);
            DBProductService.SearchItem item = getItem(position);

            TextView titleTextView = view.findViewById(R.id.title_text_view);
            TextView priceTextView = view.findViewById(R.id.price_text_view);
            TextView quantityTextView = view.findViewById(R.id.quantity_text_view);

            // Falls back to the product name when a combination has no name of its own.
            titleTextView.setText(item.combinationName != null ? item.combinationName : item.name);
            priceTextView.setText(item.price != null ? Money.formatCurrency(item.price) : "");
            // A zero or null count leaves the label blank.
            quantityTextView.setText(item.selectedQuantity != null && item.selectedQuantity > 0 ? String.valueOf(item.selectedQuantity) : "");
            return view;
        }
    }
}
