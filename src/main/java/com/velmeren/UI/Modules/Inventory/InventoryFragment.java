/*
 * Hosts the register's product grid fragment as a child and shows the details of the product
 * picked in it. The grid instance is created with this fragment and gets this fragment as its
 * listener. It is placed in the products container on each onCreateView. Picks arrive through
 * onProductServiceSelected, which fills four text views. Adding a product passes a pincode
 * permission check before the add popup opens.
 */
package com.velmeren.UI.Modules.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.Callback;

/**
 * The Inventory module: the product grid (categories and search) beside the selected product's
 * details and stock; products can be added (permission 1049).
 */
public class InventoryFragment extends ModuleDetailFragment
        implements com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment.EventListener {

    /**
     * There is one grid instance per fragment, so the same object is put back into the container
     * whenever the view is rebuilt.
     */
    private final com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment mProductsFragment =
            new com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment();

    private TextView mNameTextView;
    private TextView mSkuTextView;
    private TextView mPriceTextView;
    private TextView mStockTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_module, container, false);

        mNameTextView = view.findViewById(R.id.name_text_view);
        mSkuTextView = view.findViewById(R.id.sku_text_view);
        mPriceTextView = view.findViewById(R.id.price_text_view);
        mStockTextView = view.findViewById(R.id.stock_text_view);
        Button addButton = view.findViewById(R.id.add_product_button);
        addButton.setOnClickListener(v -> showProductAddDialog());

        // The listener is set before the transaction, so the grid has it once it is attached.
        mProductsFragment.setListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.products_container, mProductsFragment)
                .commit();
        return view;
    }

    private void showProductAddDialog() {
        // PincodeDialog decides from the current user and permission 1049 whether to run the
        // action. It is given the two strings named for the manager prompt and the refusal.
        // onSuccess, and so the popup, runs only once that check passes.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 1049,
                R.string.enter_managers_pincode_to_add_products,
                R.string.user_has_no_permissions_to_add_products,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        new ProductAddPopupFragment().show(getChildFragmentManager(), ProductAddPopupFragment.class.getSimpleName());
                    }
                },
                getChildFragmentManager());
    }

    @Override
    public void onProductServiceSelected(DBProductService product, boolean showDetailsForOrderItem) {
        mNameTextView.setText(product.name);
        mSkuTextView.setText(product.sku);
        // A product with no price shows an empty field rather than a zero.
        mPriceTextView.setText(product.price != null ? Money.formatCurrency(product.price) : "");
        // Stock shows only when inventory tracking is on and a stock value exists. With tracking
        // off, a stock of 5 still shows blank.
        mStockTextView.setText(product.trackInventory && product.stock != null ? Money.formatDecimal(product.stock) : "");
    }

    /**
     * Nothing on this page reacts to the grid's badge counts or to a sub-page closing, so both
     * callbacks are empty.
     */
    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgeCount) {
    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
    }
}
