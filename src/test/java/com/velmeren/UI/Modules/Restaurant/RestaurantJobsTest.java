/*
 * Drives the restaurant register through its views: each test signs in as a server of company 2,
 * runs a second sync and opens Register. It then taps views found by their text and checks the
 * database, the server's stored data or the files the discovered printer writes. The public static
 * helpers openModule, findText, tap and openDrawerIfAsked take the app or a root view as a
 * parameter, so they hold no state of this class. Tests that use a printer set a system property
 * for its output folder and clear it in a finally block.
 */
package com.velmeren.UI.Modules.Restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesPopupFragment;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.RestaurantAttributesFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.SearchResultsPopupFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


/**
 * The restaurant register of the bistro (seed company 2) as its server uses it: the menu, an item
 * with a required modifier, and the kitchen ticket printed by the Epson stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RestaurantJobsTest {
    /**
     * Set by the sign-in before each test and stopped after it.
     */
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
        // The first sync is planned before the location's business type is known, so it leaves
        // out the menus: the server syncs again, as the sync button does.
        mApp.activity().findViewById(R.id.syncButton).performClick();
        // Waiting for the sync to start first keeps the idle check from passing before it has
        // begun.
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isInProgress());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
        openModule(mApp, "Register");
        // The menu is ready once its steak item is showing.
        SignedInApp.idleUntil(() -> findText(screen(), "Steak frites") != null);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    /** Taps the row of the module list showing the title. */
    public static void openModule(SignedInApp app, String title) {
        // Only the rows currently drawn are searched, so a title scrolled out of view ends in the
        // AssertionError below.
        android.widget.ListView list = app.moduleList().getListView();
        for (int row = 0; row < list.getChildCount(); row++) {
            if (findText(list.getChildAt(row), title) != null) {
                // A child index counts from the first drawn row: with row 2 matching and first
                // visible position 3, the adapter position is 5.
                int position = list.getFirstVisiblePosition() + row;
                list.performItemClick(list.getChildAt(row), position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the module list");
    }

    /**
     * Depth-first search for the first view whose text equals the given text. It returns null if
     * nothing matches.
     */
    public static View findText(View view, String text) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden text is
        // never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters only, so styled text (a Spanned) still matches a
        // plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes plain views, which have no children, end
        // the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        // The matched view is often a label inside a clickable row, so the walk climbs until some
        // parent has a click listener.
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            // The decor view's parent is not a View, so the walk ends with null there and the
            // assertion fails with the text as its message.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull(text, view);
        view.performClick();
        // Running the main looper lets the click's posted work finish before the caller checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private View screen() {
        // A dialog has its own window, so popups are searched through their own decor views rather
        // than this one.
        return mApp.activity().getWindow().getDecorView();
    }

    private DBOrder currentOrder() {
        return mApp.find(RestaurantFragment.class).getOrder();
    }




    @Test
    public void menuItemWithARequiredModifierGoesToTheCartWithIt() {
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> mApp.find(AttributesPopupFragment.class) != null);
        AttributesPopupFragment popup = mApp.find(AttributesPopupFragment.class);
        View popupView = popup.getDialog().getWindow().getDecorView();

        tap(popupView, "Save");
        // Save with no doneness chosen leaves the popup open.
        assertTrue("the doneness is required", popup.isAdded());
        tap(popupView, "Medium");
        tap(popupView, "Save");
        SignedInApp.idleUntil(() -> mApp.find(AttributesPopupFragment.class) == null);

        DBOrder order = currentOrder();
        assertEquals(1, order.getItems().size());
        assertEquals("Steak frites", order.getItems().get(0).name);
        assertTrue(order.getItems().get(0).getMenuModifiersAsString().contains("Medium"));
        assertEquals(24.0, order.getItems().get(0).price, 0.001);
        // the ticket's row shows the item and its modifier
        View cart = mApp.find(ShoppingCartFragment.class).getView().findViewById(R.id.list_view);
        // A width above zero means the cart row has been laid out, not just added to the list.
        SignedInApp.idleUntil(() -> findText(cart, "Steak frites") != null && findText(cart, "Steak frites").getWidth() > 0);
    }

    /**
     * The item page's "Out of stock" edit mode: a tap on Rare and on Save there sets it not for sale, on this register at once and on the server,
     * so the next full sync keeps it off the menu.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aModifierSetNotForSaleStaysSoOnTheServer() throws Exception {
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> mApp.find(AttributesPopupFragment.class) != null);
        View popupView = mApp.find(AttributesPopupFragment.class).getDialog().getWindow().getDecorView();
        TextView editMode = popupView.findViewById(R.id.edit_text_view);
        assertEquals("Out of stock", editMode.getText().toString());
        editMode.performClick();
        // the server may not change modifiers: a manager's PIN (1111) on the popup's PIN pad
        AttributesPopupFragment popup = mApp.find(AttributesPopupFragment.class);
        // The PIN pad is a child of the popup's fragment manager, not the activity's.
        SignedInApp.idleUntil(() -> SignedInApp.find(popup.getChildFragmentManager(), PincodeDialog.class) != null);
        PincodeDialog pin = SignedInApp.find(popup.getChildFragmentManager(), PincodeDialog.class);
        for (int i = 0; i < 4; i++) {
            pin.getView().findViewById(R.id.button1).performClick();
        }
        // The edit-mode button reads Save once the PIN is accepted and editing is on. Tapping it
        // again leaves edit mode and stores the choice.
        SignedInApp.idleUntil(() -> "Save".contentEquals(editMode.getText()));
        tap(popupView, "Rare");
        mApp.screenshot("restaurant_modifier_not_for_sale");
        editMode.performClick();
        SignedInApp.idleUntil(() -> "Out of stock".contentEquals(editMode.getText()));
        // this register keeps the change before any sync: Rare is off the item's page and not for sale here
        SignedInApp.idleUntil(() -> findText(popupView, "Medium") != null && findText(popupView, "Medium").getWidth() > 0);
        mApp.screenshot("restaurant_modifier_after_edit_mode");
        assertNull(findText(popupView, "Rare"));
        assertTrue(DBMenuModifier.findById(DBMenuModifier.class, 372).isNotForSale);

        // Waits until the change has reached the server, then a full sync must keep the local flag
        // set. The other modifier must still be for sale there, so only the tapped one changed.
        SignedInApp.idleUntil(() -> modifierOnServer(372).optBoolean("isNotForSale"));
        mApp.syncNow();
        assertTrue(DBMenuModifier.findById(DBMenuModifier.class, 372).isNotForSale);
        assertFalse("Medium stays for sale", modifierOnServer(373).optBoolean("isNotForSale"));
    }

    /** The server's stored modifier row, as a full sync gets it. */
    private JSONObject modifierOnServer(int id) {
        try {
            // Rows come from data.inserted of the server's response. Read or parse errors and a
            // missing id end the test with an AssertionError.
            JSONArray rows = new JSONObject(mApp.serverData("catalog/menu/modifiers?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getInt("id") == id) {
                    return rows.getJSONObject(i);
                }
            }
        } catch (java.io.IOException | JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no modifier " + id);
    }

    /** Taps the menu's steak, its doneness and Save. */
    private void addSteakFrites() {
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> mApp.find(AttributesPopupFragment.class) != null);
        View popupView = mApp.find(AttributesPopupFragment.class).getDialog().getWindow().getDecorView();
        tap(popupView, "Medium");
        tap(popupView, "Save");
        // Waiting for the popup to close means the item is in the current order before the caller
        // reads it.
        SignedInApp.idleUntil(() -> mApp.find(AttributesPopupFragment.class) == null);
    }

    /** The Epson stand-in, found by the printers' discovery and enabled; its output goes to a new folder. */
    private File discoverPrinter(boolean kitchen) throws Exception {
        File printerDir = Files.createTempDirectory("printer").toFile();
        // Set before discovery so the printer found writes into this folder.
        System.setProperty("velmeren.printer.dir", printerDir.getPath());
        DeviceManager.startPrintersDiscovery(new PrinterDiscoveryHandler.DiscoveryListener() {
            @Override
            public void onPrintersFound(Printer.Type type, List<Printer> printers) {
            }

            @Override
            public void onDiscoveryFinished(PrinterDiscoveryHandler handler) {
            }
        });
        SignedInApp.idleUntil(() -> DeviceManager.getConnectedPrinters().size() > 1); // found, before the system printer
        Printer printer = DeviceManager.getConnectedPrinters().get(0);
        printer.setEnabled(true);
        // A kitchen printer takes kitchen tickets; the bill test passes false.
        printer.setKitchenPrinter(kitchen);
        // Stored device properties keep the enabled and kitchen settings for the print jobs that
        // follow.
        printer.saveDeviceProperties();
        Printer.updateDefaultPrinter(true, printer);
        return printerDir;
    }

    private static void disconnectPrinter() {
        DeviceManager.disconnectPrinters();
        // Clearing the property keeps a later test from writing into this test's folder.
        System.clearProperty("velmeren.printer.dir");
    }

    /** At the day's first sale the register asks for the cash drawer: it is opened as counted. */
    public static void openDrawerIfAsked(SignedInApp app) {
        // Idling first lets a dialog raised by the previous tap appear. If none is shown, nothing
        // is done.
        shadowOf(Looper.getMainLooper()).idle();
        DrawerDialog drawer = app.find(DrawerDialog.class);
        if (drawer != null) {
            drawer.getView().findViewById(R.id.openDrawerButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Opening on no cash is confirmed (the dialog's Continue button).
            SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            SignedInApp.idleUntil(() -> app.find(DrawerDialog.class) == null);
        }
    }

    private static DBOrder saved(DBOrder order) {
        // Reloads the order by its mobile id, so flags the register wrote are seen instead of the
        // caller's in-memory copy. The void test checks the result for null before reading it.
        return new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
    }

    @Test
    public void sendToKitchenHoldsTheOrderAndPrintsTheKitchenTicket() throws Exception {
        File printerDir = discoverPrinter(true);
        addSteakFrites();
        DBOrder order = currentOrder();

        tap(screen(), "Send to kitchen");
        try {
            // Waits for any file in the printer folder.
            SignedInApp.idleUntil(() -> printerDir.list().length > 0);
            assertTrue(saved(order).isOnHold);
            String ticket = new String(Files.readAllBytes(printerDir.listFiles()[0].toPath()));
            // Lower-casing lets the check pass whatever letter case the ticket uses.
            assertTrue(ticket, ticket.toLowerCase().contains("steak frites"));
        } finally {
            // Runs even when a check fails, so the output folder property never leaks into the
            // next test.
            disconnectPrinter();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void voidingAnItemSentToTheKitchenTakesAManagersPinAndAReason() throws Exception {
        addSteakFrites();
        DBOrder order = currentOrder();
        mApp.activity().findViewById(R.id.sendOrderToKitchenButton).performClick();
        // Sending holds the order and the register starts a new one, seen as a current order with
        // another mobile id.
        SignedInApp.idleUntil(() -> saved(order) != null && saved(order).isOnHold && currentOrder() != null && !order.mobileId.equals(currentOrder().mobileId));
        // The tickets page resumes the held order in the register.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).putUserInfo("onHoldOrderModelId", saved(order).getId()).broadcast();
        // The resumed order must be the held one and its items loaded before the steak is read.
        SignedInApp.idleUntil(() -> order.mobileId.equals(currentOrder().mobileId) && !currentOrder().getItems().isEmpty());
        // Kept so the void report can be looked up by this item's mobile id afterwards.
        DBOrderItem steak = currentOrder().getItems().get(0);

        // The register shows an item's modifiers on its page (the modifiers layout setting: embedded).
        com.velmeren.DB.Models.Menu.DBMenuModifier.setLayoutMode(com.velmeren.DB.Models.Menu.DBMenuModifier.LayoutMode.Embedded);
        ListView cart = mApp.find(ShoppingCartFragment.class).getView().findViewById(R.id.list_view);
        View row = findText(cart, "Steak frites");
        // Climbs from the name label to the cart's direct child, the row view the list's click
        // needs.
        while (row.getParent() != cart) {
            row = (View) row.getParent();
        }
        // the cart marks the item sent to the kitchen with its check
        TextView sentMark = row.findViewById(R.id.sent_to_kitchen_indicator_text_view);
        assertEquals(mApp.activity().getString(R.string.ic_check), sentMark.getText().toString());
        // The check mark must be shown in full, not cut off.
        SignedInApp.assertShownWhole(sentMark);
        // The adapter position is the row's child index plus the first visible position.
        cart.performItemClick(row, cart.indexOfChild(row) + cart.getFirstVisiblePosition(), 0);
        SignedInApp.idleUntil(() -> mApp.find(RestaurantAttributesFragment.class) != null
                && mApp.find(RestaurantAttributesFragment.class).getView() != null);
        SignedInApp.idle(500);
        mApp.screenshot("restaurant_item_embedded");
        tap(mApp.find(RestaurantAttributesFragment.class).getView(), "Void");
        // The server may not void: the manager's PIN approves it.
        SignedInApp.idleUntil(() -> mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG) != null);
        // Here the PIN dialog is found by its tag in the activity's fragment manager.
        PincodeDialog pin = (PincodeDialog) mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG);
        for (int i = 0; i < 4; i++) {
            pin.getView().findViewById(R.id.button1).performClick();
        }
        SignedInApp.idleUntil(() -> mApp.find(VoidReasonDialog.class) != null);
        View dialog = mApp.find(VoidReasonDialog.class).getView();
        // The void button stays off until a reason is picked.
        assertFalse("a reason is asked", dialog.findViewById(R.id.void_button).isEnabled());
        ListView reasons = dialog.findViewById(R.id.list_view);
        // Picks the second reason row, which the report below must name.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        dialog.findViewById(R.id.void_button).performClick();
        SignedInApp.idleUntil(() -> mApp.find(VoidReasonDialog.class) == null);

        DBVoidReport report = new Select().from(DBVoidReport.class).where("entityMobileId = ?", steak.mobileId).executeSingle();
        assertEquals("Kitchen error", report.voidReasonName);
        // The report names employee 1 as the approver. The saved order has no items left.
        assertEquals(Integer.valueOf(1), report.approvedByEmployeeId);
        assertTrue(saved(order).getItems().isEmpty());
    }

    @Test
    public void splitBillSharesTheOrderBetweenTwoBills() {
        addSteakFrites();
        DBOrder order = currentOrder();
        mApp.activity().findViewById(R.id.split_bill_view).performClick();
        // Splitting may first raise the day's cash drawer dialog.
        openDrawerIfAsked(mApp);
        SignedInApp.idleUntil(() -> mApp.find(SplitBillPopup.class) != null);
        View popup = mApp.find(SplitBillPopup.class).getView();
        popup.findViewById(R.id.split_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DBOrder held = saved(order);
        assertTrue(held.isOnHold && held.isSplit);
        assertEquals(2, held.getCheckSplitCount());
        assertEquals(2, ((ListView) popup.findViewById(R.id.list_view)).getCount());
        // The two bills' charge totals together must equal the order total, within 0.001.
        assertEquals(held.total, held.createBillInfo(0).chargeTotal + held.createBillInfo(1).chargeTotal, 0.001);
    }

    @Test
    public void printBillPrintsTheCheckOnTheDefaultPrinter() throws Exception {
        File printerDir = discoverPrinter(false);
        addSteakFrites();
        tap(screen(), "Print bill");
        openDrawerIfAsked(mApp);
        try {
            // Only a .png in the folder counts as the printed bill.
            SignedInApp.idleUntil(() -> printerDir.list((dir, name) -> name.endsWith(".png")).length > 0);
        } finally {
            disconnectPrinter();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theHeaderShowsItsFilterSearchAndButtonsInTheWindow() throws Exception {
        View header = mApp.activity().findViewById(R.id.header);
        mApp.screenshot("restaurant_header");
        // the filter is tapped where it shows and Unavailable items picked from its list
        OptionFormItem filter = header.findViewById(R.id.productFilterOptionItem);
        SignedInApp.tapWhereItShows(filter.getSpinner());
        // The spinner's dropdown is the latest popup window, and its content is a ListView.
        ListView filters = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Object unavailable = DBMenuProduct.AvailabilityFilter.NotAvailableItems;
        for (int i = 0; i < filters.getCount(); i++) {
            // Items are matched by identity with the enum constant. No row view is passed to the
            // click.
            if (filters.getItemAtPosition(i) == unavailable) filters.performItemClick(null, i, i);
        }
        // The filter's value changes once the click has been handled.
        SignedInApp.idleUntil(() -> filter.getValue() == unavailable);
        // a dish typed into the search field, its button tapped: the matches show
        ((TextView) header.findViewById(R.id.searchEditText)).setText("Steak");
        SignedInApp.tapWhereItShows(header.findViewById(R.id.search_button));
        SignedInApp.idleUntil(() -> mApp.find(SearchResultsPopupFragment.class) != null);
        SignedInApp.tapWhereItShows(header.findViewById(R.id.info_button));
        // The info button opens a popup holding the about button.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.aboutButton));
    }
}
