/*
 * Shows a meal product's detail screen: a modifier picker for the product itself, plus a grid of
 * side groups, one for each meal menu of the product, under a running total. Modifier choices go
 * from the picker into the order item in invalidateItemState and formToModel. Side picks live in
 * mSelectedMealItemsCache, keyed by meal menu id, and formToModel also writes them back to the
 * order item. Picking a side that has modifiers pushes a nested
 * SelfOrderingProductModifiersFragment, whose add-to-cart callback records the side and pops back
 * to this screen. modelToForm calls into mModifiersItem without a null check, so it depends on
 * onCreateView having run first.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ISelfOrderingModifiersItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.SelfOrderingModifiersSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to modifier selection changes, which refresh the total, and to side group events from
 * each MealSideItem.
 */
public class SelfOrderingMealProductModifiersFragment extends BaseProductDetailsFragment
        implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener, MealSideItem.Listener {
    /**
     * Snapshot taken by saveItemState and put back by resetItemState, so that discarded modifier
     * edits can be undone.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mOriginalModifiersValue;

    /**
     * Either the sections variant or the tabs variant, depending on which stub onCreateView
     * inflates.
     */
    private ISelfOrderingModifiersItem mModifiersItem;
    /**
     * Holds the rows built by rebuildMealSides and stays null until onCreateView has run.
     */
    private ViewGroup mMealSidesContainer;

    /**
     * Keyed by meal menu id. The lists are the same instances as each
     * MealSideItem.selectedMealItems, so changing a group's list also changes the cache.
     * modelToForm replaces this map with a copy of the order item's map when that map is non-null.
     */
    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache = new HashMap<>();

    /** Side group views currently shown, one per meal menu of the selected product. */
    private final List<MealSideItem> mMealSideItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_meal_product_modifiers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mMealSidesContainer = (ViewGroup) view.findViewById(R.id.meal_sides_container);

        FrameLayout modifiersContainer = (FrameLayout) view.findViewById(R.id.modifiers_container);
        // The setting is read once each time the view is created, and it picks both the stub
        // layout and the sizing branch below.
        boolean sectionsMode = Settings.isSelfOrderingModifierSectionsModeEnabled();
        int modifierStubId = sectionsMode
                ? R.layout.modifiers_stub_sections
                : R.layout.modifiers_stub_tabs;
        inflater.inflate(modifierStubId, modifiersContainer, true);

        mModifiersItem = (ISelfOrderingModifiersItem) modifiersContainer.findViewById(R.id.product_modifiers_item);
        // The sections item scrolls inside its container. If sections mode is on but the stub does
        // not yield that class, the item falls through to the fixed-height branch.
        if (sectionsMode && (mModifiersItem instanceof SelfOrderingModifiersSectionsFormItem)) {
            ((SelfOrderingModifiersSectionsFormItem) mModifiersItem).setEmbeddedInScrollContainer(true);
        } else {
            // otherwise the modifiers item gets a fixed height
            View modifiersView = (View) mModifiersItem;
            ViewGroup.LayoutParams modifiersParams = modifiersView.getLayoutParams();
            // Tabs have no natural height inside the scrolling meal layout, so a fixed height is
            // taken from a dimension resource.
            modifiersParams.height = getResources().getDimensionPixelSize(R.dimen.self_ordering_meal_tabs_h);
            modifiersView.setLayoutParams(modifiersParams);
        }

        mModifiersItem.setFragmentManager(getChildFragmentManager());
        mModifiersItem.setItemSelectionChangeListener(this);
        mModifiersItem.setProductService(mProductService);
        // Seeds the picker with the order item's current modifiers before modelToForm runs, so
        // mOrderItem must already be set when the view is created.
        mModifiersItem.setModifiersValue(mOrderItem.getMenuModifiersItems());

        return view;
    }

    /**
     * Rebuilds every side group from scratch, two to a row, with each group taking half the row's
     * width. For example, with 3 meal menus: i=0 creates row 1 and adds menu 0, i=1 adds menu 1 to
     * row 1, i=2 creates row 2 and adds menu 2, and then a spacer fills the other half of row 2.
     */
    private void rebuildMealSides() {
        // Returns quietly when it is called before the view exists or when no product is loaded.
        if (mMealSidesContainer == null || mProductService == null) return;
        mMealSidesContainer.removeAllViews();
        // Clearing the list together with the views means validateItemValues checks only the
        // groups that are currently shown.
        mMealSideItems.clear();

        List<DBMealMenu> mealMenus = DBMealMenu.getMealMenuesForProduct(mProductService);
        int margin = getResources().getDimensionPixelSize(R.dimen.small_content_padding);

        LinearLayout row = null;
        for (int i = 0; i < mealMenus.size(); i++) {
            DBMealMenu mealMenu = mealMenus.get(i);

            // An even index starts a new row. Index 0 always creates one, so row is never null
            // when a group is added below.
            if (i % 2 == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = margin;
                mMealSidesContainer.addView(row, rowParams);
            }

            MealSideItem item = new MealSideItem(getActivity(), null);
            // Giving the group the cached list restores its earlier picks after a rebuild. A group
            // with no cache entry keeps its own list.
            ArrayList<DBOrderItem> selectedItems = mSelectedMealItemsCache.get(mealMenu.menuId);
            if (selectedItems != null) {
                item.selectedMealItems = selectedItems;
            }
            item.setMealListener(this);
            item.setMealMenu(mealMenu);

            // A width of 0 with weight 1 splits each row evenly between its two children.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, 0, margin, 0);
            row.addView(item, params);
            mMealSideItems.add(item);
        }

        // keep a single odd-count side left-aligned (half width) instead of stretching to full width
        if (row != null && mealMenus.size() % 2 == 1) {
            View spacer = new View(getActivity());
            row.addView(spacer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    // region Model To Form
    @Override
    protected boolean modelToForm() {
        // When the base class cannot bind the model, none of the meal-specific binding runs.
        if (!super.modelToForm()) {
            return false;
        }

        mModifiersItem.setOrder(mOrder);
        mModifiersItem.setProductService(mProductService);

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersItems = mOrderItem.getMenuModifiersItems();
        mModifiersItem.setModifiersValue(menuModifiersItems);

        bindProductInfo(mProductService);

        // Hides the picker when the product has no modifier sections.
        mModifiersItem.setHidden(mModifiersItem.getSections().isEmpty());

        mProductQuantityItem.setVisibility(View.GONE);

        // Each list is copied, so edits on this screen do not touch the order item's own lists
        // until formToModel hands the map back. A null list stays null, and invalidateTotal skips
        // it. If the order item has no map, the current cache is kept.
        if (mOrderItem.getSelectedMealItemsCache() != null) {
            mSelectedMealItemsCache = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<DBOrderItem>> entry : mOrderItem.getSelectedMealItemsCache().entrySet()) {
                mSelectedMealItemsCache.put(entry.getKey(),
                        entry.getValue() != null ? new ArrayList<>(entry.getValue()) : null);
            }
        }

        // Runs after the cache is restored, so the groups show the restored picks.
        rebuildMealSides();

        invalidateTotal();
        return true;
    }
    // endregion

    // region Total
    @Override
    public void invalidateTotal() {
        if (mOrderItem == null) return;

        invalidateItemState();
        mOrderItem.recalculateTotal(true);

        double selectedMealItemsTotal = 0;
        for (Map.Entry<Integer, ArrayList<DBOrderItem>> mapEntry : mSelectedMealItemsCache.entrySet()) {
            ArrayList<DBOrderItem> items = mapEntry.getValue();
            if (items == null) continue;
            for (DBOrderItem item : items) {
                // A total of 0 is treated as not yet computed and is recalculated before it is
                // added.
                if (item.total == 0) item.recalculateTotal(true);
                selectedMealItemsTotal += item.total;
            }
        }

        mTotalTextView.setText(Money.formatCurrency(mOrderItem.getVisibleTotal() + selectedMealItemsTotal));
    }
    // endregion

    // region Item State
    @Override
    protected void saveItemState() {
        // Stores the order item's map itself as the undo point.
        mOriginalModifiersValue = mOrderItem.getMenuModifiersItems();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();
        // Keeps the order item in step with the picker, so recalculateTotal in invalidateTotal
        // prices the current choices.
        mOrderItem.setMenuModifiersItems(getSelectedModifiersValue());
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();
        mOrderItem.setMenuModifiersItems(mOriginalModifiersValue);
    }

    /**
     * Converts the picker's value into ModifierItem lists, with a fresh list for each set. The
     * LinkedHashMap keeps the sets in the order the picker returns them.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getSelectedModifiersValue() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> modifiersItemValue = mModifiersItem.getValue();
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItemsMap = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : modifiersItemValue.entrySet()) {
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
            orderItem.setMenuModifiersItems(getSelectedModifiersValue());
            // Stores the side picks next to the modifiers, so modelToForm can restore them when
            // this item is opened again.
            orderItem.setSelectedMealItemsCache(mSelectedMealItemsCache);
        }
        return orderItem;
    }
    // endregion

    // region Validation

    @Override
    public boolean validateItemValues(boolean showFailedValidationState) {
        // Modifier sections are checked first, then the side groups. Only the first failure is
        // shown. A group with minItems > 0 passes once it has at least minItems picks.
        DBMenuModifierSet.ModifierSetItem section = mModifiersItem.getFirstInvalidSection();
        if (section != null) {
            if (showFailedValidationState) {
                mModifiersItem.showSection(section);
                mModifiersItem.showFailedValidationState();
            }
            return false;
        }

        // A group whose minItems is null or not above 0 never fails. For example, with minItems 2
        // and one pick, the check fails and that group shows its failed state.
        for (MealSideItem item : mMealSideItems) {
            if (item.mealMenu != null && item.mealMenu.minItems != null
                    && item.mealMenu.minItems > 0
                    && item.selectedMealItems.size() < item.mealMenu.minItems) {
                if (showFailedValidationState) {
                    item.showFailedValidationState();
                }
                return false;
            }
        }

        // The base checks run only after every modifier section and every side group has passed.
        return super.validateItemValues(showFailedValidationState);
    }

    /**
     * Back button for the nested modifiers screen. It pops one level without animation and does
     * nothing when there is no navigation fragment.
     */
    private Button createBackButton() {
        final MaterialGlyphButton backButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationFragment() != null) {
                    getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });
        return backButton;
    }

    // endregion

    @Override
    public void onItemSelectionChange() {
        invalidateTotal();
    }

    // region MealSideItem.Listener

    @Override
    public void onOptionPicked(final MealSideItem group, DBMenuProduct.MenuProductItem option) {
        // Any exception in creating or adding the side is printed, and the pick is then ignored.
        try {
            final DBProductService productService = DBProductService.createFromMenuProductItem(option);
            if (productService.isKit || productService.isMeal) {
                // kits and meals are not picked as sides
                return;
            }

            // Modifiers are checked before the item is added, so the choice between selecting
            // directly and opening the nested screen is made on the product alone.
            boolean hasModifiers = !DBMenuModifierSet.getModifierSetItems(productService).isEmpty();
            // The side is added to mOrder right away, both for a direct pick and before its
            // modifiers are chosen.
            final DBOrderItem orderItem = mOrder.addProductService(productService, false);

            if (!hasModifiers) {
                selectSide(group, orderItem);
                return;
            }

            final NavigationFragment navigationFragment = getNavigationFragment();
            if (navigationFragment == null) {
                return;
            }

            // open the side product's own modifiers in a nested navigation
            SelfOrderingProductModifiersFragment modifiersFragment = new SelfOrderingProductModifiersFragment();
            modifiersFragment.setOrder(mOrder);
            modifiersFragment.setOrderItem(orderItem);
            modifiersFragment.setIsMealSideSelection(true);
            modifiersFragment.getNavigationItem().setLeftButton(createBackButton());
            modifiersFragment.setListener(new EventListener() {
                @Override
                public void onCloseButtonClick() {

                }

                @Override
                public void onAddToCart(BaseProductDetailsFragment fragment) {
                    // Failed validation leaves the nested screen open so the guest can correct it.
                    if (!fragment.validateItemValues()) {
                        return;
                    }

                    DBOrderItem sideItem = fragment.formToModel();
                    selectSide(group, sideItem);
                    // return to the meal screen
                    navigationFragment.popToRootFragmentAnimated(false);
                }
            });
            navigationFragment.pushFragmentAnimated(modifiersFragment, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEditPicked(final MealSideItem group, DBMenuProduct.MenuProductItem option, final DBOrderItem existingItem) {
        DBProductService productService = existingItem.getProductService();
        boolean hasModifiers = productService != null && !DBMenuModifierSet.getModifierSetItems(productService).isEmpty();

        if (!hasModifiers) {
            group.deselect(existingItem);
            return;
        }

        final NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) {
            return;
        }

        final DBOrderItem orderItem = existingItem;
        SelfOrderingProductModifiersFragment modifiersFragment = new SelfOrderingProductModifiersFragment();
        modifiersFragment.setOrder(mOrder);
        modifiersFragment.setOrderItem(orderItem);
        modifiersFragment.setIsMealSideSelection(true);
        modifiersFragment.setIsMealSideEditing(true);
        modifiersFragment.getNavigationItem().setLeftButton(createBackButton());
        modifiersFragment.setListener(new EventListener() {
            @Override
            public void onCloseButtonClick() {

            }

            @Override
            public void onAddToCart(BaseProductDetailsFragment fragment) {
                if (!fragment.validateItemValues()) {
                    return;
                }

                fragment.formToModel();
                // After the nested form writes back, the side's total is recalculated so the group
                // and the meal total show the edited price.
                orderItem.recalculateTotal(true);
                group.invalidateView();
                invalidateTotal();
                navigationFragment.popToRootFragmentAnimated(false);
            }
        });
        navigationFragment.pushFragmentAnimated(modifiersFragment, false);
    }

    @Override
    public void onSelectionChanged(MealSideItem group) {
        // An emptied group drops its key so invalidateTotal and formToModel see no entry for it.
        // Otherwise the group's own list instance is stored.
        if (group.selectedMealItems.isEmpty()) {
            mSelectedMealItemsCache.remove(group.mealMenu.menuId);
        } else {
            mSelectedMealItemsCache.put(group.mealMenu.menuId, group.selectedMealItems);
        }
        invalidateTotal();
    }

    /** Adds a side into the group: replaces the previous pick for a single-select group, otherwise appends. */
    private void selectSide(MealSideItem group, DBOrderItem sideItem) {
        // For example, a single-select group holding pick A ends up holding only B after B is
        // picked.
        if (group.isSingleSelect()) {
            group.selectedMealItems.clear();
        }
        // The total is computed before the side is added, so invalidateTotal has a price for it.
        sideItem.recalculateTotal(true);
        group.selectedMealItems.add(sideItem);
        // Also creates the cache entry for a group that had no picks before.
        mSelectedMealItemsCache.put(group.mealMenu.menuId, group.selectedMealItems);
        group.invalidateView();
        invalidateTotal();
    }

    // endregion
}
