package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes form of a restaurant menu item: besides the item itself, saving may add items
 * (the meal's sides chosen on the form), which the restaurant page adds to the order with it.
 */
public abstract class RestaurantAttributesFragment extends BaseAttributesFragment {

    protected final List<DBOrderItem> mItemsToAdd = new ArrayList<>();

    /** The items to add to the order with the saved item; filled by formToModel. */
    public List<DBOrderItem> getOrderItemsToAdd() {
        return new ArrayList<>(mItemsToAdd);
    }
}
