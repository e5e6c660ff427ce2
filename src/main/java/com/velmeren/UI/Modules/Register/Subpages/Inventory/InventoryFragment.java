/*
 * Puts the categories list, inside an embedded navigation stack with its bar hidden, beside the
 * items grid, and listens to both children. A category selection sets the items grid's category
 * id. A product pick is forwarded to this page's listener with the details flag inverted. The
 * filter and order setters pass straight through to the items fragment, which exists from
 * construction, so they can be called before the view is created. resetToInitialState also pops
 * the category stack back to its root.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The register's inventory tab: the category list (with its sub-category navigation) beside the
 * product grid of the selected category. A picked product goes to the listener.
 */
public class InventoryFragment extends RegisterSubPageFragment
        implements InventoryCategoriesFragment.EventListener, InventoryItemsFragment.EventListener {

    /**
     * showDetailsForOrderItem is the inverse of the grid's skipDetailsIfPossible: a tap gives
     * false, a long press gives true.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onProductServiceSelected(DBProductService productService, boolean showDetailsForOrderItem);
    }

    /**
     * The three children are created once with this page and reattached on every onCreateView, so
     * their state and listeners outlive a recreated view.
     */
    private final NavigationFragment mCategoriesNavigation = new NavigationFragment();
    private final InventoryCategoriesFragment mCategoriesFragment = new InventoryCategoriesFragment();
    private final InventoryItemsFragment mItemsFragment = new InventoryItemsFragment();

    public InventoryFragment() {
        setTitleResId(com.velmeren.isskit.R.string.ic_store);
    }

    public InventoryItemsFragment getItemsFragment() {
        return mItemsFragment;
    }

    public InventoryCategoriesFragment getCategoriesFragment() {
        return mCategoriesFragment;
    }

    public void setAdditionalOrderBy(String orderBy) {
        mItemsFragment.setAdditionalOrderBy(orderBy);
    }

    public void setAdditionalSearchFilter(String filter) {
        mItemsFragment.setAdditionalSearchFilter(filter);
    }

    public void setAdditionalDisplayFilter(String filter) {
        mItemsFragment.setAdditionalDisplayFilter(filter);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory, container, false);

        // Both children report back to this page, which implements their listener interfaces.
        mCategoriesFragment.setListener(this);
        mItemsFragment.setListener(this);

        mCategoriesNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        // The categories fragment is placed in the embedded stack before the stack itself is added
        // below.
        mCategoriesNavigation.pushFragmentAnimatedIfNotPresent(mCategoriesFragment, false);
        mCategoriesNavigation.setNavigationBarHiddenAnimated(true, false);

        // Both containers are filled in one transaction, so the list and the grid appear together.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.categories_container, mCategoriesNavigation)
                .replace(R.id.products_container, mItemsFragment)
                .commit();

        return view;
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        // A categories fragment with no activity is not attached, so the navigation stack is left
        // alone.
        if (mCategoriesFragment.getActivity() != null) {
            mCategoriesNavigation.popToRootFragmentAnimated(false);
            mCategoriesFragment.resetToInitialState();
        }
    }

    // InventoryCategoriesFragment.EventListener

    @Override
    public void onCategorySelected(DBCategory category) {
        // A null category passes a null id, which the items grid treats as no category filter and
        // lists products of every category.
        mItemsFragment.setCategoryId(category == null ? null : category.id);
    }

    // InventoryItemsFragment.EventListener

    @Override
    public void onProductServiceSelected(InventoryItemsFragment productsFragment, DBProductService selectedProduct, boolean skipDetailsIfPossible) {
        // Example: a plain tap arrives with skipDetailsIfPossible true and goes on as
        // showDetailsForOrderItem false.
        if (getListener() != null) {
            getListener().onProductServiceSelected(selectedProduct, !skipDetailsIfPossible);
        }
    }
}
