/*
 * Shows a product's modifier sets as grid sections of modifiers and checks the picks against each
 * set's minimum and maximum. invalidateView does nothing until a product service is set.
 * loadSections and loadItems read from that service, and sectionsFromSectionsData turns the sets
 * into hidden sections placed by running totals of each set's modifiersCount, resetting every
 * matching modifier's quantity and option fields as it goes. setValue and setModifiersValue
 * restore saved picks by selecting grid positions, and getModifierItems converts the current value
 * into ModifierItem lists. validateValue reveals and shakes each failing required section and
 * records the first one for scrolling.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter.IndexPath;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.MenuProductModifiersAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.velmeren.isskit.Helpers.List.ListHelper.filter;
import static com.velmeren.isskit.Helpers.List.ListHelper.sumInt;

public class ExpandableMenuProductModifiersFormItem extends ExpandableItems<DBMenuModifierSet.ModifierSetItem, DBMenuModifier> {
    /**
     * Null until setProductService is called; while it is null, invalidateView skips the rebuild.
     */
    private DBProductService mProductService;

    public DBProductService getProductService() {
        return mProductService;
    }

    /**
     * Setting a service calls invalidateView, so the grid is rebuilt for the new product.
     */
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // With no product there is nothing to load, so the base rebuild is skipped.
        if (mProductService == null) {
            return;
        }

        super.invalidateView();
    }

    public ExpandableMenuProductModifiersFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<DBMenuModifierSet.ModifierSetItem> loadSections() {
        // The settings flag decides whether disabled sets are listed as well.
        return DBMenuModifierSet.getModifierSetItems(mProductService, Settings.isAlwaysDisplayDisabledItems());
    }

    @Override
    protected List<DBMenuModifier> loadItems() {
        // Passes mSections, so this depends on the sections having been loaded first.
        return DBMenuModifier.getMenuModifiers(mProductService, mSections, Settings.isAlwaysDisplayDisabledItems());
    }

    @Override
    protected ItemsAdapter getItemsAdapter() {
        return new MenuProductModifiersAdapter(getContext(), mItems);
    }

    @Override
    protected SectionedGridRecyclerViewAdapter getSectionsAdapter() {
        // Uses the inner adapter so that headers get the warning colour and section views are
        // found by counting only visible sections.
        return new MenuModifiersSectionedGridRecyclerViewAdapter(getContext(), R.layout.item_expandable_section,
                R.id.section_title, mGrid, mItemsAdapter);
    }

    @Override
    protected boolean isSectionRequired(DBMenuModifierSet.ModifierSetItem section) {
        return section.isRequired();
    }

    /**
     * Turns the base value, modifiers per set, into ModifierItem lists per set. The LinkedHashMap
     * keeps the base map's order, and an empty value gives an empty map.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getModifierItems() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> mModifiersItemValue = super.getValue();
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mModifierItems = new LinkedHashMap<>();
        List<DBMenuModifier.ModifierItem> modsItemsWithQuantity;
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> mModifiers : mModifiersItemValue.entrySet()) {
            modsItemsWithQuantity = new ArrayList<>();

            for (DBMenuModifier m : mModifiers.getValue()) {
                modsItemsWithQuantity.add(m.toModifierItem());
            }

            mModifierItems.put(mModifiers.getKey(), modsItemsWithQuantity);
        }
        return mModifierItems;
    }

    /**
     * Sets that are not among the current sections are skipped. Each saved item is fetched by id
     * and found in mItems with indexOf, so matching relies on DBMenuModifier equality. Items that
     * are not found are ignored.
     */
    public void setModifiersValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> value) {
        DBMenuModifier modifier;
        int indexOfModifier;
        IndexPath indexPath;

        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> attribute :
                value.entrySet()) {

            List<DBMenuModifier.ModifierItem> attributeItems = attribute.getValue();

            if (mSections.indexOf(attribute.getKey()) == -1) continue;

            for (DBMenuModifier.ModifierItem item : attributeItems) {
                // The fetched copy is used only to find the position. The list element at that
                // position is the one that gets updated.
                modifier = DBMenuModifier.findById(DBMenuModifier.class, item.id);
                indexOfModifier = mItems.indexOf(modifier);

                if (indexOfModifier == -1) continue;
                modifier = mItems.get(indexOfModifier);
                modifier.quantity = item.quantity;
                modifier.modifierOptionValue = item.modifierOptionValue;

                // mItems positions are flat, so each one is turned into a section and item index
                // path before it is selected.
                indexPath = getAdapter().indexPathFromPosition(indexOfModifier);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    /**
     * Same restore as setModifiersValue, except each modifier is looked up by item.id.
     */
    @Override
    public void setValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value) {
        DBMenuModifier modifier;
        int indexOfModifier;
        IndexPath indexPath;

        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> attribute :
                value.entrySet()) {

            List<DBMenuModifier> attributeItems = attribute.getValue();

            if (mSections.indexOf(attribute.getKey()) == -1) continue;

            for (DBMenuModifier item : attributeItems) {
                modifier = DBMenuModifier.findById(DBMenuModifier.class, item.id);
                indexOfModifier = mItems.indexOf(modifier);

                if (indexOfModifier == -1) continue;
                modifier = mItems.get(indexOfModifier);
                // Overwrites the defaults that sectionsFromSectionsData writes (quantity 1, no
                // option value), so the restore must run after the sections are built.
                modifier.quantity = item.quantity;
                modifier.modifierOptionValue = item.modifierOptionValue;

                indexPath = getAdapter().indexPathFromPosition(indexOfModifier);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    /**
     * Each section starts at the running total of the earlier sets' modifiersCount, with null
     * counted as 0. For example, counts 3, 0 and 2 give starts 0, 3 and 3. Every section is
     * hidden, and validateValue reveals only the ones that fail.
     */
    @Override
    protected List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<DBMenuModifierSet.ModifierSetItem> modifierSets) {
        // The column count is taken from ProductModifiersFragment and applied again on every
        // build.
        mGrid.setLayoutManager(new NpaGridLayoutManager(getContext(), ProductModifiersFragment.getNumberOfItemsPerRow()));
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        // All modifier options are loaded once here and searched for each modifier below.
        final List<DBMenuModifierOption> modifierOptions = DBMenuModifierOption.getAll();

        if (modifierSets.size() == 0) {
            return sections;
        }

        // The first section is created before the loop, and each pass adds the next one, so
        // sections.get(i) always exists inside the loop.
        DBMenuModifierSet.ModifierSetItem sectionMS = modifierSets.get(0);
        String sectionName = sectionMS.getNameWithDetails();
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, sectionName, sectionMS));
        int totalCount = 0;

        for (int i = 0; i < modifierSets.size(); i++) {
            DBMenuModifierSet.ModifierSetItem currentMS = modifierSets.get(i);
            DBMenuModifierSet.ModifierSetItem nextMS = null;

            if (i + 1 < modifierSets.size()) {
                nextMS = modifierSets.get(i + 1);
            }

            for (final DBMenuModifier m : mItems) {
                if (m.modifierSetId.equals(currentMS.id)) {
                    // Every modifier in the set starts again at quantity 1 with no chosen option
                    // value, which drops any earlier choice.
                    m.quantity = 1;

                    // A modifier with no option of its own takes the set's option id, name and
                    // values.
                    if (m.modifierOptionId == null) {
                        m.modifierOptionId = currentMS.modifierOptionId;
                        m.modifierOptionName = currentMS.modifierOptionName;
                        m.modifierOptionValues = currentMS.modifierOptionValues;
                    } else {
                        // If the modifier's own option is not in the option table, its option id
                        // is cleared instead of falling back to the set's option.
                        DBMenuModifierOption mo = ListHelper.firstOrDefault(modifierOptions, new ListHelper.ItemDelegate<DBMenuModifierOption, Boolean>() {
                            @Override
                            public Boolean getItem(DBMenuModifierOption dbMenuModifierOption) {
                                return dbMenuModifierOption.id.equals(m.modifierOptionId);
                            }
                        });
                        if (mo != null) {
                            m.modifierOptionName = mo.name;
                            m.modifierOptionValues = mo.options;
                        } else {
                            m.modifierOptionId = null;
                        }
                    }
                    m.modifierOptionValue = null;
                }
            }

            // Offsets come from modifiersCount, not from counting matches in mItems. They line up
            // with the items only when mItems is grouped by set, in this order, with these counts.
            int currentCount = currentMS.modifiersCount != null ? currentMS.modifiersCount : 0;
            totalCount += currentCount;
            sections.get(i).setItemsCount(currentCount);

            // Hide the section from the view. We'll make it visible later if the validation fails.
            sections.get(i).hide();

            if (nextMS != null) {
                // The next section begins where the running total now stands.
                sections.add(new SectionedGridRecyclerViewAdapter.Section(totalCount, nextMS.getNameWithDetails(), nextMS));
            }
        }

        return sections;
    }

    /**
     * Only required sections are checked. A section's total is the sum of the selected modifiers'
     * quantities, not the number of selections. For example, with a minimum of 2 and one selected
     * modifier of quantity 2, the set passes. mFirstInvalidItem is reset on each call.
     */
    @Override
    public boolean validateValue() {
        boolean isValid = true;
        mFirstInvalidItem = null;
        mFirstInvalidItemPositionOffset = null;
        final List<Integer> sectionsToAnimate = new ArrayList<>();

        final ExpandableItems.ExpandableSectionAdapter adapter = getAdapter();
        // With no adapter nothing has been shown yet, so validation passes.
        if (adapter == null) {
            return true;
        }

        List<SectionedGridRecyclerViewAdapter.IndexPath> selectedItems = adapter.indexPathsForSelectedItems();

        for (int i = 0; i < mSections.size(); i++) {
            final int sectionIndex = i;
            DBMenuModifierSet.ModifierSetItem section = mSections.get(sectionIndex);

            List<IndexPath> sectionItems = filter(selectedItems, new ListHelper.ItemDelegate<IndexPath, Boolean>() {
                @Override
                public Boolean getItem(IndexPath indexPath) {
                    return indexPath.section == sectionIndex;
                }
            });

            int sectionModifiersCount = sumInt(sectionItems, new ListHelper.ItemDelegate<IndexPath, Integer>() {
                @Override
                public Integer getItem(IndexPath indexPath) {
                    return mItems.get(indexPath.itemIndexInItemList).quantity;
                }
            });

            if (section.isRequired()) {
                int minRequiredModifiers = section.getMinRequiredModifiers();
                int availableModifiersCount = 0;

                if (section.modifiersCount != null) {
                    availableModifiersCount = section.modifiersCount;
                }

                // The minimum is capped at the number of available modifiers. For example, a
                // minimum of 3 with modifiersCount 2 needs only 2, and a null count caps it at 0,
                // so the minimum can never fail.
                minRequiredModifiers = Math.min(minRequiredModifiers, availableModifiersCount);

                boolean tooFewModifiersSelected = sectionModifiersCount < minRequiredModifiers;
                // A maximum of 0 or less means there is no upper limit.
                boolean tooManyModifiersSelected = (section.geMaxAllowedModifiers() > 0)
                        && (sectionModifiersCount > section.geMaxAllowedModifiers());

                if (tooFewModifiersSelected) {
                    // Only the first failing section is recorded, along with the top of its
                    // section view (null while that view is not laid out), for later scrolling.
                    if (mFirstInvalidItem == null) {
                        // The offset is recorded only for the first failing section, before
                        // mFirstInvalidItem is set.
                        View sectionView = adapter.getSectionViewForSection(i);
                        mFirstInvalidItemPositionOffset = sectionView != null ? sectionView.getTop() : null;
                    }

                    if (mFirstInvalidItem == null) {
                        mFirstInvalidItem = section;
                    }

                    adapter.showSectionAtPosition(i);
                    sectionsToAnimate.add(i);
                    isValid = false;
                } else if (tooManyModifiersSelected) {
                    if (mFirstInvalidItem == null) {
                        View sectionView = adapter.getSectionViewForSection(i);
                        mFirstInvalidItemPositionOffset = sectionView != null ? sectionView.getTop() : null;
                    }

                    if (mFirstInvalidItem == null) {
                        mFirstInvalidItem = section;
                    }

                    adapter.showSectionAtPosition(i);
                    sectionsToAnimate.add(i);
                    isValid = false;
                }
            }
        }

        // Revealed sections change the layout, so the adapter is refreshed and the grid height
        // updated first. The shake is posted to run in a later message-loop turn, and views that
        // are still missing are skipped.
        if (!isValid) {
            adapter.notifyDataSetChanged();
            updateGridHeight();

            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Integer sectionIndex : sectionsToAnimate) {
                        View sectionView = adapter.getSectionViewForSection(sectionIndex);
                        if (sectionView != null) sectionView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                                R.anim.default_shake));
                    }
                }
            });
        }

        return isValid;
    }

    /**
     * In single-select sets, the section's first selected item is deselected before the new one.
     * Returning true always lets the selection go ahead.
     */
    @Override
    public boolean shouldSelectItemAtIndexPath(IndexPath indexPath) {
        DBMenuModifierSet.ModifierSetItem attributes = mSections.get(indexPath.section);

        // Deselect other items if the option doesn't support multiple selections
        IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(indexPath.section);
        if (selectedItemIndexPath != null && !attributes.isMultiSelectAllowed()) {
            getAdapter().deselectItemAtIndexPath(selectedItemIndexPath);
        }

        return true;
    }

    @Override
    public void onHoldItemAtIndexPath(IndexPath indexPath) {

    }

    public class MenuModifiersSectionedGridRecyclerViewAdapter extends ExpandableItems.ExpandableSectionAdapter {

        public MenuModifiersSectionedGridRecyclerViewAdapter(Context mContext, int sectionResourceId,
                                               int textResourceId, RecyclerView baseView,
                                               RecyclerView.Adapter baseAdapter) {
            super(mContext, sectionResourceId, textResourceId, baseView, baseAdapter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, final int position) {
            super.onBindViewHolder(sectionViewHolder, position);

            if (isSectionHeaderPosition(position)) {
                SectionedGridRecyclerViewAdapter.Section section = mSections.get(position);
                DBMenuModifierSet.ModifierSetItem menuSetItem = (DBMenuModifierSet.ModifierSetItem)section.getData();

                //required sets with modifiers count > 0 get the warning color, others the default text color
                boolean isColorWarning = (menuSetItem.isRequired() && menuSetItem.modifiersCount != null && menuSetItem.modifiersCount > 0);
                int color = ICAppearanceManager.getColor(isColorWarning
                        ? com.velmeren.isskit.R.color.ic_theme_default_warning_color
                        : com.velmeren.isskit.R.color.ic_theme_default_text_color);

                SectionedGridRecyclerViewAdapter.SectionViewHolder viewHolder = (SectionedGridRecyclerViewAdapter.SectionViewHolder) sectionViewHolder;
                viewHolder.title.setTextColor(color);
            }
        }

        /**
         * The child index is the section number plus the item counts of the visible earlier
         * sections, and a hidden section adds only its header. For example, section 2 after a
         * visible section 0 with 3 items and a hidden section 1 gives 2 + 3 = 5. getChildAt counts
         * only attached children and returns null past them.
         */
        @Override
        public View getSectionViewForSection(int section) {
            int sectionedPosition = section;

            for (int i = 0; i < section; i++) {

                SectionedGridRecyclerViewAdapter.Section earlierSection = mSections.valueAt(i);
                if (earlierSection.isVisible()) {
                    sectionedPosition += earlierSection.getItemsCount();
                }
            }

            View sectionView = mRecyclerView.getChildAt(sectionedPosition);
            if (sectionView == null) {
                // The null is only logged here, and callers check for it.
                Log.w("W", "S");
            }

            return sectionView;
        }
    }
}
