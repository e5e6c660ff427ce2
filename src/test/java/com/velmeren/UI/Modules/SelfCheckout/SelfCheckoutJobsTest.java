package com.velmeren.UI.Modules.SelfCheckout;

import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingJobsTest;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The self-checkout kiosk (the "selfCheckout" config) started on the store's register: the retail catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SelfCheckoutJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn();
    }

    @After
    public void stop() {
        Settings.removeKey("PAX_PINPAD_IP_ADDRESS_KEY");
        mApp.stop();
    }

    @Test
    public void aShopperScansAnItemAndPaysByCard() {
        SelfOrderingJobsTest.setUpTheCardTerminal();
        SelfCheckoutFragment kiosk = new SelfCheckoutFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        SignedInApp.idleUntil(() -> findText(kiosk.getView(), "Touch to start") != null);

        tap(kiosk.getView(), "Touch to start");
        SignedInApp.idleUntil(() -> kiosk.getView().findViewById(R.id.scanner_search_view) != null);
        ((ScannerSearchBar) kiosk.getView().findViewById(R.id.scanner_search_view)).onScannedStringReceived("SN-001");
        SelfOrderingJobsTest.checkOut(kiosk::getView);
        // The store runs a loyalty program: the shopper skips the phone number.
        SignedInApp.idleUntil(() -> kiosk.getView().findViewById(R.id.cancel_button) != null);
        kiosk.getView().findViewById(R.id.cancel_button).performClick();
        DBOrder order = SelfOrderingJobsTest.payByCard(kiosk::getView);

        assertEquals("Granola bar", order.getItems().get(0).name);
        DBPayment payment = order.getPayments().get(0);
        assertEquals(order.getChargeTotal(), payment.getApprovedAmount(), 0.001);
    }
}
