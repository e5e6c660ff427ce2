/*
 * Wraps a five-item inner adapter in SectionedGridRecyclerViewAdapter on a real RecyclerView with
 * a 3-column grid, with the two sections given out of order. The test then checks header
 * positions, span sizes, mappings in both directions and selection by index path. With Food at
 * item 0 and Drinks at item 3, position 0 is a header, positions 1–3 are items 0–2, position 4 is
 * a header and positions 5–6 are items 3–4.
 */
package com.velmeren.UI.Shared.Components.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The header and item positions of the sectioned grid (menu sections, modifier groups) and the
 * selection of items by index path.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionedGridRecyclerViewAdapterTest {

    /**
     * Five items with TextView holders and nothing bound; only the count matters to the adapter
     * under test.
     */
    static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }

    @Test
    public void headersComeBeforeTheirItemsAndSpanTheRow() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView grid = new RecyclerView(context);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        grid.setLayoutManager(layoutManager);
        SectionedGridRecyclerViewAdapter adapter = new SectionedGridRecyclerViewAdapter(context, 0, 0, grid, new Items());
        // Given out of order: drinks start at item 3.
        adapter.setSections(new SectionedGridRecyclerViewAdapter.Section[]{
                new SectionedGridRecyclerViewAdapter.Section(3, "Drinks"),
                new SectionedGridRecyclerViewAdapter.Section(0, "Food")});

        // Five items plus two headers.
        assertEquals(7, adapter.getItemCount());
        assertTrue(adapter.isSectionHeaderPosition(0));
        assertTrue(adapter.isSectionHeaderPosition(4));
        assertFalse(adapter.isSectionHeaderPosition(5));
        // A header spans all three columns, while an item takes one.
        assertEquals(3, layoutManager.getSpanSizeLookup().getSpanSize(4));
        assertEquals(1, layoutManager.getSpanSizeLookup().getSpanSize(5));
        // The Drinks header at position 4 covers items 3 and 4.
        assertEquals(2, adapter.mSections.get(4).getItemsCount());

        // Item 4 is the second row of the second section.
        SectionedGridRecyclerViewAdapter.IndexPath fourth = adapter.indexPathFromPosition(4);
        assertEquals(1, fourth.section);
        assertEquals(1, fourth.row);
        assertEquals(5, adapter.positionToSectionedPosition(3));
        assertEquals(3, adapter.sectionedPositionToPosition(5));
        // A header position has no item and maps to -1.
        assertEquals(-1, adapter.sectionedPositionToPosition(4));

        adapter.selectItemAtIndexPath(fourth);
        adapter.selectItemAtIndexPath(adapter.indexPathFromPosition(1));
        assertEquals(2, adapter.indexPathsForSelectedItems().size());
        // The first selected path is item 1, which was selected second, so the list is not in
        // selection order.
        assertEquals(1, adapter.indexPathsForSelectedItems().get(0).itemIndexInItemList);
    }
}
