/*
 * The constructor inflates the content, sets each switch from the values passed in, and hides the
 * parts that do not apply. It then attaches listeners that turn each switch change into one event.
 * Values flow one way: the popup reads the starting values once and reports changes without
 * keeping them. Each listener checks mEventListener at the moment of the change, so
 * setEventListener may be called after construction.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;

/**
 * The "more options" drop-down of a menu item's attributes: send to kitchen, no automatic
 * discounts, taxable (only when the item has a tax category) and the product's description.
 * Each change is reported at once; the form keeps the values until it saves.
 */
public class AttributesOptionsPopup extends PopupWindow {

    public interface EventListener {
        void onSendToKitchenChange(boolean sendToKitchen);

        void onDisableAutoDiscountsChange(boolean disableAutoDiscounts);

        void onTaxableStateChange(boolean disableTaxes, SwitchFormItem taxableItem);

        void onShowDescriptions();
    }

    private EventListener mEventListener;

    public AttributesOptionsPopup(Context context, DBProductService product, Double quantity, DBTaxCategory taxCategory,
                                  boolean sendToKitchen, boolean disableAutoDiscounts, boolean disableTaxes) {
        // Sized to wrap its content; the final true makes the popup focusable. setOutsideTouchable
        // lets a touch outside the popup close it.
        super(LayoutInflater.from(context).inflate(R.layout.popup_attributes_options, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);

        View view = getContentView();
        SwitchFormItem sendToKitchenItem = view.findViewById(R.id.send_to_kitchen_item);
        SwitchFormItem disableAutoDiscountsItem = view.findViewById(R.id.disable_auto_discounts_item);
        final SwitchFormItem taxableItem = view.findViewById(R.id.taxable_item);
        Button showDescriptionsButton = view.findViewById(R.id.show_descriptions_button);

        sendToKitchenItem.setValue(sendToKitchen);
        disableAutoDiscountsItem.setValue(disableAutoDiscounts);
        // The switch shows "taxable", the opposite of disableTaxes: with disableTaxes true, the
        // switch starts off.
        taxableItem.setValue(!disableTaxes);
        // Without a tax category the switch is hidden, though its value is still set.
        taxableItem.setVisibility(taxCategory != null ? View.VISIBLE : View.GONE);

        // Either description being non-empty is enough to show the button; a null product hides
        // it.
        boolean hasDescription = product != null
                && (!TextUtils.isEmpty(product.productDescription) || !TextUtils.isEmpty(product.productShortDescription));
        showDescriptionsButton.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        sendToKitchenItem.setListener(new FormItem.SimpleListener() {
            @Override
            public void onFormItemValueChanged(FormItem component, Object newValue) {
                if (mEventListener != null) {
                    // Boolean.TRUE.equals treats null or a non-Boolean value as false.
                    mEventListener.onSendToKitchenChange(Boolean.TRUE.equals(newValue));
                }
            }
        });
        disableAutoDiscountsItem.setListener(new FormItem.SimpleListener() {
            @Override
            public void onFormItemValueChanged(FormItem component, Object newValue) {
                if (mEventListener != null) {
                    mEventListener.onDisableAutoDiscountsChange(Boolean.TRUE.equals(newValue));
                }
            }
        });
        taxableItem.setListener(new FormItem.SimpleListener() {
            @Override
            public void onFormItemValueChanged(FormItem component, Object newValue) {
                if (mEventListener != null) {
                    // Inverted back, so turning taxable on reports disableTaxes as false. The
                    // switch itself goes along so the listener can act on it.
                    mEventListener.onTaxableStateChange(!Boolean.TRUE.equals(newValue), taxableItem);
                }
            }
        });
        showDescriptionsButton.setOnClickListener(v -> {
            if (mEventListener != null) {
                mEventListener.onShowDescriptions();
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}
