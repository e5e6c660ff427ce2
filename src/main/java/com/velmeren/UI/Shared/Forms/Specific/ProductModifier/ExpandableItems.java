/*
 * Shows every section of the form value in one grid whose column count comes from
 * ProductModifiersFragment. invalidateView loads the sections and a flat list of items from the
 * subclass, builds header sections folded or unfolded, and installs the subclass's sections
 * adapter, which holds the selection. getValue rebuilds the map from the adapter's selected index
 * paths each time it is read, and each select or deselect sends that fresh value to the listeners.
 * The grid's height is recomputed after each reload and after each fold or unfold.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form item showing all sections (S) in one grid, each a foldable header over its items (I). The
 * sectioned grid adapter keeps the selection; the value maps each section to its selected items.
 * Required sections start unfolded, the others folded.
 */
public abstract class ExpandableItems<S, I> extends FormItem<Map<S, List<I>>>
        implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * The cells of the grid's items (the sectioned adapter adds the headers).
     */
    public abstract static class ItemsAdapter<I, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        protected final Context mContext;
        protected final List<I> mItems;

        public ItemsAdapter(Context context, List<I> items) {
            mContext = context;
            // A null list becomes an empty one, so getItemCount never has to check for null.
            mItems = items == null ? new ArrayList<I>() : items;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * The sectioned grid adapter of this form: it can unfold a section by its index.
     */
    public static class ExpandableSectionAdapter extends SectionedGridRecyclerViewAdapter {
        protected final RecyclerView mRecyclerView;

        public ExpandableSectionAdapter(Context context, int sectionResourceId, int textResourceId,
                                        RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
            mRecyclerView = recyclerView;
        }

        /**
         * Indices outside the adapter's sections are ignored rather than thrown on.
         */
        public void showSectionAtPosition(int section) {
            if (section < 0 || section >= mSections.size()) {
                return;
            }
            mSections.valueAt(section).setVisible(true);
        }
    }

    protected List<S> mSections;
    protected List<I> mItems;
    protected ItemsAdapter mItemsAdapter;
    protected RecyclerView mGrid;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected S mFirstInvalidItem;
    protected Integer mFirstInvalidItemPositionOffset;

    public ExpandableItems(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract List<S> loadSections();

    protected abstract List<I> loadItems();

    protected abstract ItemsAdapter getItemsAdapter();

    protected abstract SectionedGridRecyclerViewAdapter getSectionsAdapter();

    protected abstract boolean isSectionRequired(S section);

    protected abstract List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<S> sectionsData);

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        // Attaching the inflated layout to this item makes its views children of it, so
        // findViewById below finds the grid.
        LayoutInflater.from(getContext()).inflate(R.layout.form_item_expandable_items, this, true);
        setOrientation(VERTICAL);

        mSections = new ArrayList<>();
        mItems = new ArrayList<>();
        mGrid = findViewById(R.id.expandable_items_grid);
        // The column count is fixed at creation from the screen size, not from the grid's width.
        mGrid.setLayoutManager(new NpaGridLayoutManager(getContext(), ProductModifiersFragment.getNumberOfItemsPerRow()));
    }

    public ExpandableSectionAdapter getAdapter() {
        // Because of the cast, getSectionsAdapter must return an ExpandableSectionAdapter or a
        // subclass of it, or this throws ClassCastException; until an adapter is set it returns
        // null.
        return mGrid == null ? null : (ExpandableSectionAdapter) mGrid.getAdapter();
    }

    /**
     * Reloads the sections and items; the selection starts empty.
     */
    @Override
    protected void invalidateView() {
        // Until instanceInitialize has found the grid there is nothing to reload.
        if (mGrid == null) {
            return;
        }

        mSections = loadSections();
        if (mSections == null) {
            mSections = new ArrayList<>();
        }
        mItems = loadItems();
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        // The sections may set the grid's layout manager, so they come before the adapter that
        // sizes the headers on it.
        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromSectionsData(mSections);
        // The loop stops at the shorter of the two lists, so a subclass that builds fewer sections
        // than it loaded does not fail.
        for (int i = 0; i < sections.size() && i < mSections.size(); i++) {
            sections.get(i).setVisible(isSectionRequired(mSections.get(i)));
        }

        // mItemsAdapter is assigned before getSectionsAdapter runs.
        mItemsAdapter = getItemsAdapter();
        SectionedGridRecyclerViewAdapter adapter = getSectionsAdapter();
        adapter.setSections(sections.toArray(new SectionedGridRecyclerViewAdapter.Section[0]));
        adapter.setListener(this);
        mGrid.setAdapter(adapter);
        // The manager is read from the grid after setAdapter rather than kept from
        // instanceInitialize, so it is whichever manager the grid ends up with.
        mLayoutManager = mGrid.getLayoutManager();
        updateGridHeight();
    }

    /**
     * A grid inside a scrolling page takes the height its adapter computes (in dp), else wraps.
     */
    protected void updateGridHeight() {
        SectionedGridRecyclerViewAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // For example, 300 dp at density 2.0 gives 600 px; a result of 0 or less falls back to
        // WRAP_CONTENT.
        int heightDp = adapter.calculateHeight();
        ViewGroup.LayoutParams params = mGrid.getLayoutParams();
        params.height = heightDp > 0
                ? (int) (heightDp * getResources().getDisplayMetrics().density)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        mGrid.setLayoutParams(params);
    }

    public SectionedGridRecyclerViewAdapter.IndexPath indexPathForFirstSelectedItemInSection(int section) {
        SectionedGridRecyclerViewAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        // Returns the first match in the order indexPathsForSelectedItems gives, or null when that
        // section has no selected item or there is no adapter.
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : adapter.indexPathsForSelectedItems()) {
            if (indexPath.section == section) {
                return indexPath;
            }
        }
        return null;
    }

    @Override
    public Map<S, List<I>> getValue() {
        // The LinkedHashMap keeps sections in the order their first selected item is met. For
        // example, selected paths (0, 3), (1, 5), (0, 4) give section 0 with items 3 and 4, then
        // section 1 with item 5.
        Map<S, List<I>> value = new LinkedHashMap<>();
        SectionedGridRecyclerViewAdapter adapter = getAdapter();
        if (adapter == null) {
            return value;
        }
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : adapter.indexPathsForSelectedItems()) {
            // Paths pointing outside the loaded sections or past the end of the flat item list are
            // skipped.
            if (indexPath.section < 0 || indexPath.section >= mSections.size()
                    || indexPath.itemIndexInItemList >= mItems.size()) {
                continue;
            }
            S section = mSections.get(indexPath.section);
            List<I> items = value.get(section);
            if (items == null) {
                items = new ArrayList<>();
                value.put(section, items);
            }
            // itemIndexInItemList indexes the flat mItems list, not a position within the section.
            items.add(mItems.get(indexPath.itemIndexInItemList));
        }
        return value;
    }

    @Override
    public void showFailedValidationState() {
        // Validation itself unfolds and shakes the failing sections.
        validateValue();
    }

    // <editor-fold desc="SectionedGridRecyclerViewAdapter.EventListener implementation">

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // Every deselection is allowed, in required sections as well.
        return true;
    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        notifyListenerOfValueChanged(getValue());
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        notifyListenerOfValueChanged(getValue());
    }

    @Override
    public void onSectionVisibilityChanged(boolean visible) {
        // Folding or unfolding a section changes the number of rows, so the grid's fixed height is
        // recomputed.
        updateGridHeight();
    }

    // </editor-fold>
}
