package com.velmeren.UI.Modules.Delivery;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UserSession;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The delivery driver's screens (the "delivery" config) opened on the bistro's register. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class DeliveryJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void theDriverListsHisDeliveryOrdersAndSetsOneDelivering() throws Exception {
        // A delivery order of the signed-in driver, uploaded to the server by a sync.
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(new Select().from(DBProductService.class).where("name = ?", "Tomato soup").executeSingle(), true);
        order.deliveryEmployeeId = UserSession.getInstance().getCurrentUserId();
        order.shippingStatusId = Shipping.Status.ReadyToDeliver.getId();
        order.saveWithRelations();
        mApp.activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().id != null
                && SyncManager.getInstance().isIdle());

        DeliveryModuleFragment driver = new DeliveryModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, driver).commitNow();
        ListView list = driver.getDeliveryOrdersFragment().getView().findViewById(R.id.listView);
        SignedInApp.idleUntil(() -> list.getCount() == 1);

        driver.onOrderShippingStatusChange(order, Shipping.Status.Delivering);
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        AlertDialog confirm = SignedInApp.alert();
        int button = mApp.activity().getString(R.string.app_general_confirm).contentEquals(confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText())
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        confirm.getButton(button).performClick();
        SignedInApp.idleUntil(() -> Integer.valueOf(40).equals(new Select().from(DBOrder.class)
                .where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().shippingStatusId));
        assertEquals(1, list.getCount());
    }
}
