/*
 * Drives the seed bistro's table view on a tablet through a table's whole life and then checks
 * that free tables get separate orders. The test signs in as the manager, taps T1 to open the
 * Restaurant page, sends a Tomato soup to the kitchen, and checks that T1 is drawn hatched. It
 * then prints the bill, charges cash, completes the order and waits for T1 to be Available again.
 * Every table check reads the table's database row fresh through table(). openTable repeats the
 * open-and-wait steps for each later table.
 */
package com.velmeren.UI.Modules.HostView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.openDrawerIfAsked;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.HostView.Views.HatchedView;
import com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment;
import com.velmeren.UI.Modules.Register.RegisterCheckoutTest;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The table view of the seed bistro (company 2), signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class TableViewJobsTest {
    /**
     * Assigned by the test's first step and stopped after each test.
     */
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachFreeTableOpensAnOrderOfItsOwnThatSendingSeatsAndPrintingTheBillMarks() throws Exception {
        // Company 2 is the bistro. The extra sync below brings the rest of the seed data.
        mApp = SignedInApp.signIn(SignedInApp.MANAGER, "manager123", 2);
        mApp.syncNow();
        HostViewFragment page = (HostViewFragment) mApp.open(Module.Type.TABLE_VIEW);

        ViewGroup tabs = page.getView().findViewById(R.id.rooms_tabs_layout);
        // The room tabs are filled in the background, so the test waits for the first one before
        // reading it.
        SignedInApp.idleUntil(() -> tabs.getChildCount() > 0);
        assertEquals("Main room", ((TextView) tabs.getChildAt(0)).getText().toString());
        ViewGroup floor = page.getView().findViewById(R.id.floor_layout);
        // It waits for more than one table and for the first sync to end, so T1's label and state
        // are final before they are read.
        SignedInApp.idleUntil(() -> floor.getChildCount() > 1 && SignedInApp.firstSyncEnded());
        ViewGroup t1 = (ViewGroup) floor.getChildAt(0);
        // Each table view holds its HatchedView at child 0 and its "name (seats)" label at child
        // 1.
        assertEquals("T1 (4)", ((TextView) t1.getChildAt(1)).getText().toString());

        t1.performClick();
        RestaurantFragment restaurant = (RestaurantFragment) Module.getModuleByType(Module.Type.RESTAURANT).getModulePageFragment();
        View screen = mApp.activity().getWindow().getDecorView();
        // Tapping a table switches to the Restaurant module, which needs time to resume and show
        // its menu.
        SignedInApp.idleUntil(() -> restaurant.isResumed() && findText(screen, "Tomato soup") != null);
        assertTrue(restaurant.isVisible());
        tap(screen, "Tomato soup");
        DBOrder order = restaurant.getOrder();
        View cart = mApp.find(ShoppingCartFragment.class).getView().findViewById(R.id.list_view);
        SignedInApp.idleUntil(() -> findText(cart, "Tomato soup") != null);
        tap(screen, "Send to kitchen");
        SignedInApp.idleUntil(() -> restaurant.getOrder() != order);
        mApp.syncNow();

        page = (HostViewFragment) mApp.open(Module.Type.TABLE_VIEW);
        // The floor is read again from the newly opened page, because the earlier views belonged
        // to the previous page.
        ViewGroup seated = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.floor_layout)).getChildAt(0);
        // A width above zero means the table has been laid out, so its drawn state can be checked.
        SignedInApp.idleUntil(() -> seated.getWidth() > 0);
        tap(SignedInApp.alert().getWindow().getDecorView(), "OK"); // the database service's notice
        assertEquals("T1 (4)", ((TextView) seated.getChildAt(1)).getText().toString());
        // A hatched background is how the floor marks a seated table.
        assertTrue("T1 is seated", ((HatchedView) seated.getChildAt(0)).isDrawHash());
        mApp.screenshot("table-view-seated");

        seated.performClick();
        // It compares by mobileId, since the Restaurant may hold a different object for the same
        // order.
        SignedInApp.idleUntil(() -> restaurant.isResumed() && order.mobileId.equals(restaurant.getOrder().mobileId));
        tap(screen, "Print bill");
        openDrawerIfAsked(mApp);
        // Print bill moves T1's row to BillPrinted; openDrawerIfAsked answers a drawer prompt if
        // one appears.
        SignedInApp.idleUntil(() -> table("T1").status == DBRestaurantObject.Status.BillPrinted);
        // The table row still links to the order that was sent.
        assertEquals(order.mobileId, table("T1").orderMobileId);
        // Held across the sync, T1's order is still paid and completed, and T1 is free again.
        tap(screen, "Charge");
        openDrawerIfAsked(mApp);
        SignedInApp.idleUntil(() -> mApp.find(OrderPaymentsFragment.class) != null);
        RegisterCheckoutTest.pay(mApp, "", "Cash");
        RegisterCheckoutTest.complete(mApp);
        mApp.find(OrderFinalizeFragment.class).getView().findViewById(R.id.orderCompleteButton).performClick();
        // Completing the paid order frees T1.
        SignedInApp.idleUntil(() -> table("T1").status == DBRestaurantObject.Status.Available);

        // A free table opens an order of its own, not the one on screen.
        openTable("T2 (4)");
        // T2's row links to the order now open on the Restaurant page.
        assertEquals(restaurant.getOrder().mobileId, table("T2").orderMobileId);
        // It is not T1's paid order.
        assertNotEquals(order.mobileId, table("T2").orderMobileId);
        // An order left unsent at T3 is not shared by the next free table, T4.
        openTable("T3 (4)");
        // T3 gets an item that is never sent, so its order stays open while T4 is opened.
        tap(screen, "Tomato soup");
        SignedInApp.idleUntil(() -> findText(cart, "Tomato soup") != null);
        openTable("T4 (4)");
        assertEquals(restaurant.getOrder().mobileId, table("T4").orderMobileId);
        // T4 gets a new order and does not share T3's unsent one.
        assertNotEquals(table("T3").orderMobileId, table("T4").orderMobileId);
        tap(screen, "Tomato soup");
        SignedInApp.idleUntil(() -> findText(cart, "Tomato soup") != null);
        tap(screen, "Send to kitchen");
        // Sending T4's order marks the table Occupied.
        SignedInApp.idleUntil(() -> table("T4").status == DBRestaurantObject.Status.Occupied);
        page = (HostViewFragment) mApp.open(Module.Type.TABLE_VIEW);
        // Child 3 is taken as T4, following child 0 being T1.
        View t4 = ((ViewGroup) page.getView().findViewById(R.id.floor_layout)).getChildAt(3);
        SignedInApp.idleUntil(() -> t4.getWidth() > 0);
        mApp.screenshot("table-view-own-orders"); // T4 seated, T1 (paid) to T3 free
    }

    /** Opens the table view and taps a table, until the Restaurant is open on an order linked to it. */
    private void openTable(String label) {
        // The table view is reopened on each call, so the tap lands on a fresh page.
        HostViewFragment page = (HostViewFragment) mApp.open(Module.Type.TABLE_VIEW);
        tap(page.getView(), label);
        RestaurantFragment restaurant = (RestaurantFragment) Module.getModuleByType(Module.Type.RESTAURANT).getModulePageFragment();
        // A label like "T2 (4)" splits on the space, giving the table name "T2".
        String name = label.split(" ")[0];
        // It waits for both the Restaurant page and the table row's order link, because the link
        // is written after the tap.
        SignedInApp.idleUntil(() -> restaurant.isResumed() && table(name).orderMobileId != null);
    }

    /**
     * Queries the row each time, so polling loops see status and order changes as they are saved.
     */
    private static DBRestaurantObject table(String name) {
        return new Select().from(DBRestaurantObject.class).where("name = ?", name).executeSingle();
    }
}
