/*
 * Two-pane menu browser: TopLevelMenusFragment lists menus in a navigation stack with its bar
 * hidden, and MenuItemsFragment shows the chosen menu's products. This fragment listens to both
 * children: a menu selection loads that menu's items in Menu mode and is ignored in Search mode,
 * and an item selection is turned into a DBProductService and passed to the EventListener. The
 * view and child fragments are built once and reused.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MenuFragment extends ICFragment implements TopLevelMenusFragment.EventListener, MenuItemsFragment.EventListener {

    /**
     * Cached so a second onCreateView returns it instead of inflating and attaching the children
     * again.
     */
    private View view;

    private final TopLevelMenusFragment mTopLevelMenuFragment = new TopLevelMenusFragment();
    private final MenuItemsFragment mMenuInventoryFragment = new MenuItemsFragment();

    private MenuFragment.EventListener mEventListener;

    /**
     * Starts in Menu mode; in Search mode onMenuSelected leaves the item pane unchanged.
     */
    private Mode mMode = Mode.Menu;

    public interface EventListener extends ICFragment.EventListener {
        void onProductSelected(DBProductService productService);
    }

    private enum Mode {Menu, Search}

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void resetSelection() {
        mTopLevelMenuFragment.resetSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips the child transaction below, so each child is attached
        // only once.
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_menu, container, false);

        NavigationFragment categoriesNavigation = new NavigationFragment();

        categoriesNavigation.pushFragmentAnimated(mTopLevelMenuFragment, false);
        // The categories pane shows no navigation bar, hidden without animation.
        categoriesNavigation.setNavigationBarHiddenAnimated(true, false);

        // Both children report back to this fragment through its two listener interfaces.
        mTopLevelMenuFragment.setListener(this);
        mMenuInventoryFragment.setListener(this);

        // Both panes are filled in one transaction.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_container, categoriesNavigation)
                .replace(R.id.inventory_container, mMenuInventoryFragment)
                .commit();

        return view;
    }

    @Override
    public void onItemSelected(DBMenuProduct.MenuProductItem item) {
        // The conversion happens even when no listener is set; the result is then dropped.
        DBProductService productService = DBProductService.createFromMenuProductItem(item);
        if (mEventListener != null) {
            mEventListener.onProductSelected(productService);
        }
    }

    @Override
    public void onMenuSelected(DBMenu menu) {
        if (getMode() == Mode.Menu) {
            // Only in Menu mode does a menu selection replace the item pane's content.
            mMenuInventoryFragment.setMenu(menu);
        }
    }

    public void setProductAvailabilityFilter(DBMenuProduct.AvailabilityFilter filter) {
        // Passed straight to the item pane, which applies it to the products it lists.
        mMenuInventoryFragment.setProductAvailabilityFilter(filter);
    }

    public void setEventListener(MenuFragment.EventListener listener) {
        // Null stops item selections from being forwarded.
        mEventListener = listener;
    }
}
