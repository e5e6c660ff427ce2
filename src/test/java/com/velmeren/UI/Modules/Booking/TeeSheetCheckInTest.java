/*
 * Robolectric tests cover the golf flows of a signed-in app against its local test server.
 * turnGolfOn sends a location update to the server and syncs, which makes a tee sheet module
 * available. The tee sheet WebView's client is then fed synthetic link requests: a check-out link
 * opens the register with the check-in's fees, and a mail link is left to the page. Register
 * editing, payment and refund reuse helpers from other register tests, and checkIns reads back
 * what the tee sheet server recorded. The EZTee Pro test binds the sync manager's HTTP server to a
 * free port, posts a check-in to it, and resets the port and cache in a finally block.
 */
package com.velmeren.UI.Modules.Booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialog;
import com.velmeren.UI.Modules.Register.RegisterCheckoutTest;
import com.velmeren.UI.Modules.Register.RegisterDrawerAndTicketsTest;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterOrderEditingTest;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** The tee sheet's check-out of a tee time rings its fees up in the register, signed in to the seed store. */
@RunWith(RobolectricTestRunner.class)
public class TeeSheetCheckInTest {
    /**
     * Set by each test when it signs in; stop() ends that session after every test.
     */
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    /** The back office turns golf on with the tee sheet of that type for the store; the sync brings it. */
    private void turnGolfOn(int teeSheetType) throws IOException {
        // The type is spliced into the JSON as a bare number; for example, 1 gives
        // "teeSheetType":1 on location 1.
        mApp.serverCall("v2/locations", "{\"updated\":[{\"id\":1,\"isGolfFeaturesEnabled\":true,\"teeSheetType\":" + teeSheetType + "}]}");
        // Without the sync the app never sees the change on the server.
        mApp.syncNow();
    }

