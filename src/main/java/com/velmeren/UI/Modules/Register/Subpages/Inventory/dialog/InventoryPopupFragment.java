/*
 * Shows a dialog that holds either a menu browser (for restaurant business types) or an inventory
 * browser as a child fragment, and sends the product the user picks to one listener supplied by
 * the caller. The static show method stores the order and listener before the dialog is shown.
 * onCreateView wires both child fragments and puts the chosen one into the container.
 * onViewCreated then shows the search box and availability filter only for restaurants. Both child
 * listeners call getEventListener, so picks from either browser reach whoever opened the popup,
 * and the filter picked in the option item goes straight to the menu fragment.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Arrays;

public class InventoryPopupFragment extends PopupFragment {
    /**
     * For menu picks, showOptionsDialog is always false. For inventory picks, it is whatever value
     * the inventory fragment reported.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(DBProductService productService, boolean showOptionsDialog);
    }

    private DBOrder mOrder;
    private EventListener mEventListener;

    /**
     * Both children are created with the popup and both get their listeners in onCreateView, even
     * though only one of them is placed in the container.
     */
    private final InventoryFragment mInventoryFragment = new InventoryFragment();
    private final MenuFragment mMenuFragment = new MenuFragment();

    private ScannerSearchView mSearchView;
    private OptionFormItem mProductFilterOptionItem;
    private TextView mTitleView;

    /**
     * Shows a popup fragment with the inventory sub-page.
     *
     * @param fragmentManager - the parent's fragment manager
     * @param order - an Order instance passed to the sub-page
     * @param listener - an event listener
     *
     * @return - an instance of the showed fragment
     */
    public static InventoryPopupFragment show(FragmentManager fragmentManager, DBOrder order, EventListener listener) {
        InventoryPopupFragment fragment = new InventoryPopupFragment();
        // The order and listener must be set before show, because onCreateView reads getOrder and
        // the child listeners call getEventListener when the user picks a product.
        fragment.setOrder(order);
        fragment.setEventListener(listener);

        // The tag is the class's simple name, InventoryPopupFragment.
        fragment.show(fragmentManager, fragment.getClass().getSimpleName());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_popup, container, false);

        mSearchView = view.findViewById(R.id.search_view);
        mProductFilterOptionItem = view.findViewById(R.id.product_filter_option_item);
        mTitleView = view.findViewById(R.id.title_text_view);
        Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismiss());

        // The order is read each time the view is built, so a later setOrder reaches the inventory
        // page only when the view is built again.
        mInventoryFragment.setOrder(getOrder());
        mInventoryFragment.setListener(getInventoryListener());

        mMenuFragment.setEventListener(getMenuListener());

        // The business type is checked again in onViewCreated and in both invalidate methods, so
        // all of them choose the same branch for one company.
        ICFragment targetFragment = DBCompany.getCurrentBusinessType().isRestaurant()
                ? mMenuFragment
                : mInventoryFragment;

        // replace rather than add means a rebuilt view swaps the child in the container instead of
        // placing a second one on top.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, targetFragment)
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        mTitleView.setVisibility(isRestaurant ? View.GONE : View.VISIBLE);

        // These run after onCreateView has looked up mSearchView and mProductFilterOptionItem.
        // Calling them earlier would use fields that are still null.
        invalidateSearchView();
        invalidateProductFilterView();
    }

    /**
     * Sets a reference to DBOrder which is passed to the inventory sub-page.
     *
     * @param order - an order instance
     */
    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    /**
     * Gets a reference to an order previously passed to the inventory sub-page
     *
     * @return - an order instance
     */
    public DBOrder getOrder() {
        return mOrder;
    }

    public void setEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    private void invalidateSearchView() {
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        mSearchView.setVisibility(isRestaurant ? View.VISIBLE : View.GONE);

        if (isRestaurant) {
            // Focus is requested only when the search box is visible, which is the restaurant
            // case.
            mSearchView.focusOnSearch();
        }
    }

    private void invalidateProductFilterView() {
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        mProductFilterOptionItem.setVisibility(isRestaurant ? View.VISIBLE : View.GONE);

        // When the business is not a restaurant, the method returns here. The hidden option item
        // then gets no values or listener, and the menu fragment gets no filter.
        if (!isRestaurant) return;

        // The menu fragment gets the default filter directly here, because the option item's
        // listener is attached only after its initial value is set at 148.
        mMenuFragment.setProductAvailabilityFilter(DBMenuProduct.AvailabilityFilter.getDefaultFilterType());

        mProductFilterOptionItem.setItemTextConverter(item -> {
            // Items that are not AvailabilityFilter values show no text. Filter values show their
            // own title.
            if (!(item instanceof DBMenuProduct.AvailabilityFilter)) {
                return null;
            }
            return ((DBMenuProduct.AvailabilityFilter) item).getTitle();
        });
        mProductFilterOptionItem.setAccessoryViewHidden(false);
        mProductFilterOptionItem.setOptionsModels(Arrays.asList(DBMenuProduct.AvailabilityFilter.values()));
        mProductFilterOptionItem.setValue(DBMenuProduct.AvailabilityFilter.getDefaultFilterType());
        mProductFilterOptionItem.setListener(new FormItem.EventListener() {
            @Override
            public void onFormItemStartEditing(FormItem formItem) {
                /* NOP */
            }

            @Override
            public void onFormItemValueChanged(FormItem formItem, Object value) {
                // Values of any other type, including null, leave the menu's current filter
                // unchanged.
                if (!(value instanceof DBMenuProduct.AvailabilityFilter)) {
                    return;
                }
                mMenuFragment.setProductAvailabilityFilter((DBMenuProduct.AvailabilityFilter) value);
            }

            @Override
            public void onFormItemEndEditing(FormItem formItem) {
                /* NOP */
            }

            @Override
            public void onFormItemVisibilityChanged(FormItem formItem, boolean visible) {
                /* NOP */
            }
        });
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    private InventoryFragment.EventListener getInventoryListener() {
        return new InventoryFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService productService, boolean showOptionsDialog) {
                // A listener must already be set through show or setEventListener, because it is
                // called here without a null check.
                getEventListener().onProductServiceSelected(productService, showOptionsDialog);
            }

            // Badge counts and close requests from the inventory sub-page are ignored; the popup's
            // own close button dismisses it.
            @Override
            public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {
                /* NOP */
            }

            @Override
            public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
                /* NOP */
            }
        };
    }

    private MenuFragment.EventListener getMenuListener() {
        // A menu pick always asks the caller not to show the options dialog.
        return product -> getEventListener().onProductServiceSelected(product, false);
    }
}
