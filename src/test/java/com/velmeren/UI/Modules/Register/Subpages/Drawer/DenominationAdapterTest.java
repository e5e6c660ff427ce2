package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The drawer count's denomination rows: dragging them into another order, and the JSON of the counts. */
@RunWith(RobolectricTestRunner.class)
public class DenominationAdapterTest {

    private static List<Integer> ids(List<DenominationItem> items) {
        Integer[] ids = new Integer[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void dragMovesRowsAndFinishDragKeepsTheShownOrder() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DenominationAdapter adapter = new DenominationAdapter(activity.getSupportFragmentManager(), () -> kotlin.Unit.INSTANCE);
        adapter.submitList(Arrays.asList(
                new DenominationItem(1, "$1", 1.0, 0),
                new DenominationItem(2, "$5", 5.0, 2),
                new DenominationItem(3, "$20", 20.0, 1)));

        assertTrue(adapter.moveItem(0, 2));
        assertFalse(adapter.moveItem(0, 3));
        assertEquals(Arrays.asList(2, 3, 1), ids(adapter.getDisplayedItems()));
        assertEquals(Arrays.asList(2, 3, 1), ids(adapter.finishDrag()));
        assertEquals("[{\"id\":2,\"name\":\"$5\",\"value\":5.0,\"amount\":2}]",
                DenominationAdapterKt.getSHARED_GSON().toJson(adapter.getDisplayedItems().subList(0, 1)));
    }
}
