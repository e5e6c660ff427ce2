/*
 * Product details page for retail self-ordering that adds an attribute selector to the base
 * details form. `saveItemState` snapshots the order item's attributes. `modelToForm` either loads
 * that snapshot into the selector, or hides the selector and shows plain product info when the
 * product has no attributes. `invalidateItemState` and `formToModel` copy the selector's choice
 * back onto the order item. `resetItemState` restores the snapshot. Each selection change
 * recomputes the total through the listener callback.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;

import java.util.List;
import java.util.Map;

public class SelfOrderingProductAttributesFragment extends BaseProductDetailsFragment implements ExpandableProductAttributesFormItem.EventListener {
    private ExpandableProductAttributesFormItem mAttributesItem;
    /**
     * Snapshot taken in `saveItemState`; it both seeds the selector and is what `resetItemState`
     * writes back.
     */
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mOriginalAttributes;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_product_attributes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Looked up in the view built by the base class from `getLayoutId`; registering this
        // fragment routes selection changes to `onSelectionChanged`.
        mAttributesItem = view.findViewById(R.id.product_attributes_item);
        mAttributesItem.setListener(this);

        return view;
    }

    @Override
    protected boolean modelToForm() {
        final boolean res = super.modelToForm();

        // If the base form could not be filled, the selector is left untouched.
        if (!res) {
            return false;
        }

        boolean hasAttributes = mProductService.hasAttributes();
        if (hasAttributes) {
            mAttributesItem.setProductService(mProductService);
            mAttributesItem.setValue(mOriginalAttributes);
        } else {
            bindProductInfo(mProductService);
        }
        // Products without attributes never show the selector, which keeps it hidden for plain
        // items.
        mAttributesItem.setHidden(!hasAttributes);

        return true;
    }

    @Override
    protected void saveItemState() {
        mOriginalAttributes = mOrderItem.getAttributes();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();

        // Null-checked because this can run before `onCreateView` has found the selector.
        // Attributes are written only for products that have them, so plain items keep what they
        // had.
        if (mAttributesItem != null && mProductService.hasAttributes()) {
            mOrderItem.setAttributes(mAttributesItem.getValue());
        }
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();

        // Runs after the base reset so the snapshot is the final attribute state.
        mOrderItem.setAttributes(mOriginalAttributes);
    }

    @Override
    public DBOrderItem formToModel() {
        final DBOrderItem orderItem = super.formToModel();

        // A null result from the base passes through as null without touching attributes.
        if (orderItem != null && mAttributesItem != null && mProductService.hasAttributes()) {
            orderItem.setAttributes(mAttributesItem.getValue());
        }

        return orderItem;
    }

    // region ExpandableProductAttributesFormItem.EventListener
    @Override
    public void onSelectionChanged() {
        // Any change in the attribute selection triggers a recalculation of the displayed total.
        invalidateTotal();
    }
    // endregion
}
