/*
 * Shows products in a cursor-backed grid whose rows all come from loadProducts. That method is
 * reached both for a search (searchCursorFromRequest) and for a plain load (getDataCursor).
 * loadProducts builds a WHERE clause and bound arguments from the display filter, from either the
 * category or the search text plus the search filter, and from the sort order. A product-change
 * broadcast reloads the data. A tap, a long press and a matching scanned sku all go through
 * notifyProductSelected to the listener. The filter setters only store their values, while
 * setCategoryId also reloads once attached.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The product grid of the register's inventory page: the products of the selected category (or
 * all), searched by name or sku; a tap or a scanned sku hands the product to the listener.
 */
public class InventoryItemsFragment extends SearchableCursorFragment {

    /**
     * skipDetailsIfPossible is true for a tap and a scanned sku, and false for a long press.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(InventoryItemsFragment productsFragment, DBProductService selectedProduct, boolean skipDetailsIfPossible);
    }

    protected GridView mGridView;
    private TextView mSearchTextView;

    /**
     * Null means no category filter, so products of every category are listed.
     */
    private Integer mCategoryId;
    private boolean mShowSearch = true;
    /**
     * A raw SQL fragment that is ANDed into every load, with or without search text.
     */
    private String mAdditionalDisplayFilter;
    /**
     * A raw SQL fragment that is ANDed in only while there is search text.
     */
    private String mAdditionalSearchFilter;
    /**
     * Replaces the default "P.displayOrder, P.name" sort when not empty.
     */
    private String mAdditionalOrderBy;
    /**
     * Used only by processScannerInput's sku lookup, never by the grid query.
     */
    private String mAdditionalScanFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inventory_items, container, false);
        mGridView = rootView.findViewById(R.id.grid_view);
        mSearchTextView = rootView.findViewById(R.id.search_edit_text);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id is used as the product id; a product that is no longer
                // found is ignored.
                DBProductService product = SyncableEntity.findById(DBProductService.class, (int) id);
                if (product != null) {
                    notifyProductSelected(product, true);
                }
            }
        });
        // A long press opens the item's details after adding it.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DBProductService product = SyncableEntity.findById(DBProductService.class, (int) id);
                if (product != null) {
                    notifyProductSelected(product, false);
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies an mShowSearch value that was set before the view existed.
        invalidateSearchView();
    }

    private final BroadcastReceiver mProductsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * The products query is a raw one (no cursor request), so product changes are observed here.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters the product receiver together with the base class's own
        // broadcasts.
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBProductService.class), mProductsDidChangeReceiver);
    }

    public void setShowSearch(boolean showSearch) {
        // Can be called before the view exists; onViewCreated applies the value later.
        mShowSearch = showSearch;
        invalidateSearchView();
    }

    private void invalidateSearchView() {
        if (mSearchTextView != null) {
            mSearchTextView.setVisibility(mShowSearch ? View.VISIBLE : View.GONE);
        }
    }

    public void setCategoryId(Integer categoryId) {
        mCategoryId = categoryId;
        // Before attachment the id is only stored and is used by the first load.
        if (getActivity() != null) {
            reloadData();
        }
    }

    /**
     * Only stored; it takes effect at the next reload.
     */
    public void setAdditionalDisplayFilter(String additionalDisplayFilter) {
        mAdditionalDisplayFilter = additionalDisplayFilter;
    }

    public void setAdditionalSearchFilter(String additionalSearchFilter) {
        mAdditionalSearchFilter = additionalSearchFilter;
    }

    public void setAdditionalOrderBy(String additionalOrderBy) {
        mAdditionalOrderBy = additionalOrderBy;
    }

    /**
     * Limits which products a scanned sku may add (raw SQL, as the other filters).
     */
    public void setAdditionalScanFilter(String additionalScanFilter) {
        mAdditionalScanFilter = additionalScanFilter;
    }

    /**
     * A sku (or purchasing sku) that names one product adds it at once when addIfFound; any other
     * input becomes the search text.
     */
    public void processScannerInput(String scannerInput, boolean addIfFound, boolean resetQuantity) {
        // Null or empty input is ignored.
        if (TextUtils.isEmpty(scannerInput)) {
            return;
        }

        // The lookup uses the trimmed input, narrowed by the scan filter. A product that is found
        // while addIfFound is false, or no product at all, falls through to the search below.
        DBProductService product = DBProductService.findBySku(scannerInput.trim(), mAdditionalScanFilter);
        if (product != null && addIfFound) {
            notifyProductSelected(product, true);
            return;
        }

        // The untrimmed input becomes the search text; with no search view it goes straight to
        // onSearchQueryChanged.
        if (mSearchTextView != null) {
            mSearchTextView.setText(scannerInput);
        } else {
            onSearchQueryChanged(scannerInput);
        }
    }

    @Override
    public void onSearchQueryChanged(String searchQuery) {
        super.onSearchQueryChanged(searchQuery);
    }

    /**
     * Subclasses that show products elsewhere (kiosks) return false.
     */
    protected boolean canRegisterDigitalTags(DBProductService productService) {
        return productService != null;
    }

    private void notifyProductSelected(DBProductService product, boolean skipDetailsIfPossible) {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onProductServiceSelected(this, product, skipDetailsIfPossible);
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchTextView;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Not used: the search text is bound as a parameter in loadProducts.
        return null;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // The products query is a raw one: data comes from getDataCursor.
        return null;
    }

    @Override
    protected Cursor searchCursorFromRequest(CursorRequest request, String constraint) {
        return loadProducts(constraint);
    }

    /**
     * The selection argument is ignored; the current search text drives the query.
     */
    @Override
    protected Cursor getDataCursor(String selection) {
        return loadProducts(getSearchText());
    }

    /**
     * Example: no search text, category 5 and display filter X give "(X) AND categoryId = ?" with
     * args ["5"]. Search " cola " ignores the category and adds the search filter plus name or sku
     * LIKE "%cola%", or purchasingSku or productCode equal to "cola". With no filters the WHERE
     * string is empty.
     */
    private Cursor loadProducts(String searchString) {
        List<String> filters = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(mAdditionalDisplayFilter)) {
            filters.add("(" + mAdditionalDisplayFilter + ")");
        }
        // Whitespace-only text counts as no search, so the category filter applies.
        if (TextUtils.isEmpty(searchString) || TextUtils.isEmpty(searchString.trim())) {
            if (mCategoryId != null) {
                filters.add("categoryId = ?");
                args.add(String.valueOf(mCategoryId));
            }
        } else {
            if (!TextUtils.isEmpty(mAdditionalSearchFilter)) {
                filters.add("(" + mAdditionalSearchFilter + ")");
            }
            // Name and sku match anywhere in the value; purchasingSku and productCode must equal
            // the trimmed text exactly.
            String like = "%" + searchString.trim() + "%";
            filters.add("(name LIKE ? OR sku LIKE ? OR purchasingSku = ? OR productCode = ?)");
            args.add(like);
            args.add(like);
            args.add(searchString.trim());
            args.add(searchString.trim());
        }
        // The custom order replaces the default sort entirely rather than adding to it.
        String orderBy = TextUtils.isEmpty(mAdditionalOrderBy) ? "P.displayOrder, P.name" : mAdditionalOrderBy;
        // The args list has one value per "?", in the order the filters were added.
        return DBProductService.getSearchProductsCursor(TextUtils.join(" AND ", filters), orderBy, args.toArray(new String[0]));
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_inventory_product, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView priceTextView = view.findViewById(R.id.price_text_view);

        titleTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        int priceIndex = cursor.getColumnIndexOrThrow("price");
        // A null price shows an empty label instead of a formatted amount.
        priceTextView.setText(cursor.isNull(priceIndex) ? "" : Money.formatCurrency(cursor.getDouble(priceIndex)));
    }
}
