/*
 * Stores the chosen grid item size in Settings as the enum's int id under one key. Reading maps
 * the stored id back with fromId; writing null stores Medium. toString returns the localized
 * title, so a list of these sizes shows readable names wherever toString is used for display.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Arrays;
import java.util.List;

/**
 * The size of the product buttons on the register's and the menu's product grids
 * (setting APP_INVENTORY_ITEM_SIZE).
 */
public class SmartShelves {
    private static final String ITEM_SIZE_KEY = "APP_INVENTORY_ITEM_SIZE";

    /**
     * The ids 1 to 3 are what Settings holds, so changing them changes how saved values are read.
     */
    public enum GridItemSize {
        Small(1, R.string.register_grid_item_size_small),
        Medium(2, R.string.register_grid_item_size_medium),
        Large(3, R.string.register_grid_item_size_large);

        private final int mId;
        private final int mTitleResId;

        GridItemSize(int id, int titleResId) {
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        /**
         * Example: 3 gives Large; 0 or 7 match no size and give Medium.
         */
        public static GridItemSize fromId(int id) {
            for (GridItemSize size : values()) {
                if (size.mId == id) {
                    return size;
                }
            }
            return Medium;
        }

        public static List<GridItemSize> getAllAvailable() {
            return Arrays.asList(values());
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    public static GridItemSize getItemSize() {
        // With no stored value, the Medium id is the default, which gives Medium.
        return GridItemSize.fromId(Settings.getInt(ITEM_SIZE_KEY, GridItemSize.Medium.getId()));
    }

    public static void setItemSize(GridItemSize itemSize) {
        // Null is stored as Medium.
        Settings.putInt(ITEM_SIZE_KEY, (itemSize != null ? itemSize : GridItemSize.Medium).getId());
    }
}
