/*
 * Declares what the self-ordering pages call on a modifiers form item: its wiring (fragment
 * manager, selection listener, card height, product and order), its value, its sections,
 * validation and visibility. Either layout can stand behind it.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;

import java.util.List;
import java.util.Map;

/**
 * A modifiers form item the self-ordering pages can hold in either layout (tabs or stacked
 * sections).
 */
public interface ISelfOrderingModifiersItem {

    void setFragmentManager(FragmentManager fragmentManager);

    void setItemSelectionChangeListener(TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener listener);

    void setUniformCardHeight(boolean uniform);

    void setProductService(DBProductService productService);

    void setOrder(DBOrder order);

    /**
     * The value goes in as ModifierItem lists but comes out of getValue as DBMenuModifier lists.
     */
    void setModifiersValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers);

    Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> getValue();

    List<DBMenuModifierSet.ModifierSetItem> getSections();

    DBMenuModifierSet.ModifierSetItem getFirstInvalidSection();

    void showSection(DBMenuModifierSet.ModifierSetItem section);

    void showFailedValidationState();

    void setHidden(boolean hidden);
}
