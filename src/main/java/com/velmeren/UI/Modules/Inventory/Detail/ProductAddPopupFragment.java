/*
 * Collects a name, sku and price in a popup and passes the raw text to save(). save() validates
 * the input, finds or creates the product by sku, marks it and writes it. It returns an error
 * message or null. On a message, the save button shows it and leaves the popup open; on null, the
 * popup closes.
 */
package com.velmeren.UI.Modules.Inventory.Detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Adds a product (name, sku, price) to the inventory or edits the one with the sku; it is uploaded
 * with the next sync.
 */
public class ProductAddPopupFragment extends PopupFragment {

    private EditText mNameEditText;
    private EditText mSkuEditText;
    private EditText mPriceEditText;
    private TextView mErrorTextView;

    @Override
    protected float getDisplayWidthPercent() {
        // The fraction 0.5 is handed to PopupFragment as this popup's width setting.
        return 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_product_add, container, false);

        mNameEditText = view.findViewById(R.id.name_edit_text);
        mSkuEditText = view.findViewById(R.id.sku_edit_text);
        mPriceEditText = view.findViewById(R.id.price_edit_text);
        mErrorTextView = view.findViewById(R.id.error_text_view);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button saveButton = view.findViewById(R.id.save_button);

        cancelButton.setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> {
            // The fields' current text is passed as it stands; all trimming and parsing happen in
            // save().
            String error = save(mNameEditText.getText().toString(), mSkuEditText.getText().toString(), mPriceEditText.getText().toString());
            if (error != null) {
                mErrorTextView.setText(error);
            } else {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Null when saved, else the message to show. The product with the sku takes the name and
     * price; a new sku adds a product. The grid shows it at once and the next sync uploads it.
     */
    static String save(String name, String sku, String priceText) {
        // Name and sku are trimmed before the check, so a value of only spaces counts as empty.
        // The price is not looked at until both are present.
        if (TextUtils.isEmpty(name.trim()) || TextUtils.isEmpty(sku.trim())) {
            return LocalizationManager.getString(R.string.register_product_name_and_sku_required);
        }
        double price;
        try {
            // Double.parseDouble ignores the locale. "9.99" parses, while "9,99" and an empty
            // field throw and return the amount message.
            price = Double.parseDouble(priceText.trim());
        } catch (NumberFormatException e) {
            return LocalizationManager.getString(R.string.invalid_amount_requested);
        }

        // The trimmed sku is the key, so " A1 " and "A1" find the same product. For example,
        // inputs " Cap ", " A1 ", "12.50" store name "Cap" and price 12.5 on sku "A1".
        DBProductService product = DBProductService.findBySku(sku.trim(), null);
        if (product == null) {
            product = new DBProductService();
            product.sku = sku.trim();
            // Only a new product gets the sku and company set. An existing one keeps both and has
            // only its name and price replaced.
            product.companyId = UserSession.getInstance().getCurrentCompanyId();
            product.markAsInserted();
        } else {
            product.markAsUpdated();
        }
        product.name = name.trim();
        product.price = price;
        product.saveWithoutRelations();
        BroadcastManager.broadcastEntityChanges(DBProductService.class);
        return null;
    }
}
