/*
 * Shows sections as tabs in a scrollable TabLayout, and the items of the selected tab in a grid
 * whose column count is fitted to a column width. The selection is a map from section data to a
 * set of items. When a tab is selected, the items adapter gets that section's set itself, so its
 * select and unselect calls write straight into the map. invalidateView reloads everything from
 * the subclass, keeps the sets of sections still present, makes a new adapter, rebuilds the tabs,
 * then reselects a tab to bind the grid. Each selection change refreshes the tab titles, tells the
 * value listeners and then the outer listener.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Form item whose sections (S) are tabs and whose items (I) of the selected tab are a grid. The
 * value maps each section to its selected items; a section that is not multi-select keeps one.
 * Subclasses load the sections and items and make the items adapter; in edit mode the adapter
 * collects changed items and saves them.
 */
public abstract class TabSectionsFormItem<S, I> extends FormItem<Map<S, List<I>>>
        implements TabLayout.OnTabSelectedListener {

    /**
     * One tab: its id, whether a choice is required, whether several items may be chosen, its
     * title and the section data it stands for.
     */
    public static class Section<S> {
        /**
         * A null id reads as 0 through getId.
         */
        private final Integer mId;
        private final boolean mRequired;
        private final boolean mMultiSelectAllowed;
        private final String mName;
        private final S mSectionData;

        public Section(Integer id, boolean required, boolean multiSelectAllowed, String name, S sectionData) {
            mId = id;
            mRequired = required;
            mMultiSelectAllowed = multiSelectAllowed;
            mName = name;
            mSectionData = sectionData;
        }

        public int getId() {
            return mId == null ? 0 : mId;
        }

        public boolean isRequired() {
            return mRequired;
        }

        public boolean isMultiSelectAllowed() {
            return mMultiSelectAllowed;
        }

        public String getName() {
            return mName;
        }

        public S getSectionData() {
            return mSectionData;
        }
    }

    /**
     * Lists the items of one section and keeps their selection (the set the form item holds for
     * that section).
     */
    public abstract static class ItemsAdapter<S, I, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        public interface ItemSelectionChangeListener {
            void onItemSelectionChange();
        }

        protected final Context mContext;
        protected List<I> mItems;
        /**
         * Empty until setSection runs, so the grid shows no cells before a tab is bound.
         */
        protected List<I> mSectionItems = new ArrayList<>();
        /**
         * A LinkedHashSet, so each item counts once and the order in which items were first added
         * is kept.
         */
        protected final Set<I> mChangedItems = new LinkedHashSet<>();
        protected boolean mIsEditMode;
        protected boolean mIsEnabled = true;

        private Section mSection;
        /**
         * The set bound by setSection is the one stored in the form item's selection map, not a
         * copy, so changes made here are the form's selection.
         */
        private Set<I> mSelection = new LinkedHashSet<>();
        private ItemSelectionChangeListener mItemSelectionChangeListener;

        public ItemsAdapter(Context context, List<I> items) {
            mContext = context;
            mItems = items == null ? new ArrayList<I>() : items;
        }

        /**
         * The items of the given section, in display order.
         */
        protected abstract List<I> getSectionItems(Section section);

        public void setSection(Section section, Set<I> selection) {
            mSection = section;
            mSelection = selection;
            // getSectionItems may return null, which becomes an empty list. The whole grid is
            // rebound because the section, its items and the selection all change together.
            List<I> sectionItems = getSectionItems(section);
            mSectionItems = sectionItems == null ? new ArrayList<I>() : sectionItems;
            notifyDataSetChanged();
        }

        public void setEditMode(boolean editMode) {
            mIsEditMode = editMode;
        }

        public void setEnabled(boolean enabled) {
            mIsEnabled = enabled;
        }

        public ItemSelectionChangeListener getItemSelectionChangeListener() {
            return mItemSelectionChangeListener;
        }

        public void setItemSelectionChangeListener(ItemSelectionChangeListener listener) {
            mItemSelectionChangeListener = listener;
        }

        @Override
        public int getItemCount() {
            return mSectionItems.size();
        }

        public boolean isItemSelected(I item) {
            return mSelection.contains(item);
        }

        /**
         * In a section that is not multi-select the new item replaces the selected one.
         */
        public void selectItem(I item) {
            // For example, in a single-select section holding {A}, selecting B gives {B}; in a
            // multi-select one it gives {A, B}. With no section bound, nothing is cleared. The
            // whole grid is rebound so the cell that lost its selection is redrawn too.
            if (mSection != null && !mSection.isMultiSelectAllowed()) {
                mSelection.clear();
            }
            mSelection.add(item);
            notifyDataSetChanged();
            notifyItemSelectionChange();
        }

        public void unselectItem(I item) {
            // Removing an item that is not selected still rebinds the grid and notifies.
            mSelection.remove(item);
            notifyDataSetChanged();
            notifyItemSelectionChange();
        }

        protected void notifyItemSelectionChange() {
            if (mItemSelectionChangeListener != null) {
                mItemSelectionChangeListener.onItemSelectionChange();
            }
        }

        /**
         * Saves the items changed in edit mode; subclasses send them and then call
         * handleUpdateResult.
         */
        protected void onSave() {
        }

        protected void handleUpdateResult(ICJsonTask task, boolean success, String errorMessage) {
        }
    }

    protected boolean mIsEditMode;
    protected List<S> mSectionsData;
    protected List<I> mItems;
    protected ItemsAdapter mItemsAdapter;
    protected TabLayout mSectionsTabLayout;
    protected TextView mEditTextView;
    protected TextView mErrorTextView;
    protected RecyclerView mItemsRecyclerView;

    /**
     * The tabs' Section wrappers in load order; sections whose wrapper came back null are left
     * out.
     */
    private List<Section<S>> mSections;
    /**
     * Keyed by section data through equals and hashCode; the set for the bound tab is shared with
     * the items adapter.
     */
    private Map<S, Set<I>> mSelection;
    private ItemsAdapter.ItemSelectionChangeListener mItemSelectionChangeListener;
    /**
     * True while the tabs are removed and re-added, so the tab listener ignores those callbacks.
     */
    private boolean mIsReloading;

    public TabSectionsFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // <editor-fold desc="Subclass hooks">

    protected abstract List<S> loadSections();

    protected abstract List<I> loadItems();

    protected abstract ItemsAdapter createItemsAdapter();

    protected abstract Section<S> sectionFromSectionsData(S sectionsData);

    /**
     * The size the section's selection counts for; the number of items unless overridden.
     */
    protected int getSelectionSize(Set<I> selection) {
        // This size feeds both the count in the tab titles and the required-section check, so
        // overriding it changes both; a null set counts as 0.
        return selection == null ? 0 : selection.size();
    }

    protected int getModifierColumnWidth() {
        // A dimension resource, so the value is already in pixels.
        return getContext().getResources().getDimensionPixelSize(R.dimen.tab_sections_item_column_w);
    }

    /**
     * The reload creates a new adapter with the new mode, then the section at the current tab
     * position is shown again. With no sections, null is passed and showSection does nothing.
     */
    protected void toggleEditMode() {
        mIsEditMode = !mIsEditMode;
        invalidateView();
        updateEditModeState(mSections.isEmpty() ? null : mSections.get(getSelectedSectionPosition()).getSectionData());
    }

    /**
     * Returns early outside edit mode, so detaching the view reloads only when there is an edit to
     * leave.
     */
    protected void cancelEditMode() {
        if (!mIsEditMode) {
            return;
        }
        mIsEditMode = false;
        invalidateView();
    }

    // </editor-fold>

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        // The collections are created here so that invalidateView and getValue never see null.
        LayoutInflater.from(getContext()).inflate(R.layout.form_item_tab_sections, this, true);
        setOrientation(VERTICAL);

        mSectionsData = new ArrayList<>();
        mItems = new ArrayList<>();
        mSections = new ArrayList<>();
        mSelection = new LinkedHashMap<>();

        mSectionsTabLayout = findViewById(R.id.sections_tab_layout);
        mEditTextView = findViewById(R.id.edit_text_view);
        mErrorTextView = findViewById(R.id.error_text_view);
        mItemsRecyclerView = findViewById(R.id.items_recycler_view);

        // Scrollable mode fits any number of tabs by scrolling instead of squeezing them.
        mSectionsTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mSectionsTabLayout.addOnTabSelectedListener(this);
        mEditTextView.setOnClickListener(v -> toggleEditMode());
        // Change animations are off, so rebinding the grid after each selection does not make
        // cells blink.
        mItemsRecyclerView.setItemAnimator(new AnimationlessAnimator());
        applyModifierColumnWidth();
    }

    protected void applyModifierColumnWidth() {
        if (mItemsRecyclerView == null) {
            return;
        }
        // A column count of 0 puts NpaGridLayoutManager in fitting mode. For example, 1000 px of
        // usable width and 240 px columns give 4 columns, and a width under one column still gives
        // 1.
        mItemsRecyclerView.setLayoutManager(new NpaGridLayoutManager(getContext(), getModifierColumnWidth(), 0));
    }

    /**
     * Reloads the sections and items, keeps the selection of the sections still there and the
     * selected tab.
     */
    @Override
    public void invalidateView() {
        // Returns until instanceInitialize has found the views.
        if (mSectionsTabLayout == null) {
            return;
        }

        // Read before the tabs are removed, since removing them loses the selected tab; the
        // position is restored below.
        int selectedPosition = getSelectedSectionPosition();

        mSectionsData = loadSections();
        if (mSectionsData == null) {
            mSectionsData = new ArrayList<>();
        }
        mItems = loadItems();
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        mSections = new ArrayList<>();
        for (S sectionData : mSectionsData) {
            Section<S> section = sectionFromSectionsData(sectionData);
            if (section != null) {
                mSections.add(section);
            }
        }

        Map<S, Set<I>> previousSelection = mSelection;
        mSelection = new LinkedHashMap<>();
        // Only sections that are still loaded keep their sets, matched by equals. For example, if
        // Sauces maps to {Mayo} and Sides maps to {Fries}, and only Sauces is reloaded, then only
        // Sauces keeps {Mayo}.
        for (Map.Entry<S, Set<I>> entry : previousSelection.entrySet()) {
            if (mSectionsData.contains(entry.getKey())) {
                mSelection.put(entry.getKey(), takeItemsIntoList(entry.getValue()));
            }
        }

        // A fresh adapter is made on every reload, so items collected by the previous adapter in
        // edit mode are dropped with it.
        mItemsAdapter = createItemsAdapter();
        mItemsAdapter.setEditMode(mIsEditMode);
        mItemsAdapter.setEnabled(isInEditableState());
        mItemsAdapter.setItemSelectionChangeListener(this::onItemSelectionChange);
        mItemsRecyclerView.setAdapter(mItemsAdapter);

        mIsReloading = true;
        // addTab with false adds each tab without selecting it; the guard keeps any callbacks
        // fired during the rebuild from binding the grid.
        mSectionsTabLayout.removeAllTabs();
        for (Section<S> section : mSections) {
            TabLayout.Tab tab = mSectionsTabLayout.newTab().setTag(section);
            mSectionsTabLayout.addTab(tab, false);
        }
        mIsReloading = false;
        invalidateTabTitles();

        if (!mSections.isEmpty()) {
            // The old position is clamped to the new tab count: 5 with 3 sections becomes 2, and 0
            // stays 0.
            int position = Math.max(0, Math.min(selectedPosition, mSections.size() - 1));
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(position);
            // Calling select() on a tab that is already selected is reported as a reselect, which
            // this class ignores, so the section is bound by calling onTabSelected directly.
            if (tab.isSelected()) {
                onTabSelected(tab);
            } else {
                tab.select();
            }
        } else {
            // With no sections, the grid is bound to nothing and shows no cells.
            mItemsAdapter.setSection(null, new LinkedHashSet<I>());
        }
    }

    /**
     * The selected items become the instances the grid shows, so changes made in the grid (e.g.
     * a quantity) are the value's.
     */
    private Set<I> takeItemsIntoList(Set<I> items) {
        Set<I> result = new LinkedHashSet<>();
        for (I item : items) {
            // Matching is by equals: an equal item in the loaded list is replaced by the selected
            // instance. Items that are not in the list are still kept in the returned set.
            int index = mItems.indexOf(item);
            if (index >= 0) {
                mItems.set(index, item);
            }
            result.add(item);
        }
        return result;
    }

    private void invalidateTabTitles() {
        for (int i = 0; i < mSectionsTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(i);
            Section<S> section = (Section<S>) tab.getTag();
            if (section == null) {
                continue;
            }
            // For example, a required section named Sauce with two selected items reads "Sauce *
            // (2)", and an optional one with none reads just "Sauce"; a null name starts as empty
            // text.
            int selectionSize = getSelectionSize(mSelection.get(section.getSectionData()));
            String title = section.getName() == null ? "" : section.getName();
            if (section.isRequired()) {
                title += " *";
            }
            if (selectionSize > 0) {
                title += " (" + selectionSize + ")";
            }
            tab.setText(title);
        }
    }

    private void onItemSelectionChange() {
        // Titles are refreshed first, then the value listeners get a freshly built value, then the
        // outer listener is told.
        invalidateTabTitles();
        notifyListenerOfValueChanged(getValue());
        if (mItemSelectionChangeListener != null) {
            mItemSelectionChangeListener.onItemSelectionChange();
        }
    }

    protected void updateEditModeState(S section) {
        mItemsAdapter.setEditMode(mIsEditMode);
        showSection(section);
    }

    // <editor-fold desc="Properties">

    public List<S> getSections() {
        // The live list, not a copy; an empty list when none are loaded.
        return mSectionsData == null ? new ArrayList<S>() : mSectionsData;
    }

    public int getSelectedSectionPosition() {
        if (mSectionsTabLayout == null) {
            return 0;
        }
        // getSelectedTabPosition gives -1 when no tab is selected, which becomes 0.
        return Math.max(0, mSectionsTabLayout.getSelectedTabPosition());
    }

    public void showSection(S section) {
        if (section == null || mSectionsTabLayout == null) {
            return;
        }
        for (int i = 0; i < mSectionsTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(i);
            Section<S> tabSection = (Section<S>) tab.getTag();
            // The first tab whose section data equals the given one is selected; when none
            // matches, nothing changes.
            if (tabSection != null && tabSection.getSectionData().equals(section)) {
                tab.select();
                break;
            }
        }
    }

    public ItemsAdapter.ItemSelectionChangeListener getItemSelectionChangeListener() {
        return mItemSelectionChangeListener;
    }

    public void setItemSelectionChangeListener(ItemsAdapter.ItemSelectionChangeListener listener) {
        mItemSelectionChangeListener = listener;
    }

    /**
     * The first section whose choice is required but empty, or null when all are complete.
     */
    public S getFirstInvalidSection() {
        for (Section<S> section : mSections) {
            // Sections are checked in tab order, so the first required tab with an empty
            // selection, as measured by getSelectionSize, is returned.
            if (section.isRequired() && getSelectionSize(mSelection.get(section.getSectionData())) == 0) {
                return section.getSectionData();
            }
        }
        return null;
    }

    // </editor-fold>

    // <editor-fold desc="Value">

    @Override
    public Map<S, List<I>> getValue() {
        Map<S, List<I>> value = new LinkedHashMap<>();
        if (mSelection == null) {
            return value;
        }
        // Sections come out in load order, not in the order items were picked, and sections with
        // nothing selected are left out. Each list is a new copy, so changing it does not change
        // the selection.
        for (S sectionData : getSections()) {
            Set<I> selection = mSelection.get(sectionData);
            if (selection != null && !selection.isEmpty()) {
                value.put(sectionData, new ArrayList<>(selection));
            }
        }
        return value;
    }

    @Override
    public void setValue(Map<S, List<I>> value, boolean withEqualityCheck, boolean invalidateView, boolean withEvent) {
        // Each list becomes a set, so duplicate items collapse to one, and null lists are skipped.
        // Keys that are not loaded sections are kept, but getValue, which walks the loaded
        // sections, does not return them.
        Map<S, Set<I>> selection = new LinkedHashMap<>();
        if (value != null) {
            for (Map.Entry<S, List<I>> entry : value.entrySet()) {
                if (entry.getValue() != null) {
                    selection.put(entry.getKey(), takeItemsIntoList(new LinkedHashSet<>(entry.getValue())));
                }
            }
        }
        mSelection = selection;

        // The selection is already stored, so the base call passes false for both the equality
        // check and the view reload; the tabs are refreshed here instead.
        super.setValue(value, false, false, withEvent);

        if (mSectionsTabLayout != null && mItemsAdapter != null) {
            invalidateTabTitles();
            // The adapter still holds the old set for the current tab, so the tab is bound again
            // to hand it the new one.
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(getSelectedSectionPosition());
            if (tab != null) {
                onTabSelected(tab);
            }
        }
    }

    @Override
    public boolean validateValue() {
        // Required sections are checked first; the base check runs only when each of them has a
        // selection.
        return getFirstInvalidSection() == null && super.validateValue();
    }

    @Override
    public void showFailedValidationState() {
        if (mErrorTextView != null) {
            // The red is reset to the edit text's color when a tab is next selected.
            mErrorTextView.setTextColor(Color.RED);
        }
        if (mSectionsTabLayout != null) {
            mSectionsTabLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        }
    }

    // </editor-fold>

    // <editor-fold desc="TabLayout.OnTabSelectedListener implementation">

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (mIsReloading || mItemsAdapter == null) {
            return;
        }
        Section<S> section = (Section<S>) tab.getTag();
        if (section == null) {
            return;
        }

        // A section seen for the first time gets an empty set stored in the map, so what the
        // adapter selects lands in the form's selection.
        Set<I> selection = mSelection.get(section.getSectionData());
        if (selection == null) {
            selection = new LinkedHashSet<>();
            mSelection.put(section.getSectionData(), selection);
        }
        if (mErrorTextView != null) {
            mErrorTextView.setTextColor(mEditTextView.getCurrentTextColor());
        }
        mItemsAdapter.setSection(section, selection);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    // </editor-fold>

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the screen leaves edit mode without saving.
        cancelEditMode();
        super.onDetachedFromWindow();
    }
}
