/*
 * Builds the retail self-ordering menu screen: a category list inside an embedded navigation
 * stack, next to a product list. `onViewCreated` wires this fragment as listener of both children,
 * then places them in their containers in one transaction. Picking a category narrows the product
 * list by category id. Search text and scanner input go straight to the product list. A product
 * pick is handed to the base class's single-argument `onProductServiceSelected`, which decides
 * what happens with the product.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class RetailMenuFragment extends BaseMenuFragment implements
        InventoryCategoriesFragment.EventListener,
        InventoryItemsFragment.EventListener {

    /**
     * Created once per fragment instance, so if the view is created again the same child fragments
     * are wired and placed again rather than rebuilt.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final SelfOrderingCategoriesFragment mCategoriesFragment = new SelfOrderingCategoriesFragment();
    private final SelfOrderingInventoryItemsFragment mItemsFragment = new SelfOrderingInventoryItemsFragment();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoriesFragment.setListener(this);

        mItemsFragment.setListener(this);

        TextView menuLabel = view.findViewById(R.id.menu_label);
        menuLabel.setText(R.string.categories);
        menuLabel.setVisibility(View.VISIBLE);

        // Both containers are replaced in one transaction added to the back stack without a name,
        // so the navigation host and the product list appear together.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.categories_container, mNavigationFragment)
                .replace(R.id.products_container, mItemsFragment)
                .addToBackStack(null)
                .commit();

        // Pushes the categories page only if it is not already in the stack, so a repeated
        // `onViewCreated` does not stack a second copy; the bar is then hidden, both steps without
        // animation.
        mNavigationFragment.pushFragmentAnimatedIfNotPresent(mCategoriesFragment, false);
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem orderItem) {
        // The order item argument is not consulted: every product opens the attribute-based
        // details page.
        return new SelfOrderingProductAttributesFragment();
    }

    @Override
    public void processScannerInput(String scannerInput, boolean addIfFound, boolean resetQuantity) {
        // The scanner search view is cleared first; then the item list handles the code, with
        // `addIfFound` and `resetQuantity` passed through unchanged.
        mScannerSearchView.clear();
        mItemsFragment.processScannerInput(scannerInput, addIfFound, resetQuantity);
    }

    @Override
    public void onSearchQueryChanged(String query) {
        mItemsFragment.onSearchQueryChanged(query);
    }

    // InventoryCategoriesFragment.EventListener

    @Override
    public void onCategorySelected(DBCategory selectedCategory) {
        // A null selection is forwarded as a null id instead of being dereferenced.
        mItemsFragment.setCategoryId(selectedCategory == null ? null : selectedCategory.id);
    }

    // InventoryItemsFragment.EventListener

    @Override
    public void onProductServiceSelected(InventoryItemsFragment productsFragment, DBProductService selectedProduct, boolean skipDetailsIfPossible) {
        // The source fragment and `skipDetailsIfPossible` are dropped; only the product reaches
        // the base handler.
        onProductServiceSelected(selectedProduct);
    }
}
