/*
 * Edits a menu product's price and for-sale flag in a popup and writes them straight to the
 * product's stored record. show hands the product in through a field, onCreateView fills the form
 * from it, and Save parses and checks the price, copies both values back, marks the product
 * updated, saves it with its relations and broadcasts that product data changed. Cancel or a
 * rejected price leaves the product untouched.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.Product;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;

/**
 * A manager's quick change of a menu product from the menu grid: its price and whether it is
 * for sale. The product is stored and marked changed.
 */
public class ProductUpdatePopupFragment extends PopupFragment {

    /**
     * Set only by show, before the popup is added; onCreateView reads it without a null check.
     */
    private DBProductService mProduct;

    public static void show(FragmentManager fragmentManager, DBProductService product) {
        // A null product opens nothing.
        if (product == null) {
            return;
        }
        ProductUpdatePopupFragment popup = new ProductUpdatePopupFragment();
        popup.mProduct = product;
        popup.show(fragmentManager, ProductUpdatePopupFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_product_update, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        final EditText priceEditText = view.findViewById(R.id.price_edit_text);
        final SwitchFormItem forSaleItem = view.findViewById(R.id.for_sale_item);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button saveButton = view.findViewById(R.id.save_button);

        titleTextView.setText(mProduct.name);
        // A product without a price shows an empty field rather than the text null.
        priceEditText.setText(mProduct.price != null ? String.valueOf(mProduct.price) : "");
        forSaleItem.setValue(!mProduct.isNotForSale);

        cancelButton.setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> {
            String priceText = priceEditText.getText().toString().trim();
            Double price;
            try {
                // An empty field gives a null price, which clears the product's price on save;
                // text such as 12,50 fails to parse and keeps the popup open with an error.
                price = TextUtils.isEmpty(priceText) ? null : Double.valueOf(priceText);
            } catch (NumberFormatException e) {
                ICAlertDialog.toastError(getString(R.string.product_update_invalid_price));
                return;
            }
            // Zero is accepted; -1 is rejected with the same message as unparseable text.
            if (price != null && price < 0) {
                ICAlertDialog.toastError(getString(R.string.product_update_invalid_price));
                return;
            }
            mProduct.price = price;
            // The switch holds the opposite of isNotForSale; a null switch value counts as not for
            // sale.
            mProduct.isNotForSale = !Boolean.TRUE.equals(forSaleItem.getValue());
            // The mark is set before saveWithRelations, so the same save stores it along with the
            // new values.
            mProduct.markAsUpdated();
            mProduct.saveWithRelations();
            IntentBuilder.dataDidChange(DBProductService.class).broadcast();
            dismiss();
        });
        return view;
    }
}
