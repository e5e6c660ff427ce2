/*
 * Shows a plain text list built from the search result items and, once the dialog starts, moves
 * its window to the anchor location. Items, anchor and listener are held in fields set before
 * showing: onCreateView reads the items once to build the rows, and onStart reads the anchor.
 * Tapping a row turns its item into a DBProductService, closes the popup and passes the product
 * on, while every close of the dialog is reported through onDialogDismissed.
 */
package com.velmeren.UI.Shared.Components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The products a search or scan matched, listed under the search field ("name (combination) -
 * price"); picking one hands its product to the listener and closes the list.
 */
public class SearchResultsPopupFragment extends PopupFragment {

    /**
     * onDialogDismissed comes from onDismiss, so it is called on every close, including the close
     * that follows a pick.
     */
    public interface EventListener {
        void onProductServiceSelected(DBProductService product);

        void onDialogDismissed();
    }

    private List<? extends SearchResultItem> mItems = new ArrayList<>();
    private int[] mAnchorLocation;
    private boolean mDismissButtonEnabled = true;
    private EventListener mListener;

    /**
     * A null list becomes an empty one, so the row loop and the position lookup in the click
     * handler never meet null. The list reference is kept as given.
     */
    public void setSearchResultItems(List<? extends SearchResultItem> items) {
        mItems = items != null ? items : new ArrayList<>();
    }

    /**
     * The screen location of the search field the list opens under.
     */
    public void setAnchorLocation(int[] location) {
        mAnchorLocation = location;
    }

    public void enableDismissButton(boolean enabled) {
        mDismissButtonEnabled = enabled;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Builds a row such as "Latte (Large) - " plus the formatted price. A missing name starts the
     * row empty, and a null or empty combination and a null price are left out.
     */
    private static String describe(SearchResultItem item) {
        StringBuilder text = new StringBuilder(item.getName() != null ? item.getName() : "");
        if (item.getCombinationName() != null && !item.getCombinationName().isEmpty()) {
            text.append(" (").append(item.getCombinationName()).append(")");
        }
        if (item.getPrice() != null) {
            text.append(" - ").append(Money.formatCurrency(item.getPrice()));
        }
        return text.toString();
    }

    /**
     * Search and menu items carry their own data and are converted directly. Any other item is
     * looked up by product id and SKU, which may give null; the click handler then skips the
     * listener.
     */
    private static DBProductService productOf(SearchResultItem item) {
        if (item instanceof DBProductService.SearchItem) {
            return DBProductService.createFromSearchItem((DBProductService.SearchItem) item);
        }
        if (item instanceof DBMenuProduct.MenuProductItem) {
            return DBProductService.createFromMenuProductItem((DBMenuProduct.MenuProductItem) item);
        }
        return DBProductService.matchProductService(item.getProductId(), item.getSku());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One row per item in the same order, so a row's position is also the item's index in
        // mItems; the two must stay in step.
        ListView listView = new ListView(inflater.getContext());
        List<String> rows = new ArrayList<>();
        for (SearchResultItem item : mItems) {
            rows.add(describe(item));
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), R.layout.view_spinner_text, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DBProductService product = productOf(mItems.get(position));
            // The popup closes before the listener runs, and it closes even when no product was
            // found.
            dismissAllowingStateLoss();
            if (mListener != null && product != null) {
                mListener.onProductServiceSelected(product);
            }
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can be null when the fragment is not shown as a dialog; without an anchor the
        // window keeps its default placement.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null && mAnchorLocation != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // TOP | START makes x and y offsets from the window's top-start corner, so the list's
            // corner lands at the anchor point.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = mAnchorLocation[0];
            params.y = mAnchorLocation[1];
            window.setAttributes(params);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
