/*
 * Robolectric tests that drive the register against a server through the SignedInApp harness,
 * checking the shared DBOrder, the screen and the server's replies. Each test signs in, may seed
 * server data with serverCall (followed by syncNow where the app must pick it up), and then opens
 * the register with openRegister. It then builds orders with the checkout helpers from
 * RegisterCheckoutTest. mApp and mRegister are set anew by each test, and stop() shuts the app
 * down after each one.
 */
package com.velmeren.UI.Modules.Register;

import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.charge;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.complete;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.done;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.pay;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.pickCustomer;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.tapProduct;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Customers.PrepaidPackages.CustomerPrepaidPackagesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountsFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Register jobs that ask the server about the order's customer, signed in to the store as the
 * manager: the customer's QR code typed in the customer search, a prepaid package sold and used, the customer's POS
 * alert note, the customer's rewards offered on the Discount page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RegisterCustomerCallsTest {
    /**
     * The running test's signed-in app, assigned by the test's first line and stopped in stop().
     */
    private SignedInApp mApp;
    /**
     * Set by openRegister. getOrder is called again after each completed order, because the test
     * then needs the order open at that moment, not an earlier one.
     */
    private RegisterFragment mRegister;

    /**
     * Runs after every test, so each test starts from a fresh sign-in.
     */
    @After
    public void stop() {
        mApp.stop();
    }

    /**
     * The register, the first prompts of the install answered as they come: the printer brands saved, the scanner's
     * not to remind, the database service notice read.
     */
    private void openRegister() {
        mRegister = (RegisterFragment) mApp.open(Module.Type.REGISTER);
        // Waits until both dialogs exist with their views and an alert is up, because the clicks
        // below go through getView() and SignedInApp.alert().
        SignedInApp.idleUntil(() -> mApp.find(DiscoveryPrinterSettingsDialog.class) != null && mApp.find(DiscoveryPrinterSettingsDialog.class).getView() != null
                && mApp.find(RegisterScannerDialog.class) != null && mApp.find(RegisterScannerDialog.class).getView() != null && SignedInApp.alert() != null);
        mApp.find(DiscoveryPrinterSettingsDialog.class).getView().findViewById(R.id.save_button).performClick();
        RestaurantJobsTest.tap(mApp.find(RegisterScannerDialog.class).getView(), "Do not remind me");
        SignedInApp.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits until all three prompts are gone, so that later taps reach the register and not a
        // dialog.
        SignedInApp.idleUntil(() -> mApp.find(DiscoveryPrinterSettingsDialog.class) == null && mApp.find(RegisterScannerDialog.class) == null
                && SignedInApp.alert() == null);
    }

    /** Opens the customer page from the cart and types (or scans) the code into its search line. */
    private void typeQrCode(String code) {
        // The customer button opens CustomerListFragment; the wait below lets its view exist
        // before the search field is looked up.
        mApp.activity().findViewById(R.id.customerButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(CustomerListFragment.class) != null && mApp.find(CustomerListFragment.class).getView() != null);
        ((EditText) mApp.find(CustomerListFragment.class).getView().findViewById(R.id.searchEditText)).setText(code);
        // A fixed wait after typing, because tests then poll for what the search does with the
        // text rather than for the page itself.
        SignedInApp.idle(1100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCustomersQrCodePutsHerWithHerCardAndPromotionOnTheOrder() throws Exception {
        mApp = SignedInApp.signIn();
        openRegister();
        tapProduct(mApp, "Conditioner");
        // The same DBOrder object is polled and asserted on below, so the QR result must land on
        // the order that was already open.
        DBOrder order = mRegister.getOrder();
        // Alice's app shows her code C0001 between the marks; the server knows her card and the promotion sent to her
        typeQrCode("FP^C0001^FP");
        // Waits for both the customer and a discount, since either can be set first; the extra 500
        // ms lets the cart redraw before the screenshot.
        SignedInApp.idleUntil(() -> order.getCustomer() != null && !order.getAppliedDiscounts().isEmpty());
        SignedInApp.idle(500);
        mApp.screenshot("register-customer-qr-code");
        assertEquals(Integer.valueOf(161), order.getCustomer().id);
        assertEquals(Integer.valueOf(641), order.getCreditCardToken().id);
        assertEquals("WELCOME5", order.getAppliedDiscounts().get(0).couponCode);
        assertTrue(SignedInApp.texts(mApp.activity().findViewById(R.id.customerButton)).contains("Alice Archer"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnknownQrCodeIsRefused() throws Exception {
        mApp = SignedInApp.signIn();
        openRegister();
        // No product is in the cart here; code C0999 is one the server does not know.
        typeQrCode("FP^C0999^FP");
        // the register says so
        SignedInApp.idleUntil(() -> "Server error: No customer has this QR code.".equals(ShadowToast.getTextOfLatestToast()));
        mApp.screenshot("register-customer-qr-code-unknown");
        // The button still offers to add a customer, so the refused code set none on the order.
        assertTrue(SignedInApp.texts(mApp.activity().findViewById(R.id.customerButton)).contains("Add Customer"));
    }

    /** What the server has left of Alice's package (0 with none). */
    private double serverPackage() {
        try {
            // Posts customer 161 to pos/packageitems and reads only the first entry's quantity; an
            // empty data array gives 0. Any error is rethrown as AssertionError, an unchecked
            // Error, so this can run inside an idleUntil condition and still fail the test.
            JSONArray items = new JSONObject(mApp.serverCall("pos/packageitems", "{\"customers\":[161]}")).getJSONArray("data");
            return items.length() == 0 ? 0 : items.getJSONObject(0).getDouble("quantity");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the cart's packages line: the customer's package list, its rows once loaded. */
    private String packageList() {
        TextView label = mApp.activity().findViewById(R.id.packagesTextView);
        // The label must show the customer_has_packages text before the click, so the list that
        // opens is the customer's own.
        SignedInApp.idleUntil(() -> label.isShown() && label.getText().toString().equals(mApp.activity().getString(R.string.customer_has_packages)));
        label.performClick();
        SignedInApp.idleUntil(() -> mApp.find(CustomerPrepaidPackagesFragment.class) != null && mApp.find(CustomerPrepaidPackagesFragment.class).getView() != null);
        ListView rows = mApp.find(CustomerPrepaidPackagesFragment.class).getView().findViewById(R.id.popup_list_view);
        // Rows load after the fragment's view exists, so the count is polled; the 300 ms wait lets
        // them lay out before their texts are read.
        SignedInApp.idleUntil(() -> rows.getCount() > 0);
        SignedInApp.idle(300);
        // All row texts joined and trimmed, so with one package row this is for example "Haircut ×
        // 5".
        return SignedInApp.texts(rows).trim();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPrepaidPackageSoldToACustomerIsUsedOnHerNextOrder() throws Exception {
        mApp = SignedInApp.signIn();
        // the back office turns prepaid packages on for the store; the sync brings it
        mApp.serverCall("v2/locations", "{\"updated\":[{\"id\":1,\"enableKitPrepaidPackage\":true}]}");
        mApp.syncNow();
        openRegister();

        // Alice buys 5 haircuts
        pickCustomer(mApp, "Alice Archer");
        tapProduct(mApp, "5 haircuts");
        DBOrder sale = mRegister.getOrder();
        charge(mApp, 10);
        pay(mApp, "20000", "Cash");
        complete(mApp);
        // done() finishes the sale; the server is then polled until it counts the 5 haircuts
        // bought.
        done(mApp, sale);
        SignedInApp.idleUntil(() -> serverPackage() == 5.0);

        // her next haircut comes out of the package
        pickCustomer(mApp, "Alice Archer");
        // One package row holding the 5 sold haircuts.
        assertEquals("Haircut × 5", packageList());
        mApp.screenshot("register-prepaid-packages");
        ListView rows = mApp.find(CustomerPrepaidPackagesFragment.class).getView().findViewById(R.id.popup_list_view);
        // Tapping the first row closes the list and puts a redemption line on the new order.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SignedInApp.idleUntil(() -> mApp.find(CustomerPrepaidPackagesFragment.class) == null);
        // A fresh getOrder, because the sale above is finished and the register now holds a new
        // order.
        DBOrder next = mRegister.getOrder();
        SignedInApp.idleUntil(() -> next.getItems().size() == 1 && next.getItems().get(0).isPrepaidPackageRedemption());
        SignedInApp.idle(500);
        mApp.screenshot("register-prepaid-package-used");
        // The haircut is paid from the package, so the order total is 0 and the charge below is 0.
        assertEquals(0.0, next.getTotal(), 0.001);
        charge(mApp, 0);
        mApp.screenshot("register-prepaid-package-charge");
        complete(mApp);
        done(mApp, next);
        // The server's count drops by one, from 5 to 4, after the redeemed haircut.
        SignedInApp.idleUntil(() -> serverPackage() == 4.0);

        pickCustomer(mApp, "Alice Archer");
        assertEquals("Haircut × 4", packageList());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCustomersPosAlertNoteShowsInTheCartAndOpensHerNotes() throws Exception {
        mApp = SignedInApp.signIn();
        // the back office gives Bob a note marked to alert at the POS
        mApp.serverCall("customer/notes", "{\"inserted\":[{\"mobileId\":9622,\"customerId\":162,\"note\":\"Ask about the loyalty card\",\"customerNoteTypeId\":281,"
                + "\"employeeId\":1,\"isAlert\":false,\"isPosAlert\":true,\"createdDate\":\"2025-04-01 10:00:00\"}]}");
        openRegister();
        tapProduct(mApp, "Conditioner");
        pickCustomer(mApp, "Bob Baker");

        // the cart shows the alert near Bob
        TextView alert = mApp.activity().findViewById(R.id.posAlertTextView);
        SignedInApp.idleUntil(() -> alert.isShown() && "Ask about the loyalty card".equals(alert.getText().toString()));
        SignedInApp.idle(300);
        mApp.screenshot("register-customer-pos-alert");
        // The alert text must be fully visible in the cart, not clipped.
        SignedInApp.assertShownWhole(alert);

        // a tap on the bar opens Bob's Notes
        SignedInApp.tapWhereItShows(mApp.activity().findViewById(R.id.pos_alerts_layout));
        SignedInApp.idleUntil(() -> mApp.find(CustomerDetailFragment.class) != null && mApp.find(CustomerDetailFragment.class).isResumed());
        CustomerDetailFragment bob = mApp.find(CustomerDetailFragment.class);
        assertEquals(Integer.valueOf(162), bob.getCustomer().id);
        TabLayout tabs = bob.getView().findViewById(R.id.customer_detail_tab_layout);
        // Waits until the selected tab is tagged with the Notes subpage, meaning the detail page
        // opened on Notes.
        SignedInApp.idleUntil(() -> tabs.getSelectedTabPosition() >= 0 && tabs.getTabAt(tabs.getSelectedTabPosition()).getTag() == CustomerDetailFragment.Subpage.Notes);
        // The Notes page is taken from getSubPages at the Notes ordinal, which relies on the list
        // following the enum's order.
        View notes = ((Fragment) bob.getSubPages().get(CustomerDetailFragment.Subpage.Notes.ordinal())).getView();
        SignedInApp.idleUntil(() -> notes.isShown() && SignedInApp.texts(notes).contains("Ask about the loyalty card"));
        SignedInApp.idle(300);
        mApp.screenshot("register-customer-pos-alert-notes");
    }

    /** The Discount page's grid, its search line and hint shown whole, with these tiles and no other. */
    private GridView discountPage(String... tiles) {
        View page = mApp.find(DiscountsFragment.class).getView();
        GridView grid = page.findViewById(R.id.discountsGridView);
        // Polls the adapter count first; the child count checked below also proves each tile is
        // laid out, not just listed.
        SignedInApp.idleUntil(() -> grid.getCount() == tiles.length);
        SignedInApp.idle(300);
        SignedInApp.assertShownWhole(grid);
        assertEquals(tiles.length, grid.getChildCount());
        SignedInApp.assertShownWhole(page.findViewById(R.id.searchEditText));
        SignedInApp.assertShownWhole(page.findViewById(R.id.topHintTextView));
        // Tiles are matched in order, so tiles[i] must name the i-th child of the grid.
        for (int i = 0; i < tiles.length; i++) {
            View tile = grid.getChildAt(i);
            SignedInApp.assertShownWhole(tile);
            assertEquals(tiles[i], ((TextView) tile.findViewById(R.id.discountNameTextView)).getText().toString());
        }
        return grid;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCustomersRewardIsPickedOnTheDiscountPagesOffersTab() throws Exception {
        mApp = SignedInApp.signIn();
        // the back office has the store's program redeem points as discounts, two rewards with their point cost
        mApp.serverCall("common/loyaltyprograms", "{\"updated\":[{\"id\":631,\"redemptionType\":2}]}");
        // Two rewards on the register, $2 for 50 points and $25 for 500 points, which the sync
        // below brings to the app.
        mApp.serverCall("pos/discounts", "{\"inserted\":["
                + "{\"mobileId\":9631,\"discountSourceId\":0,\"discountName\":\"$2 reward\",\"amount\":2.0,\"amountType\":1,\"discountType\":1,\"appliesTo\":1,"
                + "\"availableOnRegister\":true,\"requireSpecialPermission\":false,\"discountLimitationType\":0,\"pointCost\":50,\"companyId\":1},"
                + "{\"mobileId\":9632,\"discountSourceId\":0,\"discountName\":\"$25 reward\",\"amount\":25.0,\"amountType\":1,\"discountType\":1,\"appliesTo\":1,"
                + "\"availableOnRegister\":true,\"requireSpecialPermission\":false,\"discountLimitationType\":0,\"pointCost\":500,\"companyId\":1}]}");
        mApp.syncNow();
        openRegister();
        tapProduct(mApp, "Argan shampoo");
        tapProduct(mApp, "Conditioner");
        pickCustomer(mApp, "Alice Archer");
        DBOrder order = mRegister.getOrder();

        // the Discount page: its tabs, the store's discounts whole below them
        mApp.activity().findViewById(R.id.orderDiscountButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) != null && mApp.find(DiscountsFragment.class).getView() != null);
        TabLayout tabs = mApp.find(DiscountsFragment.class).getView().findViewById(R.id.discountsTabLayout);
        // The page has two tabs: the store's discounts, then the customer's offers.
        SignedInApp.idleUntil(() -> tabs.isShown() && tabs.getTabCount() == 2);
        // The first tab lists the store's three discounts, with no rewards among them.
        discountPage("10% off", "5 off", "Manager 50%");
        mApp.screenshot("register-discount-page");

        // Alice's offers: both rewards, the one her 120 points pay for taken
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Offers for Alice Archer ("));
        SignedInApp.tapWhereItShows(tabs.getTabAt(1).view);
        GridView rewards = discountPage("$2 reward", "$25 reward");
        mApp.screenshot("register-discount-page-offers");
        // The first tile is the $2 reward, the 50-point one.
        SignedInApp.tapWhereItShows(rewards.getChildAt(0));
        SignedInApp.idle(300);
        // The navigation bar's right button closes the page and puts the picked reward on the
        // order.
        mApp.find(DiscountsFragment.class).getNavigationItem().getRightButton().performClick();
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) == null);
        SignedInApp.idle(500);
        assertEquals(1, order.getAppliedDiscounts().size());
        assertEquals("$2 reward", order.getAppliedDiscounts().get(0).discountName);
        // The order discount equals the reward's 2.0 amount, since it is the only discount
        // applied.
        assertEquals(2.0, order.getDiscount(), 0.001);
    }
}
