/*
 * Binds related product items to RecyclerView cells: onCreateViewHolder inflates one cell layout,
 * and onBindViewHolder fills its title and price from the item at that position.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.R;

import java.util.List;

/**
 * The cells of the related products grid: each product's name and price. Selection is kept by the
 * sectioned grid adapter that wraps this one.
 */
public class RelatedProductsAdapter extends RecyclerView.Adapter<RelatedProductsAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView price;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text_view);
            price = view.findViewById(R.id.priceTextView);
        }
    }

    private final Context mContext;
    /**
     * This is the caller's list itself, not a copy, so changes to it show once the adapter is
     * notified; null is allowed and counts as empty.
     */
    private final List<DBMenuProduct.RelatedProductItem> mItems;

    public RelatedProductsAdapter(Context context, List<DBMenuProduct.RelatedProductItem> items) {
        mContext = context;
        mItems = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_related_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DBMenuProduct.RelatedProductItem item = mItems.get(position);
        // An empty or null name falls back to the online order name.
        holder.title.setText(TextUtils.isEmpty(item.name) ? item.onlineOrderName : item.name);
        // A null price leaves the price blank, but a zero price is still formatted and shown.
        holder.price.setText(item.price == null ? "" : Money.formatCurrency(item.price));
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }
}
