/*
 * Adapts the inventory category list for self-ordering. A setting chooses between a compact and a
 * regular row layout. Rows whose category has child categories show an arrow. Nested levels are
 * opened with this same class. Search is limited to categories with `availableOnline = 1`. The
 * compact setting is read lazily and cached in a nullable field; `onResume` clears the cache, so a
 * changed setting takes effect the next time rows are created or bound.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;

public class SelfOrderingCategoriesFragment extends InventoryCategoriesFragment {
    /**
     * Three states: null means the setting has not been read since the last resume, otherwise it
     * holds the cached value.
     */
    private Boolean isCategoryCompactModeEnabled = null;

    public boolean isCategoryCompactModeEnabled() {
        if (isCategoryCompactModeEnabled == null) {
            // Read at most once per resume cycle, then reused for every row.
            isCategoryCompactModeEnabled = Settings.isSelfOrderingCategoryCompactModeEnabled();
        }
        return isCategoryCompactModeEnabled;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_categories;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after the base resume so the next row creation reads the setting fresh.
        isCategoryCompactModeEnabled = null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // Compact and regular rows use different layouts; inflated without attaching to the
        // parent, as list row views are.
        int resId = isCategoryCompactModeEnabled() ? R.layout.item_so_menu_category_compact : R.layout.item_so_menu_category;
        return LayoutInflater.from(context).inflate(resId, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        boolean isCompactMode = isCategoryCompactModeEnabled();

        if (isCompactMode) {
            // The tag is read from the list view itself, not from the row. When it equals
            // `"ALL_ITEMS_TAG"`, every compact row gets the all-items title instead of its name
            // column.
            boolean isAllItems = getAdapterView().getTag() != null
                    && getAdapterView().getTag().equals("ALL_ITEMS_TAG");

            String title = !isAllItems
                    ? cursor.getString(cursor.getColumnIndex("name"))
                    : getResources().getString(R.string.register_inventory_categories_all_items);

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            titleTextView.setText(title);
        } else {
            // Regular mode leaves title binding to the base class.
            super.bindView(view, context, cursor);
        }

        boolean hasSubCategories = false;
        // The arrow check uses the fragment's own cursor, not the `cursor` parameter, and is
        // skipped when that cursor is null or closed. It loads the category by its `_id` and shows
        // the arrow only if the category exists and has at least one child.
        if (getCursor() != null && !getCursor().isClosed()) {
            DBCategory category = DBCategory.load(DBCategory.class,
                    getCursor().getLong(getCursor().getColumnIndex("_id")));

            hasSubCategories = category != null && !category.getChildCategories().isEmpty();
        }

        View arrowIconView = view.findViewById(R.id.arrowIconView);
        arrowIconView.setVisibility(hasSubCategories ? View.VISIBLE : View.GONE);
    }

    @Override
    protected InventoryCategoriesFragment getSubCategoriesFragment() {
        // Sub-levels use this class, so compact layout, arrows and the online filter carry down
        // each level.
        return new SelfOrderingCategoriesFragment();
    }

    @Override
    protected String getSearchSelection() {
        // Prefixes the base filter; if the base returned `name LIKE ?`, the result would be
        // `availableOnline = 1 AND name LIKE ?`.
        return "availableOnline = 1 AND " + super.getSearchSelection();
    }
}
