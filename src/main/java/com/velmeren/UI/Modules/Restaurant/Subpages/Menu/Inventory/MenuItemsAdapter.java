/*
 * Binds menu product items into grid tiles, using a small or regular layout by grid size and
 * either image tiles with titles or text-only tiles. Each bind sets the title, the overlay font
 * size and text, the image, a background tint and then the availability icons through
 * invalidateItemAvailabilityStateIfNeeded. Every bind resets the image, tint and icon visibility,
 * so a recycled holder carries no state from an earlier item.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.util.List;

public class MenuItemsAdapter extends BaseMenuItemsAdapter<MenuItemsAdapter.ViewHolder, DBMenuProduct.MenuProductItem> {
    /**
     * Chooses both the inflated layout and the overlay font size.
     */
    private final SmartShelves.GridItemSize mItemsSize;
    /**
     * When false, no image is loaded, the title is hidden and the overlay shows the full name
     * instead of a placeholder.
     */
    private final boolean mShowImages;

    public MenuItemsAdapter(Context context, List<DBMenuProduct.MenuProductItem> items,
                                SmartShelves.GridItemSize itemsSize,
                                boolean showImages) {
        super(context, items);

        mItemsSize = itemsSize;
        mShowImages = showImages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int gridItemLayoutId;
        // Only Small gets the small layout; any other value, including null, uses the regular one.
        if (mItemsSize == SmartShelves.GridItemSize.Small) {
            gridItemLayoutId = R.layout.item_inventory_product_grid_restaurant_small;
        } else {
            gridItemLayoutId = R.layout.item_inventory_product_grid_restaurant;
        }
        View itemView = LayoutInflater.from(mContext).inflate(gridItemLayoutId, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DBMenuProduct.MenuProductItem menuProductItem = mItems.get(position);

        // Cleared before anything else because the holder may be recycled and still show another
        // item's image.
        holder.imageView.setImageUrl(null, null);

        // The name must be non-null here, since it is trimmed and also passed to
        // placeholderFromName below.
        holder.titleTextView.setText(menuProductItem.name.trim());

        int textSizeId = mItemsSize == SmartShelves.GridItemSize.Small ? R.dimen.fixed_medium_font_size : R.dimen.fixed_large_font_size;
        // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        float textSize = mContext.getResources().getDimension(textSizeId);
        holder.imageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        holder.imageOverlayText.setText(mShowImages ? DBProductService.placeholderFromName(menuProductItem.name) : menuProductItem.name);

        // The image replaces the overlay text only when images are shown and a URL exists;
        // otherwise the text from the line above stays.
        if (mShowImages && menuProductItem.imageUrl != null) {
            holder.imageView.setImageUrl(menuProductItem.imageUrl, ImageLoadingManager.getImageLoader());
            holder.imageOverlayText.setText(null);
        }

        holder.titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        Integer buttonColor = null;
        DBProductService productService = menuProductItem.getProductService();

        // Only tiles without an image get a tint. The product's own buttonColor wins unless it is
        // null or -1, in which case the category color is used; -1 means no color.
        if (!mShowImages || menuProductItem.imageUrl == null) {
            if (productService != null) {
                if (productService.buttonColor != null && productService.buttonColor != -1) {
                    buttonColor = productService.buttonColor;
                } else if (productService.getCategory() != null) {
                    buttonColor = productService.getCategory().buttonColor;
                }
            }
        }
        if (buttonColor != null && buttonColor != -1) {
            // Drops any alpha and pads to six hex digits, then prefixes B3 as alpha (179 of 255,
            // about 70% opaque); for example 0xFF336699 becomes "#336699" and then "#B3336699".
            String hexCategoryColor = String.format("#%06X", (0xFFFFFF & buttonColor));
            int alphaHexCategoryColor = Color.parseColor(hexCategoryColor.replace("#", "#B3"));
            holder.categoryColorView.setBackgroundColor(alphaHexCategoryColor);
        } else {
            // Clears any tint left by a previous binding of this holder.
            holder.categoryColorView.setBackground(null);
        }

        invalidateItemAvailabilityStateIfNeeded(holder, productService);
    }

    /**
     * Recomputes the in-store and online availability marks for a tile; with no product it resets
     * the tile to the available look.
     */
    private void invalidateItemAvailabilityStateIfNeeded(ViewHolder holder, DBProductService productService) {
        if (holder == null) {
            return;
        }

        // The state shows only when disabled items are set to always display, and never for product
        // groups or items without a product; otherwise the tile is reset to available.
        boolean showState = productService != null && !productService.isProductGroup() && Settings.isAlwaysDisplayDisabledItems();
        // isNotForSale both dims the overlay background and shows the in-store icon; sellOnline
        // false only shows the online icon.
        boolean isUnavailableInStore = showState && productService.isNotForSale;
        boolean isUnavailableOnline = showState && !productService.sellOnline;

        ICAppearanceManager.setBackgroundAppearanceEnabled(holder.imageOverlayText, !isUnavailableInStore);


        // findViewById returns null when the inflated layout has no such view, so each icon is set
        // only if present.
        if (holder.unavailableInStoreIcon != null) {
            holder.unavailableInStoreIcon.setVisibility(isUnavailableInStore ? View.VISIBLE : View.GONE);
        }

        if (holder.unavailableOnlineIcon != null) {
            holder.unavailableOnlineIcon.setVisibility(isUnavailableOnline ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds the tint view; it is used without a null check, so both grid layouts need
     * categoryColorView.
     */
    public static class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
        public final View categoryColorView;

        public ViewHolder(View view) {
            super(view);

            categoryColorView = view.findViewById(R.id.categoryColorView);
        }
    }
}
