/*
 * Binds each product attribute in the list passed in to the same expandable item cell layout the
 * modifiers grid uses, with the attribute's name as the title and its price as the detail.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableItems;

import java.util.List;

/**
 * The cells of the product attributes grid: each attribute's name and its price when it has one.
 */
public class ProductAttributesAdapter extends ExpandableItems.ItemsAdapter<DBProductAttributesMap, ProductAttributesAdapter.ViewHolder> {

    /**
     * Holds the cell's title and detail views, found once for each created cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView detail;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text_view);
            detail = view.findViewById(R.id.detail_text_view);
        }
    }

    public ProductAttributesAdapter(Context context, List<DBProductAttributesMap> items) {
        super(context, items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_expandable_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The item is read straight from the list given to the constructor, at the bound position.
        DBProductAttributesMap attribute = mItems.get(position);
        holder.title.setText(attribute.name);
        // A zero price leaves the detail blank; any other price, negative ones included, is
        // formatted as currency.
        holder.detail.setText(attribute.price != 0 ? Money.formatCurrency(attribute.price) : "");
    }
}
