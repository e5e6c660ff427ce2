package com.velmeren.UI.Modules.KitchenDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The kitchen display device's module run against the bistro register's kitchen display server
 * on loopback, both in this process: the register sends an order to the kitchen and the display
 * receives it. (Both ends share one company database here, so the display's own copy of the
 * order is the register's row: bumping it is left out.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class KitchenDisplayJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
    }

    @After
    public void stop() {
        KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();
        KitchenDisplayServer.getInstance().stop();
        mApp.stop();
    }

    @Test
    public void theDisplayReceivesAnOrderTheRegisterSendsToTheKitchen() throws Exception {
        // The display, over the register, connects to the register's server on loopback.
        DBKitchenDisplay.setServerName("127.0.0.1", "Bistro register");
        DBKitchenDisplay settings = DBKitchenDisplay.currentDisplay();
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            settings.serverPort = free.getLocalPort();
        }
        settings.saveWithoutRelations();
        KitchenDisplayServer.getInstance().start();
        KitchenDisplayFragment display = new KitchenDisplayFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, display).commitNow();
        SignedInApp.idleUntil(() -> KitchenDisplayServer.getInstance().getConnectedClientsCount() == 1);

        // The register holds an order of soup and sends it to the kitchen.
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(new Select().from(DBProductService.class).where("name = ?", "Tomato soup").executeSingle(), true);
        order.saveAsOnHoldAndNotify();
        OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, mApp.activity().getSupportFragmentManager());
        // The display records the kitchen's items of the order it received.
        SignedInApp.idleUntil(() -> new Select().from(DBKitchenOrderItem.class).where("orderMobileId = ?", order.mobileId).exists());
        DBKitchenOrderItem item = new Select().from(DBKitchenOrderItem.class).where("orderMobileId = ?", order.mobileId).executeSingle();
        assertEquals("Tomato soup", item.itemName);
        assertFalse(item.isCompleted);
    }
}
