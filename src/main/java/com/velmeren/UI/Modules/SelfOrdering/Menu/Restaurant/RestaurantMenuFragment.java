/*
 * Self-ordering restaurant menu screen that places a menu list and an item list as child fragments
 * and links them. Choosing a menu loads its items, search text filters the items, and choosing an
 * item turns it into a product service that goes to the base class. The meal details fragment is
 * used only when editing an order item flagged as a meal.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;

public class RestaurantMenuFragment extends BaseMenuFragment implements TopLevelMenusFragment.EventListener, MenuItemsFragment.EventListener {

    /**
     * Both children are created with this fragment; their listeners are attached in onViewCreated.
     */
    private SelfOrderingMenusFragment mMenusFragment = new SelfOrderingMenusFragment();
    private SelfOrderingMenuItemsFragment mItemsFragment = new SelfOrderingMenuItemsFragment();

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mMenusFragment.setListener(this);
        mItemsFragment.setListener(this);

        // Both containers are filled in one transaction that is also added to the back stack.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.categories_container, mMenusFragment)
                .replace(R.id.products_container, mItemsFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem editingOrderItem) {
        // A null editing item (a new pick) or a non-meal item gets the plain modifiers fragment.
        if (editingOrderItem != null && editingOrderItem.isMeal) {
            return new SelfOrderingMealProductModifiersFragment();
        }
        return new SelfOrderingProductModifiersFragment();
    }

    @Override
    public void onSearchQueryChanged(String query) {
        mItemsFragment.setSearchQuery(query);
    }

    @Override
    public void onMenuSelected(DBMenu menu) {
        mItemsFragment.setMenu(menu);
    }

    @Override
    public void onItemSelected(DBMenuProduct.MenuProductItem item) {
        DBProductService productService = DBProductService.createFromMenuProductItem(item);
        onProductServiceSelected(productService);
    }
}
