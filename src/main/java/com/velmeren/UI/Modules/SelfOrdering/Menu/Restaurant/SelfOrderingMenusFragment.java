/*
 * Lists the top-level menu categories for self-ordering, limited to menus flagged as available
 * online. Each category is titled by its online name when that name is set. A setting chooses
 * between a compact, text-only row and the full layout from the base class, where the image border
 * is resized. The setting is read lazily and cached, and onResume clears the cache so that a
 * changed setting takes effect when the screen comes back.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;

public class SelfOrderingMenusFragment extends TopLevelMenusFragment {
    /**
     * A null value means the setting has not been read since the last resume.
     */
    private Boolean isCategoryCompactModeEnabled = null;

    public boolean isCategoryCompactModeEnabled() {
        if (isCategoryCompactModeEnabled == null) {
            isCategoryCompactModeEnabled = Settings.isSelfOrderingCategoryCompactModeEnabled();
        }

        return isCategoryCompactModeEnabled;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_categories;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(
                isCategoryCompactModeEnabled()
                        ? R.layout.item_so_menu_category_compact
                        : R.layout.item_so_menu_category, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // Compact rows bind only the title, and the base bindView is skipped.
        if (isCategoryCompactModeEnabled()) {
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            titleTextView.setText(getMenuName(cursor));
        } else {
            super.bindView(view, context, cursor);

            // resize the category image border
            View imageBackground = view.findViewById(R.id.categoryImageBorder);
            ViewGroup.LayoutParams backgroundParams = imageBackground.getLayoutParams();
            backgroundParams.width = 0;
            backgroundParams.height = getResources().getDimensionPixelSize(R.dimen.self_ordering_category_image_h);
            imageBackground.setLayoutParams(backgroundParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isCategoryCompactModeEnabled = null;
    }

    @Override
    protected String getMenuName(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("onlineOrderName"));
        // Falls back to menuName when onlineOrderName is null or empty.
        if (TextUtils.isEmpty(name)) {
            name = cursor.getString(cursor.getColumnIndex("menuName"));
        }
        return name;
    }

    @Override
    protected int getImageSize() {
        if (mShowImages) {
            return getResources().getDimensionPixelSize(R.dimen.self_ordering_category_image_size);
        }

        // Without images, the size is 144 dp converted to pixels. For example, a density of 2.0
        // gives 288.
        return (int) (getActivity().getResources().getDisplayMetrics().density * 144);
    }

    @Override
    protected String getSearchSelection() {
        // Prepends the online-availability filter to the base selection, which gives
        // "availableOnline = 1 AND " followed by the base condition.
        return String.format("%s = 1 AND %s", "availableOnline", super.getSearchSelection(false));
    }
}
