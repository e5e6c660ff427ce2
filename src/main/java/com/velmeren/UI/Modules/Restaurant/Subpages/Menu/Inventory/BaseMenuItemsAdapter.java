/*
 * Base RecyclerView adapter for menu tiles, keeping the context and item list that subclasses bind
 * from, with the item count taken from that list. Its nested ViewHolder looks up the shared tile
 * views (title, network image, overlay text and two availability icons). bindTitleAndImage shows
 * either the loaded image or, when there is no URL, a placeholder text built from the title.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.util.List;

public abstract class BaseMenuItemsAdapter<T extends BaseMenuItemsAdapter.ViewHolder, I> extends RecyclerView.Adapter<T> {
    /**
     * Stored as passed, not copied; subclasses index into this same list by adapter position.
     */
    protected final List<I> mItems;
    protected final Context mContext;

    public BaseMenuItemsAdapter(Context context, List<I> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final NetworkImageView imageView;
        public final TextView imageOverlayText;
        public final TextView unavailableInStoreIcon;
        public final TextView unavailableOnlineIcon;

        public ViewHolder(View view) {
            super(view);

            // Subclass layouts must provide these ids for the casts to match, though the icon
            // views may come back null when a layout lacks them.
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            imageView = (NetworkImageView) view.findViewById(R.id.itemImageView);
            imageOverlayText = (TextView) view.findViewById(R.id.imageTextOverlay);
            unavailableInStoreIcon = (TextView) view.findViewById(R.id.unavailableInStoreIcon);
            unavailableOnlineIcon = (TextView) view.findViewById(R.id.unavailableOnlineIcon);
        }

        public void bindTitleAndImage(String title, String imageURL) {
            titleTextView.setText(title);

            // Resets the view first so a recycled holder drops the previous item's image before
            // the new one is set.
            imageView.setImageUrl(null, null);
            if(imageURL != null) {
                imageView.setImageUrl(imageURL, ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageOverlayText.setText(null);
            } else {
                // INVISIBLE rather than GONE keeps the image's space in the layout, so the
                // placeholder overlay sits where the image would be.
                imageView.setVisibility(View.INVISIBLE);
                imageOverlayText.setText(DBProductService.placeholderFromName(title));
            }
        }
    }
}
