/*
 * Two plain rule tests that need no sign-in. The first feeds lists of BoardEntry into
 * KitchenDisplayFragment.applyBoardUpdate against a map keyed by order id, once as updates and
 * once as a snapshot. The second walks Shipping.Status.getNext through each shipping type's
 * sequence of steps.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import static org.junit.Assert.assertEquals;

import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The order-ready board's updates and the pickup and delivery status steps. */
@RunWith(RobolectricTestRunner.class)
public class KioskAndDeliveryRulesTest {

    @Test
    public void boardUpdatesReplaceAndRemoveEntriesAndASnapshotReplacesTheBoard() {
        // A LinkedHashMap keeps insertion order, so the key list compared at the end is stable.
        Map<String, BoardEntry> board = new LinkedHashMap<>();
        // With the flag false, the entries are merged in, adding orders "1" and "2".
        KitchenDisplayFragment.applyBoardUpdate(board, Arrays.asList(
                new BoardEntry("1", "101", BoardEntry.STATUS_PREPARING, 1),
                new BoardEntry("2", "102", BoardEntry.STATUS_PREPARING, 1)), false);
        // A later update replaces order 1 with READY, and its REMOVED status deletes order 2,
        // leaving one entry.
        KitchenDisplayFragment.applyBoardUpdate(board, Arrays.asList(
                new BoardEntry("1", "101", BoardEntry.STATUS_READY, 2),
                new BoardEntry("2", "102", BoardEntry.STATUS_REMOVED, 2)), false);
        assertEquals(1, board.size());
        assertEquals(BoardEntry.STATUS_READY, board.get("1").status);

        // With the flag true, the list is a snapshot: orders not in it are dropped, so only "3"
        // remains.
        KitchenDisplayFragment.applyBoardUpdate(board, Arrays.asList(new BoardEntry("3", "103", BoardEntry.STATUS_PREPARING, 3)), true);
        assertEquals(Arrays.asList("3"), Arrays.asList(board.keySet().toArray()));
    }

    @Test
    public void shippingStatusStepsFollowTheShippingType() {
        // Store pickup goes NotYetShipped, Preparing, ReadyToDeliver, Delivered.
        assertEquals(Shipping.Status.Preparing, Shipping.Status.NotYetShipped.getNext(Shipping.Type.StorePickup));
        assertEquals(Shipping.Status.ReadyToDeliver, Shipping.Status.Preparing.getNext(Shipping.Type.StorePickup));
        assertEquals(Shipping.Status.Delivered, Shipping.Status.ReadyToDeliver.getNext(Shipping.Type.StorePickup));
        // Delivery leaves ReadyToDeliver for Delivering, then EnRoute, then Delivered.
        assertEquals(Shipping.Status.Delivering, Shipping.Status.ReadyToDeliver.getNext(Shipping.Type.Deliver));
        assertEquals(Shipping.Status.EnRoute, Shipping.Status.Delivering.getNext(Shipping.Type.Deliver));
        assertEquals(Shipping.Status.Delivered, Shipping.Status.EnRoute.getNext(Shipping.Type.Deliver));
        // With no shipping, NotYetShipped goes straight to ShippingNotRequired, and Ship moves
        // Preparing to Shipped.
        assertEquals(Shipping.Status.ShippingNotRequired, Shipping.Status.NotYetShipped.getNext(Shipping.Type.None));
        assertEquals(Shipping.Status.Shipped, Shipping.Status.Preparing.getNext(Shipping.Type.Ship));
    }
}