    /** Signs in, turns golf on and taps the tee sheet's check-out link of check-in 744; the register that opens. */
    private RegisterFragment checkOutTheSeedsTeeTime() throws Exception {
        mApp = SignedInApp.signIn();
        // the golf partner is in the seed
        turnGolfOn(1);
        // The module must first be available and then listed among the visible modules before it
        // is opened.
        SignedInApp.idleUntil(() -> Module.getModuleByType(Module.Type.TEE_SHEET).isAvailable());
        SignedInApp.idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(Module.Type.TEE_SHEET)));

        // the page's check-out link of the seed's tee time (check-in 744: Alice with a cart, Bob walking)
        WebView page = (WebView) ((TeeSheetFragment) mApp.open(Module.Type.TEE_SHEET)).getView();
        // Hands the client a link as if the user tapped it, pointed at the test server's port;
        // handling this check-out link is what moves the app to the register.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("http://127.0.0.1:" + mApp.server.port + "/backoffice/teesheet/checkout?checkinId=744"));

        RegisterFragment register = (RegisterFragment) Module.getModuleByType(Module.Type.REGISTER).getModulePageFragment();
        // The register is ready once it has resumed and holds an order with at least one item.
        SignedInApp.idleUntil(() -> register.isResumed() && register.getOrder() != null && !register.getOrder().getItems().isEmpty());
        return register;
    }

    /** A mail link on the tee sheet is no check-out: the page follows it itself. */
    @Test
    public void aMailLinkOnTheTeeSheetIsLeftToThePage() throws Exception {
        mApp = SignedInApp.signIn();
        turnGolfOn(1);
        SignedInApp.idleUntil(() -> Module.getModuleByType(Module.Type.TEE_SHEET).isAvailable());
        SignedInApp.idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(Module.Type.TEE_SHEET)));
        WebView page = (WebView) ((TeeSheetFragment) mApp.open(Module.Type.TEE_SHEET)).getView();
        // A false return means the client declines the link and the WebView loads it itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("mailto:pro@club.test")));
    }

    /** The register shows, the Tee sheet closed; the check-in's fees are rung up. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCheckedOutTeeTimeOpensTheRegisterWithItsFees() throws Exception {
        DBOrder order = checkOutTheSeedsTeeTime().getOrder();
        // After a check-out the tee sheet dialog is no longer shown.
        assertNull(mApp.find(TeeSheetDialog.class));
        // the install's first prompt over the register, the printer brands, saved as they come
        SignedInApp.idleUntil(() -> mApp.find(DiscoveryPrinterSettingsDialog.class) != null && mApp.find(DiscoveryPrinterSettingsDialog.class).getView() != null);
        mApp.find(DiscoveryPrinterSettingsDialog.class).getView().findViewById(R.id.save_button).performClick();
        SignedInApp.idle(500);
        mApp.screenshot("tee_time_checked_out");
        // A TreeMap sorts by sku, so the expected string has a fixed order: cart_fee before
        // green_fee.
        Map<String, String> lines = new TreeMap<>();
        for (DBOrderItem item : order.getItems()) {
            lines.put(item.sku, item.quantity + " x " + item.price);
        }
        // One cart fee at 20.0 and two green fees at 45.0 each, matching Alice with a cart and Bob
        // walking.
        assertEquals("{cart_fee=1.0 x 20.0, green_fee=2.0 x 45.0}", lines.toString());
        // The check-in's id and course travel with the order in its custom attributes.
        assertEquals(Integer.valueOf(744), order.getCustomAttributes().teeSheetCheckinInfo.id);
        assertEquals("North course", order.getCustomAttributes().teeSheetCheckinInfo.courseName);
    }

    /** Its green fee changed to $40 and paid, the tee time is checked in at that fee; Refund all on the sale voids the check-in. */
    @Test
    public void aTeeTimePaidAtAChangedGreenFeeIsCheckedInAndItsRefundVoidsIt() throws Exception {
        RegisterFragment register = checkOutTheSeedsTeeTime();
        DBOrder order = register.getOrder();
        ListView rows = mApp.activity().findViewById(R.id.orderItemsListView);
        int row = 0;
        while (!"green_fee".equals(((DBOrderItem) rows.getItemAtPosition(row)).sku)) row++;
        // Typing 4000 on the numpad sets the price to 40.00, the fee the server later records as
        // 40.0.
        RegisterDrawerAndTicketsTest.typeOnTheNumpad(mApp, RegisterOrderEditingTest.editRow(mApp, row).getView().findViewById(R.id.product_price), 4000);
        RegisterOrderEditingTest.done(mApp, ProductAttributesFragment.class);
        RegisterCheckoutTest.charge(mApp, 5);
        RegisterCheckoutTest.pay(mApp, "", "Cash");
        RegisterCheckoutTest.complete(mApp);
        DBOrder sale = RegisterCheckoutTest.done(mApp, order);
        // check-in 744's tee time 745, as the tee sheet's server keeps it
        SignedInApp.idleUntil(() -> checkIns().contains("745=true@40.0"));

        // Opens the completed sale's ticket and chooses its refund or return action.
        RegisterDrawerAndTicketsTest.action(mApp, RegisterDrawerAndTicketsTest.openTicket(mApp, sale), R.string.order_refund_return);
        SignedInApp.idleUntil(() -> mApp.find(RefundDialog.class) != null && mApp.find(RefundDialog.class).getView() != null);
        RestaurantJobsTest.tap(mApp.find(RefundDialog.class).getView(), "Refund all");
        // Refund all puts a refund order into the register.
        SignedInApp.idleUntil(() -> register.isResumed() && register.getOrder().isRefund());
        DBOrder refund = register.getOrder();
        RegisterCheckoutTest.charge(mApp, 0);
        RegisterCheckoutTest.pay(mApp, "", "Cash");
        RegisterCheckoutTest.complete(mApp);
        RegisterCheckoutTest.done(mApp, refund);
        // A voided check-in shows isCheckedIn false; the fee after the @ is not checked here.
        SignedInApp.idleUntil(() -> checkIns().contains("745=false"));
    }

    /** The server's tee time check-ins, as teeTimeId=isCheckedIn@greenFee. */
    private String checkIns() {
        try {
            // Reads the inserted rows on page 0 of the server's check-ins. Any read or parse
            // failure is rethrown as an unchecked AssertionError, so the method declares no
            // checked exceptions and a failure fails the test.
            JSONArray rows = new JSONObject(mApp.serverData("teesheet/checkins?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                // optDouble gives NaN when a row has no greenFee, which yields an entry such as
                // "745=false@NaN ".
                all.append(rows.getJSONObject(i).getInt("teeTimeId")).append('=').append(rows.getJSONObject(i).getBoolean("isCheckedIn"))
                        .append('@').append(rows.getJSONObject(i).optDouble("greenFee")).append(' ');
            }
            return all.toString();
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A minimal request for a main-frame GET with a user gesture, no redirect and no headers, the
     * same shape a tap on a link produces.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theEZTeeProDesktopsCheckInIsRungUpInTheRegister() throws Exception {
        mApp = SignedInApp.signIn();
        // Type 2 brings the EZTee Pro module instead of the web tee sheet.
        turnGolfOn(2);
        SignedInApp.idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(Module.Type.EZTEE_PRO)));
        // the POS's port for the desktop tee sheet, as the EVIM settings page saves it
        int port;
        // Port 0 makes the system pick a free port; the socket closes at the end of the try, so
        // the app's server can bind that port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        EZLinksSyncManager.setPosServerPort(port);
        // The restart makes the sync manager's HTTP server listen on the newly set port.
        EZLinksSyncManager.restartHttpServer();
        try {
            // the desktop tee sheet checks Alice in for two green fees
            String checkIn = "[{\"TTID\":\"T1\",\"contactID\":\"161\",\"firstName\":\"Alice\",\"lastName\":\"Smith\",\"sku\":\"green_fee\","
                    + "\"amount\":45.0,\"quantity\":2,\"slotName\":\"Player 1\",\"courseName\":\"North course\",\"teeTime\":\"10:00\"}]";
            // Retries until a 200 comes back, since the server may not accept connections right
            // after the restart; post gives -1 while it cannot connect.
            SignedInApp.idleUntil(() -> post("http://127.0.0.1:" + port + "/", checkIn) == 200);
            android.view.View page = mApp.open(Module.Type.EZTEE_PRO).getView();
            // The single posted check-in appears as one row.
            assertEquals(1, ((android.widget.ListView) page.findViewById(R.id.check_ins_list_view)).getCount());
            // Ringing up the check-in opens the register with its fees.
            page.findViewById(R.id.ring_up_button).performClick();
            RegisterFragment register = (RegisterFragment) Module.getModuleByType(Module.Type.REGISTER).getModulePageFragment();
            SignedInApp.idleUntil(() -> register.isResumed() && register.getOrder() != null && !register.getOrder().getItems().isEmpty());
            DBOrderItem item = register.getOrder().getItems().get(0);
            assertEquals("green_fee", item.sku);
            assertEquals(2.0, item.quantity, 0.001);
        } finally {
            // Runs even if the test fails, so the port, the server and the product info cache are
            // left as later tests expect.
            EZLinksSyncManager.setPosServerPort(0);
            EZLinksSyncManager.restartHttpServer();
            EZLinksSyncManager.clearProductInfoCache();
        }
    }

    /**
     * Returns the HTTP status code, or -1 on any I/O failure, such as a refused connection.
     */
    private static int post(String url, String body) {
        try {
            HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
            call.setRequestMethod("POST");
            call.setDoOutput(true);
            // The body is sent as UTF-8 bytes, and getResponseCode completes the request and reads
            // back its status.
            call.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return call.getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
