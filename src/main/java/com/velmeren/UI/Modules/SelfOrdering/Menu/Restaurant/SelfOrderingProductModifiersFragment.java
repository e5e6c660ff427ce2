/*
 * Shows a product's modifier picker, both as its own detail screen and, as the meal screen shows,
 * as the nested screen opened for a meal side. Settings choose whether the sections stub or the
 * tabs stub is inflated. Choices go from the picker into the order item in invalidateItemState and
 * formToModel. saveItemState and resetItemState take and restore a snapshot of the modifiers, so
 * discarded edits can be undone. Every selection change in the picker triggers invalidateTotal.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ISelfOrderingModifiersItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelfOrderingProductModifiersFragment extends BaseProductDetailsFragment
        implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener {
    /**
     * Undo point taken by saveItemState and restored by resetItemState.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mOriginalModifiersValue;

    /**
     * Set in onCreateView, and used without a null check by modelToForm and by validation.
     */
    private ISelfOrderingModifiersItem mModifiersItem;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_product_modifiers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout modifiersContainer = (FrameLayout) view.findViewById(R.id.modifiers_container);
        int modifierStubId = Settings.isSelfOrderingModifierSectionsModeEnabled()
                ? R.layout.modifiers_stub_sections
                : R.layout.modifiers_stub_tabs;
        inflater.inflate(modifierStubId, modifiersContainer, true);
        mModifiersItem = (ISelfOrderingModifiersItem) modifiersContainer.findViewById(R.id.product_modifiers_item);

        mModifiersItem.setFragmentManager(getChildFragmentManager());
        mModifiersItem.setItemSelectionChangeListener(this);
        // Cards in the picker share one height on this screen. The meal screen does not set this.
        mModifiersItem.setUniformCardHeight(true);
        mModifiersItem.setProductService(mProductService);
        // Seeds the picker with the order item's current modifiers, so mOrderItem must already be
        // set when the view is created.
        mModifiersItem.setModifiersValue(mOrderItem.getMenuModifiersItems());

        return view;
    }

    // region Model To Form
    @Override
    protected boolean modelToForm() {
        if (!super.modelToForm()) {
            return false;
        }

        mModifiersItem.setOrder(mOrder);
        mModifiersItem.setProductService(mProductService);

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersItems = mOrderItem.getMenuModifiersItems();
        mModifiersItem.setModifiersValue(menuModifiersItems);

        bindProductInfo(mProductService);

        boolean isEmptyModifierSections = mModifiersItem.getSections().isEmpty();
        // With no modifier sections, the picker is hidden and only the product info shows.
        mModifiersItem.setHidden(isEmptyModifierSections);

        return true;
    }
    // endregion

    // region Item State
    @Override
    protected void saveItemState() {
        // Keeps the order item's current map as the value to restore on reset.
        mOriginalModifiersValue = mOrderItem.getMenuModifiersItems();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();
        // Copies the picker's current choices into the order item, so its state matches what is on
        // screen.
        mOrderItem.setMenuModifiersItems(getSelectedModifiersValue());
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();
        mOrderItem.setMenuModifiersItems(mOriginalModifiersValue);
    }

    /**
     * Converts each set's chosen modifiers into ModifierItem lists. The LinkedHashMap keeps the
     * sets in the order the picker returns them.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getSelectedModifiersValue() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> mModifiersItemValue = mModifiersItem.getValue();
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItemsMap = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : mModifiersItemValue.entrySet()) {
            List<DBMenuModifier.ModifierItem> modifierItems = new ArrayList<>();
            for (DBMenuModifier modifier : entry.getValue()) {
                modifierItems.add(modifier.toModifierItem());
            }
            modifierItemsMap.put(entry.getKey(), modifierItems);
        }
        return modifierItemsMap;
    }
    // endregion

    // region Form To Model
    @Override
    public DBOrderItem formToModel() {
        DBOrderItem orderItem = super.formToModel();
        if (orderItem != null) {
            // The meal screen's nested flow relies on this to put the side's chosen modifiers on
            // the item it records.
            orderItem.setMenuModifiersItems(getSelectedModifiersValue());
        }
        return orderItem;
    }
    // endregion

    // region Validation

    @Override
    public boolean validateItemValues(boolean showFailedValidationState) {
        // Only the first invalid section is scrolled to and marked. The base checks run only when
        // every section passes.
        DBMenuModifierSet.ModifierSetItem section = mModifiersItem.getFirstInvalidSection();
        if (section != null) {
            if (showFailedValidationState) {
                mModifiersItem.showSection(section);
                mModifiersItem.showFailedValidationState();
            }
            return false;
        }

        return super.validateItemValues(showFailedValidationState);
    }
    // endregion

    @Override
    public void onItemSelectionChange() {
        // Each modifier tap refreshes the total.
        invalidateTotal();
    }
}
