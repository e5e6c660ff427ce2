package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The expandable attributes/modifiers grid: required sections start unfolded and the others
 * folded, and the value groups the selected cells by their section.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableItemsTest {

    /** Sections "size" (required, 2 items) and "extras" (optional, 2 items). */
    static class Item extends ExpandableItems<String, String> {
        List<SectionedGridRecyclerViewAdapter.Section> mLastSections;

        Item() {
            super(RuntimeEnvironment.getApplication(), null);
        }

        @Override
        protected List<String> loadSections() {
            return Arrays.asList("size", "extras");
        }

        @Override
        protected List<String> loadItems() {
            return Arrays.asList("S", "L", "cheese", "bacon");
        }

        @Override
        protected ItemsAdapter getItemsAdapter() {
            return new Cells(getContext(), mItems);
        }

        @Override
        protected SectionedGridRecyclerViewAdapter getSectionsAdapter() {
            return new ExpandableSectionAdapter(getContext(), R.layout.item_expandable_section,
                    R.id.section_title, mGrid, mItemsAdapter);
        }

        @Override
        protected boolean isSectionRequired(String section) {
            return section.equals("size");
        }

        @Override
        protected List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<String> sectionsData) {
            List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
            sections.add(new SectionedGridRecyclerViewAdapter.Section(0, sectionsData.get(0)));
            sections.add(new SectionedGridRecyclerViewAdapter.Section(2, sectionsData.get(1)));
            mLastSections = sections;
            return sections;
        }

        @Override
        public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
            return true;
        }

        @Override
        public void onHoldItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        }
    }

    static class Cells extends ExpandableItems.ItemsAdapter<String, RecyclerView.ViewHolder> {
        Cells(android.content.Context context, List<String> items) {
            super(context, items);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }
    }

    private Item mItem;

    @Before
    public void setUp() {
        mItem = new Item();
        mItem.invalidateView();
    }

    @Test
    public void requiredSectionsStartUnfoldedAndTheOthersFolded() {
        assertEquals(6, mItem.getAdapter().getItemCount());
        assertTrue(mItem.mLastSections.get(0).isVisible());
        assertFalse(mItem.mLastSections.get(1).isVisible());

        // A failing section is unfolded by its index; an index past the last one is ignored.
        mItem.getAdapter().showSectionAtPosition(1);
        mItem.getAdapter().showSectionAtPosition(5);
        assertTrue(mItem.mLastSections.get(1).isVisible());
        assertTrue(mItem.getValue().isEmpty());
    }

    @Test
    public void theValueGroupsTheSelectedCellsBySection() {
        SectionedGridRecyclerViewAdapter adapter = mItem.getAdapter();
        adapter.selectItemAtIndexPath(adapter.indexPathFromPosition(1));
        adapter.selectItemAtIndexPath(adapter.indexPathFromPosition(2));
        adapter.selectItemAtIndexPath(adapter.indexPathFromPosition(3));

        Map<String, List<String>> value = mItem.getValue();
        assertEquals(Collections.singletonList("L"), value.get("size"));
        assertEquals(Arrays.asList("cheese", "bacon"), value.get("extras"));
        assertEquals(2, mItem.indexPathForFirstSelectedItemInSection(1).itemIndexInItemList);

        adapter.deselectItemAtIndexPath(adapter.indexPathFromPosition(1));
        assertNull(mItem.indexPathForFirstSelectedItemInSection(0));
        assertFalse(mItem.getValue().containsKey("size"));
    }
}
