/*
 * Tests the drawer count's denomination adapter in two ways: directly, by moving rows with
 * moveItem and ending the drag with finishDrag, and inside a RecyclerView on an activity, where
 * each bound row must show and change its own item after a drag. Both tests start from items with
 * ids 1, 2, 3 and amounts 0, 2, 1.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The drawer count's denomination rows: dragging them into another order, and the JSON of the counts. */
@RunWith(RobolectricTestRunner.class)
public class DenominationAdapterTest {

    /**
     * Reduces items to their ids in list order, so an expected order compares as a plain list.
     */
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

        // Moving index 0 to 2 takes the first row out and puts it last, so ids 1, 2, 3 become 2,
        // 3, 1. Index 3 is past the last of three rows, so that move is refused and the order
        // stays unchanged.
        assertTrue(adapter.moveItem(0, 2));
        assertFalse(adapter.moveItem(0, 3));
        assertEquals(Arrays.asList(2, 3, 1), ids(adapter.getDisplayedItems()));
        assertEquals(Arrays.asList(2, 3, 1), ids(adapter.finishDrag()));
        // The shared Gson writes the fields as id, name, value, amount, and the first shown row is
        // now id 2.
        assertEquals("[{\"id\":2,\"name\":\"$5\",\"value\":5.0,\"amount\":2}]",
                DenominationAdapterKt.getSHARED_GSON().toJson(adapter.getDisplayedItems().subList(0, 1)));
    }

    /** Lets the list's work on the main thread run, then lays the rows out. */
    private static void settle(RecyclerView rows) throws InterruptedException {
        // Twenty rounds of a short sleep and a main-looper idle let work from other threads post
        // back. Measuring and laying out at 800 by 2000 then creates the view holders looked up
        // below.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 2000);
    }

    @Test
    public void afterADragEachRowShowsAndCountsItsOwnDenomination() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DenominationAdapter adapter = new DenominationAdapter(activity.getSupportFragmentManager(), () -> kotlin.Unit.INSTANCE);
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setItemAnimator(null);
        rows.setAdapter(adapter);
        activity.setContentView(rows);
        adapter.submitList(Arrays.asList(
                new DenominationItem(1, "$1", 1.0, 0),
                new DenominationItem(2, "$5", 5.0, 2),
                new DenominationItem(3, "$20", 20.0, 1)));
        settle(rows);

        // the $1 row dragged to the bottom, and the drag ends
        assertTrue(adapter.moveItem(0, 2));
        settle(rows);
        List<DenominationItem> order = adapter.finishDrag();
        settle(rows);

        View twenties = null;
        for (int i = 0; i < order.size(); i++) {
            // Row i must show the name of item i of the finished order, so a row bound before the
            // drag must not keep its old name.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(order.get(i).getName(), ((TextView) row.findViewById(R.id.denomination_name)).getText().toString());
            if ("$20".equals(order.get(i).getName())) twenties = row;
        }
        twenties.findViewById(R.id.denomination_plus_button).performClick();
        // The order is $5, $20, $1, so the plus on the $20 row takes it from 1 to 2 and leaves 2
        // and 0. Amounts are read from the objects finishDrag returned, so the click must reach
        // those items.
        assertEquals(Arrays.asList(2, 2, 0), Arrays.asList(order.get(0).getAmount(), order.get(1).getAmount(), order.get(2).getAmount()));
    }
}
