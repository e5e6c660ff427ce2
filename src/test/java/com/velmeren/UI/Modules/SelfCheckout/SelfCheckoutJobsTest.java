/*
 * Drives the self-checkout kiosk under Robolectric on a signed-in tablet app. One test posts
 * catalogue records as server calls, syncs, and configures the card terminal. It then searches for
 * one product and scans another, picks a size, checks out, and pays using helpers shared with the
 * self-ordering tests. A second test feeds a house-account top-up to the account page and waits
 * for its listener. Each test signs in fresh, and the After method removes the pin pad address
 * that the card setup stores before stopping the app.
 */
package com.velmeren.UI.Modules.SelfCheckout;

import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.AccountOperationFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingJobsTest;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingItemDetailsPopup;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The self-checkout kiosk (the "selfCheckout" config) started on the store's register: the retail catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SelfCheckoutJobsTest {
    /**
     * Assigned per test in signIn, then read by popup and the tests until stop.
     */
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn();
    }

    @After
    public void stop() {
        // Removes the key setUpTheCardTerminal writes, so a later test does not start with a
        // configured terminal.
        Settings.removeKey("PAX_PINPAD_IP_ADDRESS_KEY");
        mApp.stop();
    }

    /** The product page over the catalogue, or null. */
    private View popup() {
        SelfOrderingItemDetailsPopup popup = mApp.find(SelfOrderingItemDetailsPopup.class);
        // Returns null both when no popup fragment exists and when its dialog is not created yet,
        // so idleUntil can poll it until the page opens or closes.
        return popup == null || popup.getDialog() == null ? null : popup.getDialog().getWindow().getDecorView();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aShopperScansAnItemAndPaysByCard() throws Exception {
        // The back office sells the shampoo in two sizes.
        mApp.serverCall("catalog/productattributes", "{\"inserted\":[{\"id\":191,\"companyId\":1,\"productId\":131,\"name\":\"Size\",\"attributeType\":0,\"isRequired\":true,\"displayOrder\":1}]}");
        // Both values belong to attribute 191 of product 131: Travel size adds 0 to the price and
        // Salon size adds 5.0.
        mApp.serverCall("catalog/productattributemaps", "{\"inserted\":[{\"id\":192,\"companyId\":1,\"productId\":131,\"productAttributeId\":191,\"attributeType\":0,\"name\":\"Travel size\",\"price\":0,\"displayOrder\":1},"
                + "{\"id\":193,\"companyId\":1,\"productId\":131,\"productAttributeId\":191,\"attributeType\":0,\"name\":\"Salon size\",\"price\":5.0,\"displayOrder\":2}]}");
        mApp.serverCall("catalog/categories", "{\"updated\":[{\"id\":121,\"availableOnline\":true},{\"id\":122,\"availableOnline\":true}]}");
        // Comes after every server call and before the kiosk fragment is created.
        mApp.syncNow();
        SelfOrderingJobsTest.setUpTheCardTerminal();
        SelfCheckoutFragment kiosk = new SelfCheckoutFragment();
        // commitNow adds the fragment synchronously, so kiosk.getView() can be polled right away.
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        SignedInApp.idleUntil(() -> findText(kiosk.getView(), "Touch to start") != null);

        tap(kiosk.getView(), "Touch to start");
        SignedInApp.idleUntil(() -> kiosk.getView().findViewById(R.id.scanner_search_view) != null);
        // The category strip shows its tiles side by side: All items, Hair care, Snacks.
        SignedInApp.idleUntil(() -> findText(kiosk.getView(), "Snacks") != null);
        SignedInApp.screenshot(kiosk.getView(), "self_checkout_categories", java.util.Collections.emptyList());
        // getLocationOnScreen writes x into index 0 and y into index 1. The check passes only when
        // Snacks lies to the right of All items on the same row, e.g. (0,100) and (240,100).
        int[] allItems = new int[2];
        int[] snacks = new int[2];
        findText(kiosk.getView(), "All items").getLocationOnScreen(allItems);
        findText(kiosk.getView(), "Snacks").getLocationOnScreen(snacks);
        assertTrue(snacks[0] > allItems[0] && snacks[1] == allItems[1]);
        // The granola bar's code typed into the search field, the search icon tapped where it shows.
        ScannerSearchBar search = kiosk.getView().findViewById(R.id.scanner_search_view);
        search.setText("SN-001");
        SignedInApp.tapWhereItShows(search.findViewById(R.id.search_icon));
        // The shampoo's page asks its size: Salon size, Add to cart.
        ((ScannerSearchBar) kiosk.getView().findViewById(R.id.scanner_search_view)).onScannedStringReceived("SH-001");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Salon size") != null);
        SignedInApp.idle(500);
        mApp.screenshot("self_checkout_attributes");
        tap(popup(), "Salon size");
        tap(popup(), "Add to cart");
        // After Add to cart the page must close before checkOut, which waits until the cart count
        // no longer starts with "0 ".
        SignedInApp.idleUntil(() -> popup() == null);
        SelfOrderingJobsTest.checkOut(kiosk::getView);
        // The store runs a loyalty program: the shopper skips the phone number.
        SignedInApp.idleUntil(() -> kiosk.getView().findViewById(R.id.cancel_button) != null);
        // Without this click, payByCard would never find the card option behind the phone prompt.
        kiosk.getView().findViewById(R.id.cancel_button).performClick();
        // Returns the row with the highest _id, the newest saved order.
        DBOrder order = SelfOrderingJobsTest.payByCard(kiosk::getView);

        // Sorting the names makes the check independent of cart order, so exactly these two names
        // must be present.
        assertEquals(java.util.Arrays.asList("Argan shampoo", "Granola bar"), order.getItems().stream().map(item -> item.name).sorted().collect(java.util.stream.Collectors.toList()));
        DBPayment payment = order.getPayments().get(0);
        // The 0.001 tolerance absorbs double rounding, and the first payment must cover the whole
        // charge.
        assertEquals(order.getChargeTotal(), payment.getApprovedAmount(), 0.001);
    }

    /** A top-up of the store's house account that the server refuses: the page's listener gets the server's message. */
    @Test
    public void aRefusedHouseAccountTopUpIsReportedToItsListener() {
        // Never added to a fragment manager, so it is driven only through its own methods and
        // listener.
        AccountOperationFragment accounts = new AccountOperationFragment();
        // A one-element array lets the anonymous listener write a result that the idleUntil lambda
        // reads; null means no callback yet.
        String[] heard = new String[1];
        accounts.setListener(new AccountOperationFragment.EventListener() {
            @Override
            public void onAccountProcessingComplete() {
                heard[0] = "complete";
            }

            @Override
            public void onAccountProcessingFailed(String errorMessage) {
                heard[0] = "failed: " + errorMessage;
            }
        });
        // A gift card id of 173 and a price of 20.0 make this item the top-up to process.
        DBOrderItem topUp = new DBOrderItem();
        topUp.giftCardId = 173;
        topUp.price = 20.0;
        accounts.addAccountToProcess(topUp);
        accounts.processAccounts();
        SignedInApp.idleUntil(() -> heard[0] != null);
        // Passing heard[0] as the message shows "complete" in the failure if the success callback
        // fired instead.
        assertTrue(heard[0], heard[0].startsWith("failed: "));
    }
}
