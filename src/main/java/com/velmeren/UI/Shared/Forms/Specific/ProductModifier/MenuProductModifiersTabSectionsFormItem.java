/*
 * Shows a product's menu modifiers in tabs, with one tab per modifier set and that set's modifiers
 * as the selectable items. invalidateView only defers to the superclass once a product service is
 * set, and loadSections and loadItems read that service to build the data. setModifiersValue turns
 * stored modifier items into database modifiers and applies them without firing the selection
 * listener. setValue then moves to the first required set's tab. Edit mode is entered behind a
 * pincode permission check and left by saving the adapter's changes or by broadcasting
 * MODIFIERS_DID_UPDATE. getFirstInvalidSection checks each set's summed quantities against its
 * limits.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Adapters.MenuProductModifiersAdapter;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuProductModifiersTabSectionsFormItem
        extends TabSectionsFormItem<DBMenuModifierSet.ModifierSetItem, DBMenuModifier>
        implements ISelfOrderingModifiersItem {

    /**
     * Broadcast action sent when edit mode ends with nothing to save or is cancelled; its
     * SHOULD_SELECT_DEFAULT_MODIFIERS_KEY extra is always true.
     */
    public static final String MODIFIERS_DID_UPDATE = "MODIFIERS_DID_UPDATE";
    public static final String SHOULD_SELECT_DEFAULT_MODIFIERS_KEY = "SHOULD_SELECT_DEFAULT_MODIFIERS_KEY";

    /**
     * While this is null, invalidateView does nothing, so no sections or items are loaded.
     */
    private DBProductService mProductService;
    private DBOrder mOrder;
    private FragmentManager mFragmentManager;
    /**
     * Read by createItemsAdapter and getModifierColumnWidth, so setting it affects both the
     * adapter and the column width.
     */
    private boolean mUniformCardHeight;

    public MenuProductModifiersTabSectionsFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Leaving edit mode with no changed items broadcasts the update; with changes, it saves
     * through the adapter and refreshes the current section instead. Entering sets the flag only
     * inside the pincode success callback, so a denied or dismissed check leaves edit mode off.
     */
    @Override
    protected void toggleEditMode() {
        if (mIsEditMode) {
            mIsEditMode = false;
            if (mItemsAdapter.mChangedItems.isEmpty()) {
                BroadcastManager.sendBroadcast(new Intent(MODIFIERS_DID_UPDATE).putExtra(SHOULD_SELECT_DEFAULT_MODIFIERS_KEY, true));
            } else {
                mItemsAdapter.onSave();
                // Indexes sections by the selected tab position, so this expects a section to be
                // selected.
                this.updateEditModeState(this.getSections().get(this.getSelectedSectionPosition()));
            }

        } else {
            // The pincode dialog needs a fragment manager, so without one, entering edit mode
            // silently does nothing.
            if (mFragmentManager == null) {
                return;
            } else {
                PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 42,
                        R.string.enter_managers_pincode_to_update_modifier, R.string.user_has_no_permissions_to_update_modifier,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee approvedBy) {
                                mIsEditMode = true;
                                // Reloads before updating the section state, so loadSections and
                                // loadItems now include disabled entries and the button label
                                // switches to Save.
                                invalidateView();
                                updateEditModeState(getSections().get(getSelectedSectionPosition()));
                            }
                        }, mFragmentManager);
            }
        }
    }

    /**
     * Ends edit mode without calling the adapter's onSave, so pending changes are not saved, and
     * it broadcasts so listeners reselect defaults.
     */
    @Override
    protected void cancelEditMode() {
        if (!mIsEditMode)
            return;

        mIsEditMode = false;
        BroadcastManager.sendBroadcast(new Intent(MODIFIERS_DID_UPDATE).putExtra(SHOULD_SELECT_DEFAULT_MODIFIERS_KEY, true));
    }

    // <editor-fold desc="Properties">

    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    @Override
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    @Override
    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * Only makes the button visible; its label comes from invalidateView.
     */
    public void enableModifiersEditMode() {
        mEditTextView.setVisibility(VISIBLE);
    }

    /**
     * This method always overrides the entire value of the modifiers and assumes the consumer is not
     * dealing with the internals of ModifierSetItem and MenuModifier
     */
    @Override
    public void setModifiersValue(final Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers) {
        if (modifiers == null) {
            setValue(null);
            return;
        }

        // LinkedHashMap keeps the sections in the incoming map's iteration order.
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : modifiers.entrySet()) {
            // Entries whose modifier set is not among the loaded sections are dropped, for example
            // a set no longer returned for this product.
            int index = mSectionsData.indexOf(entry.getKey());
            if (index == -1)
                continue;

            List<DBMenuModifier.ModifierItem> attributeItems = entry.getValue();
            List<DBMenuModifier> menuModifiers = new ArrayList<>();
            for (DBMenuModifier.ModifierItem item : attributeItems) {
                // Each stored item is reloaded by id, and ids with no row are skipped. The stored
                // quantity and option value overwrite the loaded ones, but the price is replaced
                // only when the stored price is non-null; otherwise the database price stays.
                DBMenuModifier menuModifier = DBMenuModifier.findById(DBMenuModifier.class, item.id);
                if (menuModifier == null)
                    continue;

                menuModifier.quantity = item.quantity;
                menuModifier.modifierOptionValue = item.modifierOptionValue;
                if (item.price != null) {
                    menuModifier.price = item.price;
                }

                menuModifiers.add(menuModifier);
            }

            value.put(entry.getKey(), menuModifiers);
        }

        // The listener is detached while the value is applied, so this programmatic restore raises
        // no selection callbacks, and it is reattached afterwards.
        ItemsAdapter.ItemSelectionChangeListener listener = getItemSelectionChangeListener();
        setItemSelectionChangeListener(null);
        setValue(value);
        setItemSelectionChangeListener(listener);
    }

    // </editor-fold>

    // <editor-fold desc="TabSectionsFormItem implementation">

    @Override
    public void invalidateView() {
        // Without a product service there is nothing to load, so the superclass refresh and label
        // update are skipped.
        if (mProductService == null) {
            return;
        }

        super.invalidateView();

        // In edit mode the button reads Save; otherwise it shows the out-of-stock label that opens
        // edit mode.
        mEditTextView.setText(mIsEditMode ?
                LocalizationManager.getString(R.string.save) : LocalizationManager.getString(R.string.out_of_stock));
    }

    @Override
    protected List<DBMenuModifierSet.ModifierSetItem> loadSections() {
        // Disabled sets are included in edit mode or when the always-display-disabled setting is
        // on, the same rule that loadItems uses.
        return DBMenuModifierSet.getModifierSetItems(mProductService, mIsEditMode || Settings.isAlwaysDisplayDisabledItems());
    }

    @Override
    protected List<DBMenuModifier> loadItems() {
        final List<DBMenuModifier> items = DBMenuModifier.getMenuModifiers(mProductService, mSectionsData, mIsEditMode || Settings.isAlwaysDisplayDisabledItems());
        List<DBMenuModifierOption> options = DBMenuModifierOption.getAll();

        // Each modifier is matched to its loaded set by id. One with no matching set is left
        // unchanged but still returned in the list.
        for (final DBMenuModifier modifier : items) {
            final DBMenuModifierSet.ModifierSetItem currentModifierSet = ListHelper.firstOrDefault(mSectionsData, new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                @Override
                public Boolean getItem(DBMenuModifierSet.ModifierSetItem menuModifierSet) {
                    return menuModifierSet.id.equals(modifier.modifierSetId);
                }
            });

            if (currentModifierSet == null) {
                continue;
            }

            // Quantity is reset to 1 and the set's type copied, so every modifier starts each load
            // in the same state.
            modifier.quantity = 1;
            modifier.modifierSetType = currentModifierSet.modifierSetType;

            // A modifier without its own option inherits the set's option id, name and values. One
            // with an option id takes name and values from the option table; if that id is not
            // found, the id is cleared and the name and values are left as they were.
            if (modifier.modifierOptionId == null) {
                modifier.modifierOptionId = currentModifierSet.modifierOptionId;
                modifier.modifierOptionName = currentModifierSet.modifierOptionName;
                modifier.modifierOptionValues = currentModifierSet.modifierOptionValues;
            } else {
                DBMenuModifierOption option = ListHelper.firstOrDefault(options, new ListHelper.ItemDelegate<DBMenuModifierOption, Boolean>() {
                    @Override
                    public Boolean getItem(DBMenuModifierOption dbMenuModifierOption) {
                        return dbMenuModifierOption.id.equals(modifier.modifierOptionId);
                    }
                });

                if (option != null) {
                    modifier.modifierOptionName = option.name;
                    modifier.modifierOptionValues = option.options;
                } else {
                    modifier.modifierOptionId = null;
                }
            }

            // Cleared so that no option value starts out chosen; setModifiersValue restores stored
            // values afterwards.
            modifier.modifierOptionValue = null;
        }
        return items;
    }

    @Override
    protected ItemsAdapter createItemsAdapter() {
        MenuProductModifiersAdapter adapter = new MenuProductModifiersAdapter(getContext(), mItems, mFragmentManager);
        adapter.setUniformCardHeight(mUniformCardHeight);
        return adapter;
    }

    @Override
    public void setUniformCardHeight(boolean uniform) {
        mUniformCardHeight = uniform;
        applyModifierColumnWidth();
    }

    @Override
    protected int getModifierColumnWidth() {
        // With uniform card height a fixed dimension is used; otherwise the superclass width
        // applies.
        if (!mUniformCardHeight) {
            return super.getModifierColumnWidth();
        } else {
            return getContext().getResources().getDimensionPixelSize(R.dimen.self_ordering_modifier_column_w);
        }
    }

    /**
     * Counts quantities, not entries: two modifiers with quantities 2 and 1 give 3. A null
     * selection gives 0.
     */
    @Override
    protected int getSelectionSize(Set<DBMenuModifier> selection) {
        List<DBMenuModifier> items = new ArrayList<>();
        if (selection != null) {
            items.addAll(selection);
        }

        return ListHelper.sumInt(items, new ListHelper.ItemDelegate<DBMenuModifier, Integer>() {
            @Override
            public Integer getItem(DBMenuModifier dbMenuModifier) {
                return dbMenuModifier.quantity;
            }
        });
    }

    /**
     * Walks sections in load order and returns the first non-optional set whose quantity sum is
     * below its minimum or above its maximum, or null if none fails.
     */
    @Override
    public DBMenuModifierSet.ModifierSetItem getFirstInvalidSection() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value = getValue();
        for (DBMenuModifierSet.ModifierSetItem sectionData : mSectionsData) {
            List<DBMenuModifier> sectionValue = value.get(sectionData);

            int selectionSize = sectionValue == null ? 0
                    : ListHelper.sumInt(sectionValue, new ListHelper.ItemDelegate<DBMenuModifier, Integer>() {
                @Override
                public Integer getItem(DBMenuModifier dbMenuModifier) {
                    return dbMenuModifier.quantity;
                }
            });

            if (!sectionData.isOptionalForOrderType(getOrderType())) {
                // The minimum is capped by the set's modifier count, with null counted as 0. With
                // a required minimum of 2 and a count of 1, one selection is enough; with a null
                // count, the minimum becomes 0.
                int allowedModifiers = Math.min(sectionData.getMinRequiredModifiers(),
                        sectionData.modifiersCount != null ? sectionData.modifiersCount : 0);
                boolean hasFewSelectedModifiers = selectionSize < allowedModifiers;
                // A maximum of 0 or less means no upper limit; with a maximum of 3, a sum of 4
                // fails.
                boolean hasMoreSelectedModifiers = sectionData.geMaxAllowedModifiers() > 0
                        && selectionSize > sectionData.geMaxAllowedModifiers();

                if (hasFewSelectedModifiers || hasMoreSelectedModifiers) {
                    return sectionData;
                }
            }
        }

        return null;
    }

    /**
     * With no order this returns null, and that null is passed to isOptionalForOrderType.
     */
    private DBOrderType getOrderType() {
        return mOrder == null ? null : mOrder.getOrderType();
    }

    /**
     * After applying the value, selects the tab of the first required section; if no section is
     * required, the current tab stays.
     */
    @Override
    public void setValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value) {
        super.setValue(value);
        for (DBMenuModifierSet.ModifierSetItem section : mSectionsData) {
            if (section.isRequired()) {
                selectSection(section);
                break;
            }
        }
    }

    /**
     * Finds the tab whose tagged section wraps an equal set and selects it; a null or unmatched
     * set changes nothing.
     */
    public void selectSection(DBMenuModifierSet.ModifierSetItem section) {
        if (section == null)
            return;

        for (int i = 0; i < mSectionsTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(i);
            Section<DBMenuModifierSet.ModifierSetItem> tabSection = (Section<DBMenuModifierSet.ModifierSetItem>) tab.getTag();
            if (tabSection != null && tabSection.getSectionData().equals(section)) {
                tab.select();
                break;
            }
        }
    }

    /**
     * The section takes its id, required and multi-select flags from the set, and a display name
     * obtained with a null argument.
     */
    @Override
    protected Section<DBMenuModifierSet.ModifierSetItem> sectionFromSectionsData(DBMenuModifierSet.ModifierSetItem sectionsData) {
        if (sectionsData == null)
            return null;

        String sectionName = sectionsData.getDisplayName(null);
        return new Section<>(
                sectionsData.id, sectionsData.isRequired(), sectionsData.isMultiSelectAllowed(),
                sectionName, sectionsData
        );
    }

    // </editor-fold>

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The error view shows the set's details, told whether the set is required for the current
        // order type; nothing is set when the tab has no section tag or there is no error view.
        super.onTabSelected(tab);

        Section<DBMenuModifierSet.ModifierSetItem> section = (Section<DBMenuModifierSet.ModifierSetItem>)tab.getTag();
        if (section == null || mErrorTextView == null) {
            return;
        }

        DBMenuModifierSet.ModifierSetItem modifierSetItem = section.getSectionData();
        String details = modifierSetItem.getDetails(!modifierSetItem.isOptionalForOrderType(getOrderType()));
        mErrorTextView.setText(details);
    }
}
