/*
 * Robolectric tests that drive the register's drawer, its reports, receipt and terminal options,
 * and the Orders module's tickets, refunds and sorting on a tablet-sized screen, then check the
 * local database, the fake server or what shows on screen. Each test signs in and opens the
 * register in the @Before method; the app and the register page it returns are shared through the
 * two fields, and the @After method resets the devices, settings and system property that some
 * tests change. The private helpers tap through the screens the way a user would and wait on work
 * that finishes later with SignedInApp.idleUntil. When a wait fails, waitFor adds a summary of the
 * screen to the failure message. The static helpers typeOnTheNumpad, openTicket, actions and
 * action take the app as a parameter and keep no state of this class, so other tests can use them
 * too.
 */
package com.velmeren.UI.Modules.Register;

import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.charge;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.complete;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.done;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.pay;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.tapProduct;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.ReceiptPrintingTest;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Orders.TicketActionHelper;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialog;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.DrawerCloseFormFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportFragment;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportPopup;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.List;

/**
 * The drawer, the reports and the completed orders of the register, signed in to the store as the
 * manager: options of the cart's menu, the Orders module's tickets and their actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RegisterDrawerAndTicketsTest {
    /**
     * A new, empty folder for each test, deleted afterwards, so printed() only finds the print
     * jobs of the test that is running.
     */
    @Rule
    public TemporaryFolder mPrinterOutput = new TemporaryFolder();

    /**
     * The signed-in app of the current test, created in openRegister and stopped in stop; most
     * helpers go through it to find pages and dialogs.
     */
    private SignedInApp mApp;
    /**
     * The register page that opening the register module returned; tests read its current order to
     * follow an order through checkout.
     */
    private RegisterFragment mRegister;

    /**
     * Gives the running test's method name to openRegister, which picks the user to sign in with
     * from it.
     */
    @Rule
    public TestName mTest = new TestName();

    @Before
    public void openRegister() throws Exception {
        // Tests whose names start with "aCashier" sign in with the cashier credentials, and every
        // other test uses the default sign-in. Renaming such a test changes the user it runs as,
        // and aCashierNeedsAManagersPinToCloseTheDrawer depends on that.
        mApp = mTest.getMethodName().startsWith("aCashier") ? SignedInApp.signIn(SignedInApp.CASHIER, "cashier123", 1) : SignedInApp.signIn();
        // The cast holds because opening the register module returns its RegisterFragment. Every
        // test starts on this page with an empty cart.
        mRegister = (RegisterFragment) mApp.open(Module.Type.REGISTER);
    }

    @After
    public void stop() {
        // The steps run in this order so the devices are released and the keys and printer
        // directory that some tests set are cleared before the app stops. Without them the next
        // test would inherit the printer, the terminal address or the output folder.
        DeviceManager.disconnectPrinters();
        DeviceManager.closePeripherals();
        // Removes the default printer that connectPrinter stores, so a later test that never calls
        // connectPrinter has no printer.
        Settings.removeKey(Printer.DEFAULT_PRINTER_ID_KEY);
        // Removes the terminal address that terminalBatchCloseShowsTheTerminalsAnswer stores.
        Settings.removeKey("PAX_PINPAD_IP_ADDRESS_KEY");
        // Clears the output directory property that connectPrinter sets; it points at this test's
        // temporary folder, which the rule deletes.
        System.clearProperty("velmeren.printer.dir");
        mApp.stop();
    }

    /** The store's receipt printer set up on the printers page; its jobs land in mPrinterOutput. */
    private void connectPrinter() {
        // The property is set before the printer is set up, so the printer's jobs are written to
        // this test's temporary folder from the first job on.
        System.setProperty("velmeren.printer.dir", mPrinterOutput.getRoot().getPath());
        ReceiptPrintingTest.setUpEpsonPrinter(false);
    }

    private File[] printed(String suffix) {
        // Lists the root folder only, keeping names with that ending. Tests use ".png" to wait for
        // a printed image.
        return mPrinterOutput.getRoot().listFiles((dir, name) -> name.endsWith(suffix));
    }

    /** The server's objects of an entity resource, as its JSON text. */
    private String serverData(String resource) throws Exception {
        // Callers pass a bare resource path such as "pos/cashregisters", and the fixed paging
        // query is appended here.
        return mApp.serverData(resource + "?page=0&version=null");
    }

    /** The messages on screen: the latest toast and the alerts showing. */
    private String screen() {
        // String.valueOf turns a missing toast into the text "null" instead of failing, so the
        // summary always starts with the latest toast or that word.
        StringBuilder text = new StringBuilder(String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Appends the class names of every added fragment, with nested child fragments included,
        // so a failure message shows which pages were open.
        pages(mApp.activity().getSupportFragmentManager(), text);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog that is no longer showing adds an empty entry. A showing dialog adds its
            // message text, or its class name when it has no standard message view, as with custom
            // dialogs.
            android.widget.TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            text.append(" | ").append(message != null ? message.getText() : dialog.isShowing() ? dialog.getClass().getSimpleName() : "");
        }
        return text.toString();
    }

    private static void pages(androidx.fragment.app.FragmentManager manager, StringBuilder text) {
        // Walks the fragment tree depth first. Fragments that are not added are skipped along with
        // their children, so pages that were removed do not show up.
        for (androidx.fragment.app.Fragment page : manager.getFragments()) {
            text.append(page.isAdded() ? " " + page.getClass().getSimpleName() : "");
            if (page.isAdded()) pages(page.getChildFragmentManager(), text);
        }
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) {
        try {
            // Waits until the condition holds. If SignedInApp gives up, the AssertionError is
            // replaced by one that names what was awaited and the current screen summary.
            SignedInApp.idleUntil(condition);
        } catch (AssertionError e) {
            throw new AssertionError(what + " did not come; on screen: " + screen());
        }
    }

    private boolean serverHas(String resource, String text) {
        try {
            // A plain text search of the resource's JSON. The caller must pick text that can only
            // be there once the expected object has been uploaded.
            return serverData(resource).contains(text);
        } catch (Exception e) {
            // Any failure to reach the server counts as "not there yet", so the check can be
            // polled by idleUntil or waitFor while an upload is in progress without ending the
            // test early.
            return false;
        }
    }

    private static Object value(View page, int formItemId) {
        // Casts the view with that id to a form item and returns its current value. A missing id
        // gives a null view, and the call on it then throws.
        return ((FormItem<?>) page.findViewById(formItemId)).getValue();
    }

    /** A cash sale of the product paid with the exact amount (the drawer opened with $100 at the charge). */
    private DBOrder cashSale(String product) {
        // Adds one unit of the product to the current cart. The register's order is read right
        // after, before checkout replaces it.
        tapProduct(mApp, product);
        DBOrder order = mRegister.getOrder();
        // Checkout steps shared with RegisterCheckoutTest: charge, pay in cash with an empty
        // amount, and complete. done returns the saved sale that callers assert on.
        charge(mApp, 5);
        pay(mApp, "", "Cash");
        complete(mApp);
        return done(mApp, order);
    }

    /** Opens the cart's options menu and taps the option. */
    private void option(BaseRegisterFragment.SubpageType type) {
        // Opens the options dialog and waits for it to show before reading its list.
        mApp.activity().findViewById(R.id.additionalOrderSubpagesButton).performClick();
        SignedInApp.idle(300);
        RecyclerView rows = SignedInApp.alert().findViewById(R.id.recyclerView);
        // Goes through every adapter position and scrolls to each one first, because RecyclerView
        // only binds rows near the screen and findViewHolderForAdapterPosition returns null for a
        // row that is not bound.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            SignedInApp.idle(50);
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // Each row's tag holds its option type. The enum constant is compared by identity and
            // the first row that matches is tapped.
            if (row.getTag() == type) {
                row.performClick();
                SignedInApp.idle(500);
                return;
            }
        }
        // Reached only when no row has that tag, for example DrawerEntry while the drawer is
        // closed. The test then fails and names the option.
        throw new AssertionError(type + " is not in the options");
    }

    /** Taps the amount field and types the amount (in cents) on the numpad it opens, then its Enter key. */
    public static void typeOnTheNumpad(SignedInApp app, FinancialFormItem field, long cents) {
        field.getValueTextView().performClick();
        // Waits for both the numpad dialog and its inner numpad view, because the buttons can only
        // be found once that inner fragment has its view.
        SignedInApp.idleUntil(() -> app.find(NumpadDialog.class) != null && app.find(NumpadDialog.class).getNumpadFragment().getView() != null);
        View numpad = app.find(NumpadDialog.class).getNumpadFragment().getView();
        // Taps one digit button for each decimal digit of the amount in cents; digit - '0' picks
        // the button from the array. For example, $25 arrives as 2500 and taps 2, 5, 0, 0. An
        // amount of 0 taps the 0 button once.
        for (char digit : String.valueOf(cents).toCharArray()) {
            numpad.findViewById(new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                    R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[digit - '0']).performClick();
        }
        // Enter confirms the typed amount into the field, and the idle gives the dialog time to
        // close.
        numpad.findViewById(R.id.enterButton).performClick();
        SignedInApp.idle(300);
    }

    private void drawerEntry(boolean cashOut, double amount, String reason) {
        // Fails at once if the drawer is closed, because the options menu then has no drawer
        // entry.
        option(BaseRegisterFragment.SubpageType.DrawerEntry);
        DrawerEntryContainerFragment page = mApp.find(DrawerEntryContainerFragment.class);
        View form = page.getView();
        // The form fields appear only after the page has built its form, so the test waits for the
        // amount field before it touches the tabs.
        SignedInApp.idleUntil(() -> form.findViewById(R.id.amount_form_item) != null);
        ((SegmentedControlFormItem) form.findViewById(R.id.segmented_control_item)).getTabLayout().getTabAt(cashOut ? 1 : 0).select();
        // Tab 1 is cash out and tab 0 is cash in. Math.round turns the dollar amount into whole
        // cents for the numpad, so 10.0 becomes 1000.
        typeOnTheNumpad(mApp, (FinancialFormItem) form.findViewById(R.id.amount_form_item), Math.round(amount * 100));
        // The reasons are the store's cash drawer templates, then a custom one typed in.
        OptionFormItem reasons = form.findViewById(R.id.reasons_option_item);
        // The first option is the store's first template and the last option is the custom reason.
        List<?> templates = reasons.getOptionModels();
        // With no reason given, the first template is used, and its text becomes the entry's note.
        // A reason given picks the last option and is typed into the text field shown for it.
        reasons.setValue(templates.get(reason == null ? 0 : templates.size() - 1));
        if (reason != null) {
            ((TextInputFormItem) form.findViewById(R.id.close_reason_form_item)).setValue(reason);
        }
        // Lets the form take in the selected reason and text before the entry is submitted.
        SignedInApp.idle(300);
        // The page's done button stands in its navigation bar.
        com.velmeren.isskit.UI.Components.Navigation.ICFragment entry = mApp.find(com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryFragment.class);
        // Submits the entry, then waits half a second for it to be saved or refused.
        entry.getNavigationItem().getRightButton().performClick();
        SignedInApp.idle(500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cashInAndCashOutAreKeptOnTheOpenDrawer() throws Exception {
        // A cash sale first: it opens the drawer that the entries are then booked on.
        cashSale("Granola bar");
        DBCashRegister drawer = DBCashRegister.getActiveCashRegister();

        drawerEntry(false, 25, "Change from the bank");
        // Cash out of $10 with the first template, so it is stored as -10 and takes the template's
        // text as its note.
        drawerEntry(true, 10, null);
        // No sale: the drawer opened without an amount
        option(BaseRegisterFragment.SubpageType.DrawerEntry);
        mApp.screenshot("drawer-entry");
        // Taps the "No sale" text in the entry page to record an entry with no typed amount.
        RestaurantJobsTest.tap(mApp.find(DrawerEntryContainerFragment.class).getView(), "No sale");
        SignedInApp.idle(1000);

        // Sorting by amount, largest first, puts the entries in a known order: the $25 cash in,
        // then the no sale, then the -10 cash out. Without the sort, the index checks below would
        // depend on storage order.
        List<DBDrawerEntry> entries = new Select().from(DBDrawerEntry.class).orderBy("amount DESC").execute();
        assertEquals(3, entries.size());
        assertEquals(25.0, entries.get(0).amount, 0.001);
        assertEquals(-10.0, entries.get(2).amount, 0.001);
        assertEquals("Change from the bank", entries.get(0).notes);
        assertEquals("No sale", entries.get(1).notes);
        assertEquals("Cash drop by Velmeren Store staff.", entries.get(2).notes);
        // The cash out is booked on the drawer that the sale opened.
        assertEquals(drawer.mobileId, entries.get(2).cashRegisterMobileId);
    }

    /** Opens the Orders module and taps the order's ticket; returns the details page. */
    public static TicketDetailsFragment openTicket(SignedInApp app, DBOrder order) {
        // Opening the Orders module shows the ticket grid, whose rows come from a Cursor.
        app.open(Module.Type.ORDERS);
        GridView grid = app.find(TicketsFragment.class).getView().findViewById(R.id.listView);
        // The list fills after it opens, so the test waits until the order's row can be found.
        SignedInApp.idleUntil(() -> rowOf(grid, order) >= 0);
        int row = rowOf(grid, order);
        // Clicks through the grid's item listener with a view built by the adapter, which opens
        // the ticket's details.
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, grid.getItemIdAtPosition(row));
        SignedInApp.idle(500);
        // The ticket's tile shows in the list, where the user taps it.
        View tile = grid.getChildAt(row - grid.getFirstVisiblePosition());
        // The tile must also have a visible area on screen, so a tile that is laid out but hidden
        // still fails.
        assertTrue("the ticket's tile shows", tile != null && tile.getGlobalVisibleRect(new android.graphics.Rect()));
        return app.find(TicketDetailsFragment.class);
    }

    private static int rowOf(GridView grid, DBOrder order) {
        // Checks every row, not only the visible ones, by reading the grid's backing data.
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor row = (Cursor) grid.getItemAtPosition(i);
            // Moves the cursor to the row before reading it, because every row's item can be the
            // same cursor object. The mobileId column is matched against the order.
            if (row != null && row.moveToPosition(i) && row.getLong(row.getColumnIndex("mobileId")) == order.mobileId) return i;
        }
        // -1 means the order is not listed. Callers that compare positions also require each row
        // to be 0 or more, since -1 would otherwise count as coming first.
        return -1;
    }

    /** Taps the ⋮ button shown in the ticket's bar; returns its menu. */
    static ListView actions(SignedInApp app, TicketDetailsFragment details) {
        // Finds the ⋮ button by its glyph text in the parent page's view, because the details
        // page's bar belongs to that parent.
        View button = RestaurantJobsTest.findText(details.getParentFragment().getView(), app.activity().getString(R.string.ic_more_vert));
        assertTrue("the ⋮ button shows", button != null && button.getGlobalVisibleRect(new android.graphics.Rect()));
        button.performClick();
        SignedInApp.idle(300);
        // The ⋮ menu shows as an alert whose list view holds the action titles.
        return SignedInApp.alert().getListView();
    }

    /** Taps the ticket's ⋮ button and the action of that title in its menu. */
    public static void action(SignedInApp app, TicketDetailsFragment details, int titleRes) {
        // Opens the menu and picks the action in one call. Tests that screenshot the menu first
        // call actions and then the ListView overload.
        action(app, actions(app, details), titleRes);
    }

    static void action(SignedInApp app, ListView items, int titleRes) {
        // Resolves the title from resources so the match follows the app's current string, not a
        // hard-coded label.
        String title = app.activity().getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            // Matches each list item's toString against the exact title and clicks the first
            // match.
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                SignedInApp.idle(500);
                return;
            }
        }
        // Fails when the action is missing, for example an action that a ticket in that state does
        // not offer.
        throw new AssertionError(title + " is not among the ticket's actions");
    }

    @Test
    public void xReportShowsTheOpenDrawersCashSales() {
        // The cash sale opens the drawer with $100 and adds one cash sale for the report to total.
        DBOrder sale = cashSale("Granola bar");

        option(BaseRegisterFragment.SubpageType.XReport);
        // Waits for the report page, its view and a starting cash value, because the report fills
        // its values after the page shows.
        SignedInApp.idleUntil(() -> mApp.find(DrawerCloseSummaryFragment.class) != null && mApp.find(DrawerCloseSummaryFragment.class).getView() != null
                && value(mApp.find(DrawerCloseSummaryFragment.class).getView(), R.id.starting_cash_item) != null);
        View report = mApp.find(DrawerCloseSummaryFragment.class).getView();
        // Waits again until the cash sales total equals the sale's total in currency format, so
        // the report has counted the sale before the other values are checked.
        SignedInApp.idleUntil(() -> Money.formatCurrency(sale.getTotal()).equals(value(report, R.id.total_cash_sales_item)));

        assertEquals("$100.00", value(report, R.id.starting_cash_item));
        assertTrue(String.valueOf(value(report, R.id.opened_date_item)).endsWith("by Maria Manager"));
        // The voids row shows its count in its title, which is zero here because nothing was
        // voided.
        assertEquals("Voids (0)", ((TextViewFormItem) report.findViewById(R.id.voids_item)).getTitle());
        // An X report leaves the drawer open: it still has no close time.
        assertNull(DBCashRegister.getActiveCashRegister().closeDateTime);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closingTheDrawerPrintsTheZReportAndClosesItOnTheServer() throws Exception {
        // The printer is set up before the sale, so the Z report is printed to this test's folder.
        connectPrinter();
        cashSale("Granola bar");
        DBCashRegister drawer = DBCashRegister.getActiveCashRegister();

        option(BaseRegisterFragment.SubpageType.DrawerClose);
        // Waits for the close form and its "print and close" button, which is only built after the
        // form has loaded.
        SignedInApp.idleUntil(() -> mApp.find(DrawerCloseFormFragment.class) != null && mApp.find(DrawerCloseFormFragment.class).getView() != null
                && mApp.find(DrawerCloseFormFragment.class).getView().findViewById(R.id.printZReportAndCloseButton) != null);
        // A fixed pause lets the totals finish calculating before the screenshot and the check on
        // the loading line.
        SignedInApp.idle(1000);
        mApp.screenshot("drawer-close");
        // the totals are ready: the loading line is gone
        assertTrue(RestaurantJobsTest.findText(mApp.find(com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.DrawerCloseFragment.class).getView(), mApp.activity().getString(R.string.cash_register_calculating_totals)) == null);
        // $50 counted: the drawer is short, which the cashier confirms.
        typeOnTheNumpad(mApp, mApp.find(DrawerCloseFormFragment.class).getView().findViewById(R.id.drawerCountTotal), 5000);
        // Sends the count. Because the drawer is short, a confirmation alert comes up first.
        mApp.find(DrawerCloseFormFragment.class).getView().findViewById(R.id.printZReportAndCloseButton).performClick();
        SignedInApp.idle(500);
        // The neutral button confirms the short count. Nothing is printed or closed until it is
        // tapped.
        SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The test waits for the printed image first and then for the drawer to stop being the
        // active one, so it knows the close finished on the device.
        SignedInApp.idleUntil(() -> printed(".png").length > 0);
        SignedInApp.idleUntil(() -> DBCashRegister.getActiveCashRegister() == null);
        // The report's rows, not the empty form above them (a blank line of 512 x 1)
        assertTrue(javax.imageio.ImageIO.read(printed(".png")[0]).getHeight() > 600);

        // Looks the closed drawer up by the mobileId saved before closing, since there is no
        // active drawer any more.
        DBCashRegister closed = new Select().from(DBCashRegister.class).where("mobileId = ?", drawer.mobileId).executeSingle();
        assertNotNull(closed.closeDateTime);
        // The counted $50 is stored as typed: 5000 cents on the numpad becomes 50.0.
        assertEquals(50.0, closed.drawerCount, 0.001);
        // Polls the server until the cash register resource holds a close time, which means the
        // closed drawer was uploaded.
        SignedInApp.idleUntil(() -> serverHas("pos/cashregisters", "closeDateTime"));
    }

    @Test
    public void shiftReportAfterThePinShowsTheManagersSales() {
        // A sale of the product that the later assertion reads as $12.50 of product sales.
        DBOrder sale = cashSale("Conditioner");

        option(BaseRegisterFragment.SubpageType.ShiftReport);
        // The shift report asks for a PIN first, and "1111" passes it.
        mApp.typePin("1111");
        // The report's period: today, as the date filter offers it.
        SignedInApp.idleUntil(() -> mApp.find(DateFilterFragment.class) != null && mApp.find(DateFilterFragment.class).getView() != null);
        // The filter's right button accepts the period it offers.
        mApp.find(DateFilterFragment.class).getNavigationItem().getRightButton().performClick();
        waitFor("the shift report", () -> mApp.find(ShiftReportFragment.class) != null && mApp.find(ShiftReportFragment.class).getView() != null);
        View report = mApp.find(ShiftReportFragment.class).getView();
        // A long fixed pause lets the report load its totals before the values are read.
        SignedInApp.idle(3000);

        // One transaction: the cash sale made above.
        assertEquals("1", String.valueOf(value(report, R.id.transaction_number_item)));
        assertEquals("$12.50", String.valueOf(value(report, R.id.products_sales_item)));
        // the totals are titled, and the loading line is gone once they came
        assertTrue(SignedInApp.texts(report).contains("Product sales"));
        // The waiting text sits in the popup around the report and is hidden once the totals have
        // arrived.
        assertEquals(View.GONE, mApp.find(ShiftReportPopup.class).getView().findViewById(R.id.please_wait_text_view).getVisibility());
    }

    @Test
    public void ticketsListShowsTheSaleAndItsDetails() {
        // One product is tapped here and cashSale adds a second, so the sale holds two products
        // and both tax rows are expected.
        tapProduct(mApp, "Granola bar");
        DBOrder sale = cashSale("Conditioner");

        TicketDetailsFragment details = openTicket(mApp, sale);
        // each of the sale's taxes has its row
        waitFor("both taxes", () -> SignedInApp.texts(details.getView()).contains("State tax @ 8.875%") && SignedInApp.texts(details.getView()).contains("Food tax @ 4.5%"));

        // The details page shows the order that was tapped, matched by mobileId.
        assertEquals(sale.mobileId, details.getOrder().mobileId);
        assertEquals(View.VISIBLE, details.getView().getVisibility());
        // The page title is the order number, which starts with "#".
        assertTrue(details.getNavigationItem().getTitle().toString().startsWith("#"));
        // the title's reload button (Iconify's IconButton) downloads the order's details again
        details.getNavigationItem().getTitleView().performClick();
        // Tapping the title starts a reload at once, seen through the reloading flag for the
        // order's id. The test then waits for the reload to finish so it does not overlap with the
        // email steps.
        assertTrue(OrderReloadingHelper.isReloading(sale.id));
        SignedInApp.idleUntil(() -> !OrderReloadingHelper.isReloading(sale.id));

        // Email: an address that is not one is refused and nothing is queued; a good one is queued
        emailReceipt(details, "kim.ng@");
        // An address with nothing after the "@" is refused with the format error toast.
        assertEquals(mApp.activity().getString(R.string.email_format_incorrect), ShadowToast.getTextOfLatestToast());
        // No email receipt row is saved for the refused address.
        assertEquals(0, new Select().from(DBOrderEmailReceipt.class).count());
        // A full address is accepted, shown by the queued toast, and saved as the only email
        // receipt row.
        emailReceipt(details, "kim.ng@example.com");
        assertEquals(mApp.activity().getString(R.string.register_receipt_queued), ShadowToast.getTextOfLatestToast());
        assertEquals("kim.ng@example.com", new Select().from(DBOrderEmailReceipt.class).<DBOrderEmailReceipt>executeSingle().toEmail);
    }

    /**
     * Sort by opens the four sort tabs in place of the search row; a tab picked closes them, orders the completed
     * sales that way and is still chosen when the Orders list opens again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOrdersListIsSortedByThePickedTabAndKeepsIt() throws Exception {
        // The older of two cash sales. The pause of over a second that follows keeps the two sales
        // apart in time, so sorting by time can tell them apart.
        DBOrder older = cashSale("Granola bar");
        SignedInApp.idle(1100);
        DBOrder newer = cashSale("Conditioner");
        mApp.open(Module.Type.ORDERS);
        View page = mApp.find(TicketsFragment.class).getView();
        GridView grid = page.findViewById(R.id.listView);
        // The default order puts the newest first. Both rows must be present, since rowOf returns
        // -1 for a missing one.
        waitFor("both sales, newest first", () -> rowOf(grid, newer) >= 0 && rowOf(grid, newer) < rowOf(grid, older));

        // Taps the sort button where it shows on screen. This swaps the search row for the sort
        // tabs.
        SignedInApp.tapWhereItShows(page.findViewById(R.id.sort_options_button));
        SegmentedControlFormItem sort = page.findViewById(R.id.sort_options_item);
        assertEquals(View.GONE, page.findViewById(R.id.search_layout).getVisibility());
        SignedInApp.idle(300);
        // An alert that comes up after a full sync would cover the tabs, so it is dismissed when
        // present.
        if (SignedInApp.alert() != null) SignedInApp.alert().dismiss(); // the database service notice after a full sync
        mApp.screenshot("orders-sort-tabs");
        com.google.android.material.tabs.TabLayout tabs = sort.getTabLayout();
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Each tab's icon must show in full and draw as glyphs. The width test allows less than
        // five text sizes, for four glyphs and their spaces, which glyph names spelled out as text
        // would exceed.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            android.widget.TextView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.icon);
            SignedInApp.assertShownWhole(icon);
            // four glyphs and the spaces between them, not the glyphs' names
            assertTrue(icon.getText() + " draws its glyphs", icon.getLayout().getLineWidth(0) < 5 * icon.getTextSize());
            shown.add(icon.getText().toString());
        }
        // A set of the icons' texts with four entries means the four tabs show four different
        // icons.
        assertEquals(4, shown.size());

        // on hold oldest first, completed oldest first
        SignedInApp.tapWhereItShows(tabs.getTabAt(2).view);
        // Picking the tab hides the tabs again and reverses the order, so the older sale now comes
        // first.
        waitFor("the older sale first", () -> sort.isHidden() && rowOf(grid, older) >= 0 && rowOf(grid, older) < rowOf(grid, newer));
        // The search row comes back once the tabs hide.
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_layout).getVisibility());

        // Leaving for the register and coming back rebuilds the Orders list, which shows whether
        // the choice was kept.
        mApp.open(Module.Type.REGISTER);
        mApp.open(Module.Type.ORDERS);
        View again = mApp.find(TicketsFragment.class).getView();
        GridView rows = again.findViewById(R.id.listView);
        // The reopened list's tabs still have position 2 selected.
        assertEquals(2, ((SegmentedControlFormItem) again.findViewById(R.id.sort_options_item)).getTabLayout().getSelectedTabPosition());
        // The rebuilt list keeps the older-first order.
        waitFor("the older sale still first", () -> rowOf(rows, older) >= 0 && rowOf(rows, older) < rowOf(rows, newer));
    }

    /** The ticket's Email action: types the address into its prompt and taps Done. */
    private void emailReceipt(TicketDetailsFragment details, String address) {
        // Picks the Email action from the ticket's ⋮ menu, which opens a prompt for the address.
        action(mApp, details, R.string.order_email);
        android.app.AlertDialog prompt = SignedInApp.alert();
        // The prompt's custom area holds a form whose first child is the address field.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(address);
        // The positive button sends the address. The validation toast or the queued receipt
        // appears during the short idle that follows.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.idle(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refundOfACompletedSaleGivesTheCashBack() throws Exception {
        // the back office has refunds take a return disposition and reason; the sync brings it
        mApp.serverCall("v2/locations", "{\"updated\":[{\"id\":1,\"refundOptionsType\":1}]}");
        // The second call adds a return disposition, and the sync that follows brings both changes
        // to the device.
        mApp.serverCall("location/returnDispositions", "{\"inserted\":[{\"name\":\"Back to stock\",\"returnItemToStock\":true,\"displayOrder\":1,\"companyId\":1}]}");
        mApp.syncNow();
        DBOrder sale = cashSale("Conditioner");
        TicketDetailsFragment details = openTicket(mApp, sale);
        // the sale's number titles its details, beside the ⋮ button that opens its actions
        assertNotNull(RestaurantJobsTest.findText(details.getParentFragment().getView(), "#" + sale.id));
        // Waits until the details show a total, so the screenshot and the actions are taken once
        // the page has loaded.
        waitFor("the sale's total", () -> SignedInApp.texts(details.getView()).contains("Total"));
        mApp.screenshot("orders-sale");
        // The menu is kept so the screenshot shows it open before the refund action is picked from
        // it.
        ListView actions = actions(mApp, details);
        mApp.screenshot("orders-sale-actions");

        action(mApp, actions, R.string.order_refund_return);
        // The refund dialog opens after the action, and its view is awaited before it is read.
        SignedInApp.idleUntil(() -> mApp.find(RefundDialog.class) != null && mApp.find(RefundDialog.class).getView() != null);
        View dialog = mApp.find(RefundDialog.class).getView();
        SignedInApp.idle(500);
        mApp.screenshot("refund");
        // the sale's item is a row with a height, and the box that checks them all is a box, not its glyph's name
        ListView items = dialog.findViewById(R.id.refundListView);
        // One sold item gives one row, and a height above zero means the row was laid out.
        assertTrue(items.getChildCount() == 1 && items.getChildAt(0).getHeight() > 0);
        android.widget.TextView box = dialog.findViewById(R.id.select_all_check_box);
        // The select-all box is one glyph, narrower than two text sizes.
        assertTrue(box.getLayout().getLineWidth(0) < 2 * box.getTextSize());
        // the item's name typed into the search field, the search icon beside it tapped where it shows: its one match is checked
        ((com.velmeren.UI.Shared.Controls.ScannerSearchBar) dialog.findViewById(R.id.scannerSearchBar)).setText("Conditioner");
        // Tapping the icon runs the search for the typed name, and the wait that follows expects
        // its one match to end up checked.
        SignedInApp.tapWhereItShows(dialog.findViewById(R.id.search_icon));
        SignedInApp.idleUntil(() -> items.getChildCount() == 1 && ((com.velmeren.UI.Shared.Controls.MaterialCheckBox) items.getChildAt(0).findViewById(R.id.check_box)).isChecked());
        mApp.screenshot("refund-search");
        // With the only item checked, the select-all box is checked too.
        assertTrue(SignedInApp.texts(items).contains("Conditioner") && ((com.velmeren.UI.Shared.Controls.MaterialCheckBox) box).isChecked());
        RestaurantJobsTest.tap(dialog, "Refund all");
        // "Refund all" moves the refund to the register. The test waits until the register is
        // resumed with a refund order.
        waitFor("the refund at the register", () -> mRegister.isResumed() && mRegister.getOrder().isRefund());
        DBOrder refund = mRegister.getOrder();
        // the refund's item page titles the return details it asks for
        View item = RegisterOrderEditingTest.editRow(mApp, 0).getView();
        // editRow opens the refund line's item page, which must show the return reason field in
        // full.
        OptionFormItem reason = item.findViewById(R.id.return_reason_item);
        SignedInApp.assertShownWhole(reason);
        mApp.screenshot("refund-item-page");
        assertTrue(SignedInApp.texts(item).contains("\nReturn disposition\n") && SignedInApp.texts(reason).startsWith("Return reason\n"));
        // Both return details are picked from their lists: the disposition that the sync brought
        // and a reason.
        com.velmeren.UI.Modules.Booking.BookingViewsJobsTest.pick(item.findViewById(R.id.return_disposition_item), "Back to stock");
        com.velmeren.UI.Modules.Booking.BookingViewsJobsTest.pick(reason, "Damaged");
        // Closes the item page so the register can charge the refund.
        RegisterOrderEditingTest.done(mApp, com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesFragment.class);
        charge(mApp, 0);
        pay(mApp, "", "Cash");
        complete(mApp);
        DBOrder saved = done(mApp, refund);

        // The refund mirrors the sale: its total is the sale's total with the sign flipped, it
        // points back to the sale through previousOrderMobileId, and its cash payment is that
        // negative amount.
        assertEquals(-sale.getTotal(), saved.getTotal(), 0.001);
        assertEquals(sale.mobileId, saved.previousOrderMobileId);
        assertEquals(-sale.getTotal(), saved.getPayments().get(0).paymentAmount, 0.001);

        // back on the list, its filter boxes read the search type and the status, not "Select"
        mApp.open(Module.Type.ORDERS);
        // Reopening the Orders module rebuilds the list, whose filters are then read from their
        // spinners.
        SignedInApp.idleUntil(() -> mApp.find(TicketsFragment.class) != null && mApp.find(TicketsFragment.class).getView() != null);
        View list = mApp.find(TicketsFragment.class).getView();
        SignedInApp.idle(500);
        mApp.screenshot("orders-after-refund");
        // The search type filter reads "Order ID" and the status filter reads "All orders".
        assertEquals("Order ID", SignedInApp.texts(((OptionFormItem) list.findViewById(R.id.search_type_option_item)).getSpinner()).trim());
        assertEquals("All orders", SignedInApp.texts(((OptionFormItem) list.findViewById(R.id.order_status_option_item)).getSpinner()).trim());
        // by cashier, the box of names below is titled
        com.velmeren.UI.Modules.Delivery.DeliveryJobsTest.pick(list.findViewById(R.id.search_type_option_item), "Cashier");
        // Searching by cashier shows a box of employees with a "Cashier" title.
        assertNotNull("the cashier box is titled", RestaurantJobsTest.findText(list.findViewById(R.id.employee_option_item), "Cashier"));
    }

    /** The refund's item scanned twice is checked once: one tap unchecks it, and nothing is left to refund. */
    @Test
    public void anItemScannedTwiceOnTheRefundIsUncheckedByOneTap() throws Exception {
        DBOrder sale = cashSale("Granola bar");
        // Opens the sale's ticket and picks the refund action straight away.
        action(mApp, openTicket(mApp, sale), R.string.order_refund_return);
        SignedInApp.idleUntil(() -> mApp.find(RefundDialog.class) != null && mApp.find(RefundDialog.class).getView() != null);
        View dialog = mApp.find(RefundDialog.class).getView();
        ListView items = dialog.findViewById(R.id.refundListView);
        // One sold item, so the refund list has one row.
        SignedInApp.idleUntil(() -> items.getChildCount() == 1);
        com.velmeren.UI.Shared.Controls.ScannerSearchBar scanner = dialog.findViewById(R.id.scannerSearchBar);
        // The same scanned string is delivered twice with a pause between. The item is still
        // counted as checked only once.
        scanner.onScannedStringReceived("SN-001");
        SignedInApp.idle(300);
        scanner.onScannedStringReceived("SN-001");
        SignedInApp.idle(300);
        com.velmeren.UI.Modules.Orders.Subpages.RefundFragment refund = mApp.find(com.velmeren.UI.Modules.Orders.Subpages.RefundFragment.class);
        assertEquals(1, refund.getCheckedOrderItems().size());

        // One click on the row toggles it, and with a single check that leaves nothing checked.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        SignedInApp.idle(300);
        assertTrue(refund.getCheckedOrderItems().isEmpty());
    }

    /** Cash asks for a tip (the back office's payment settings): the refund of a sale paid with a 15% tip lists the tip's row, which a tap checks. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refundOfATippedSaleListsTheTipToCheck() throws Exception {
        // Turns on the tip prompt in the payment settings; the sync that follows brings the change
        // to the device.
        mApp.serverCall("locations/payments/settings", "{\"updated\":[{\"id\":181,\"promptTip\":true}]}");
        mApp.syncNow();
        tapProduct(mApp, "Granola bar");
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        charge(mApp, 5);
        pay(mApp, "", "Cash");
        // After the cash payment is chosen, the tips popup comes up. Its 15% choice is tapped, and
        // the test waits for the popup to close before continuing.
        SignedInApp.idleUntil(() -> mApp.find(com.velmeren.UI.Shared.Tips.TipsPopupFragment.class) != null);
        RestaurantJobsTest.tap(mApp.find(com.velmeren.UI.Shared.Tips.TipsPopupFragment.class).getView(), "15%");
        SignedInApp.idleUntil(() -> mApp.find(com.velmeren.UI.Shared.Tips.TipsPopupFragment.class) == null);
        // The payment method page's action button finishes the payment. The wait that follows ends
        // when nothing is left to pay.
        RegisterCheckoutTest.methodPage(mApp).findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBOrder sale = done(mApp, order);

        action(mApp, openTicket(mApp, sale), R.string.order_refund_return);
        SignedInApp.idleUntil(() -> mApp.find(RefundDialog.class) != null && mApp.find(RefundDialog.class).getView() != null);
        ListView items = mApp.find(RefundDialog.class).getView().findViewById(R.id.refundListView);
        // Three rows: the two products and a third row for the tip.
        SignedInApp.idleUntil(() -> items.getChildCount() == 3);
        View tip = items.getChildAt(2);
        SignedInApp.assertShownWhole(tip);
        mApp.screenshot("refund-tip");
        // The tip row's title and value texts together read as the staff member and the amount,
        // each followed by a line break.
        assertEquals("Tip paid to Maria Manager\n$2.21\n", SignedInApp.texts(tip.findViewById(R.id.titleTextView)) + SignedInApp.texts(tip.findViewById(R.id.valueTextView)));
        // its box is a box, not its glyph's name
        android.widget.TextView box = tip.findViewById(R.id.check_box);
        // The tip's check box is one glyph, narrower than two text sizes.
        assertTrue(box.getLayout().getLineWidth(0) < 2 * box.getTextSize());
        // Tapping the row's title checks its box, and the checked tip then shows up in the
        // refund's tips with the same amount.
        SignedInApp.tapWhereItShows(tip.findViewById(R.id.titleTextView));
        SignedInApp.idleUntil(() -> ((com.velmeren.UI.Shared.Controls.MaterialCheckBox) items.getChildAt(2).findViewById(R.id.check_box)).isChecked());
        assertEquals(2.21, mApp.find(com.velmeren.UI.Modules.Orders.Subpages.RefundFragment.class).getTipsForRefund().get(0).amount, 0.001);
        mApp.screenshot("refund-tip-checked");
    }

    @Test
    public void deletingAHeldOrderFromTheTickets() {
        tapProduct(mApp, "Sparkling water");
        // The order is kept before it is put on hold, so it can be found among the tickets
        // afterwards.
        DBOrder held = mRegister.getOrder();
        mApp.activity().findViewById(R.id.putOrderOnHoldButton).performClick();
        // Holding the order gives the register a new order object, which the identity check
        // detects.
        SignedInApp.idleUntil(() -> mRegister.getOrder() != held);
        TicketDetailsFragment details = openTicket(mApp, held);

        action(mApp, details, R.string.order_delete);
        // The neutral button confirms the delete.
        SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SignedInApp.idle(500);

        DBOrder deleted = new Select().from(DBOrder.class).where("mobileId = ?", held.mobileId).executeSingle();
        // Either outcome counts as deleted: the row is removed, or it stays with its deleted flag
        // set.
        assertTrue(deleted == null || deleted.isDeleted);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiptsArePreviewedPrintedAndSentByEmailAndSms() throws Exception {
        connectPrinter();
        tapProduct(mApp, "Granola bar");
        DBOrder order = mRegister.getOrder();
        // The preview is opened and closed before the order is paid.
        option(BaseRegisterFragment.SubpageType.PreviewReceipt);
        SignedInApp.idleUntil(() -> mApp.find(OrderDetailsDialog.class) != null);
        // The preview dialog is dismissed so it does not cover the checkout that follows.
        mApp.find(OrderDetailsDialog.class).dismiss();

        charge(mApp, 5);
        pay(mApp, "", "Cash");
        complete(mApp);
        View page = mApp.find(OrderFinalizeFragment.class).getView();
        // The customer receipt prints to the temporary folder, and a ".png" there shows that the
        // job ran.
        page.findViewById(R.id.customer_receipt_button).performClick();
        SignedInApp.idleUntil(() -> printed(".png").length > 0);
        ((EditText) page.findViewById(R.id.emailEditText)).setText("walkin@example.com");
        // Sends the receipt to the typed address. It is queued here and uploaded by the later
        // sync.
        page.findViewById(R.id.emailButton).performClick();
        ((EditText) page.findViewById(R.id.phoneEditText)).setText("2127365000");
        // Sends the receipt as an SMS to the typed number.
        page.findViewById(R.id.phoneButton).performClick();
        done(mApp, order);
        // The cashier taps sync once the indicator is back to rest; the sync takes the receipts to the server.
        com.velmeren.UI.Shared.Controls.SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        // Waits for the sync manager to be idle and the indicator to be back at rest before asking
        // for a sync.
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle() && indicator.getState() == com.velmeren.UI.Shared.Controls.SyncIndicator.State.DEFAULT);
        // This sync uploads the queued email and SMS receipts.
        mApp.syncNow();
        // The typed digits 2127365000 reach the server formatted as (212) 736-5000, the text
        // searched for here.
        waitFor("the SMS receipt on the server", () -> serverHas("order/sms", "(212) 736-5000"));
        // The email was uploaded by the same sync, so it can be checked without waiting again.
        assertTrue(serverHas("order/emails", "walkin@example.com"));
    }

    @Test
    public void terminalBatchCloseShowsTheTerminalsAnswer() {
        // The store's card settings as the server sends them for a PAX terminal, and its address on the pin pads page.
        DBCompany store = DBCompany.currentCompany();
        // Sets the card provider and an encrypted merchant id on the current company and saves
        // them. Together with the address stored just after, this gives the batch close a terminal
        // to talk to.
        store.creditCardProvider = DBCompany.MerchantType.PAX.getProviderId();
        store.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        store.save();
        // The terminal's address is the loopback address, and the @After method removes the key
        // again.
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");

        // The batch close option asks for confirmation first, and the positive button starts it.
        option(BaseRegisterFragment.SubpageType.PinPadCloseBatch);
        android.app.AlertDialog confirm = SignedInApp.alert();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected answer is the batch closed text, looked for anywhere in the screen summary:
        // in the toast, a page or a dialog.
        String closed = mApp.activity().getString(R.string.pinpad_batch_closed);
        waitFor(closed, () -> screen().contains(closed));
    }

    @Test
    public void inventoryModuleShowsAProductAndAddsOne() {
        // Opening the Inventory module returns its page, whose child items page holds the product
        // grid.
        com.velmeren.UI.Modules.Inventory.InventoryFragment page = (com.velmeren.UI.Modules.Inventory.InventoryFragment) mApp.open(Module.Type.INVENTORY);
        GridView grid = SignedInApp.find(page.getChildFragmentManager(), InventoryItemsFragment.class).getView().findViewById(R.id.grid_view);
        // Waits for the grid to fill, then opens the first product through the grid's item
        // listener.
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
        SignedInApp.idle(300);
        // The first product shows its SKU and a stock of 40.00.
        assertEquals("SH-001", ((android.widget.TextView) page.getView().findViewById(R.id.sku_text_view)).getText().toString());
        assertEquals("40.00", ((android.widget.TextView) page.getView().findViewById(R.id.stock_text_view)).getText().toString());

        // The add button opens the product popup. Once it shows, its name, SKU and price are
        // filled in and saved.
        page.getView().findViewById(R.id.add_product_button).performClick();
        waitFor("the product popup", () -> mApp.find(com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment.class) != null);
        View popup = mApp.find(com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment.class).getView();
        ((EditText) popup.findViewById(R.id.name_edit_text)).setText("Hair oil");
        ((EditText) popup.findViewById(R.id.sku_edit_text)).setText("HO-001");
        ((EditText) popup.findViewById(R.id.price_edit_text)).setText("9.95");
        popup.findViewById(R.id.save_button).performClick();
        SignedInApp.idle(300);

        // The saved product is found by its SKU and keeps the name and price that were typed.
        DBProductService added = DBProductService.findBySku("HO-001", null);
        assertEquals("Hair oil", added.name);
        assertEquals(9.95, added.price, 0.001);
    }

    /** The cart's options, Product edit: the popup saves the product of that sku. */
    private void productEdit(String name, String sku, String price) {
        // Opens the product popup from the cart's options.
        option(BaseRegisterFragment.SubpageType.ProductEdit);
        waitFor("the product popup", () -> mApp.find(com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment.class) != null);
        View popup = mApp.find(com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment.class).getView();
        ((EditText) popup.findViewById(R.id.name_edit_text)).setText(name);
        ((EditText) popup.findViewById(R.id.sku_edit_text)).setText(sku);
        ((EditText) popup.findViewById(R.id.price_edit_text)).setText(price);
        // Saves the product, then waits a short time for the popup to close and the save to
        // finish.
        popup.findViewById(R.id.save_button).performClick();
        SignedInApp.idle(300);
    }

    @Test
    public void productEditChangesAPriceThatTheSyncUploads() throws Exception {
        // Changes the price of the product with this SKU to 13.25.
        productEdit("Conditioner", "CO-001", "13.25");
        // The popup has closed after saving.
        assertNull(mApp.find(com.velmeren.UI.Modules.Inventory.Detail.ProductAddPopupFragment.class));

        mApp.syncNow();
        // (?s) lets .* match across line breaks in the JSON, and " ?" accepts the price with or
        // without a space after the colon.
        assertTrue(serverData("v1/catalog/products").matches("(?s).*\"price\": ?13.25.*"));
        tapProduct(mApp, "Conditioner");
        // A cart with one unit of the product shows the new price as its subtotal before tax.
        assertEquals(13.25, mRegister.getOrder().getSubTotalExclTax(), 0.001);
    }

    @Test
    public void specialOrderIsCheckedOutAtTheRegister() {
        // The sync brings the special orders that the list shows.
        mApp.syncNow();
        mApp.open(Module.Type.SPECIAL_ORDER);
        ListView list = mApp.activity().findViewById(R.id.list_view);
        // Waits until the list holds exactly one special order.
        SignedInApp.idleUntil(() -> list.getCount() == 1);
        assertEquals("Argan shampoo, case of 3 (Alice Archer)", list.getItemAtPosition(0).toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping the special order moves to the register. The wait ends when the register is
        // resumed with items in its order.
        SignedInApp.idleUntil(() -> mRegister.isResumed() && !mRegister.getOrder().getItems().isEmpty());

        DBOrder order = mRegister.getOrder();
        // The order line takes the special order's quantity of 3 at 13.5.
        assertEquals(3, order.getItems().get(0).quantity, 0.001);
        assertEquals(13.5, order.getItems().get(0).price, 0.001);
        // The special order with id 701 is linked to the new register order through orderMId.
        assertEquals(order.mobileId, new Select().from(DBSpecialOrder.class).where("id = 701").<DBSpecialOrder>executeSingle().orderMId);
    }

    // Rules the jobs rest on

    @Test
    public void aClosedDrawerOffersOnlyItsOpeningAndAnEmptyCashEntryIsNotSaved() {
        // Before any sale the drawer is closed, so the options list offers opening it and neither
        // entries nor the X report.
        List<BaseRegisterFragment.SubpageType> closed = mRegister.createOrderOptions();
        assertTrue(closed.contains(BaseRegisterFragment.SubpageType.DrawerOpen));
        assertFalse(closed.contains(BaseRegisterFragment.SubpageType.DrawerEntry) || closed.contains(BaseRegisterFragment.SubpageType.XReport));

        // The sale opens the drawer, after which entries, closing and the X report are offered and
        // opening is not.
        cashSale("Granola bar");
        List<BaseRegisterFragment.SubpageType> open = mRegister.createOrderOptions();
        assertTrue(open.containsAll(java.util.Arrays.asList(BaseRegisterFragment.SubpageType.DrawerEntry, BaseRegisterFragment.SubpageType.DrawerClose, BaseRegisterFragment.SubpageType.XReport)));
        assertFalse(open.contains(BaseRegisterFragment.SubpageType.DrawerOpen));

        // A cash in of zero taps only the 0 key on the numpad.
        drawerEntry(false, 0, "Nothing");
        // No entry is saved for the zero amount.
        assertEquals(0, new Select().from(DBDrawerEntry.class).count());
        // The entry page stays open after the refused entry.
        assertNotNull(mApp.find(DrawerEntryContainerFragment.class));
    }

    @Test
    public void aPaidOrderIsNotDeletedAndACashSaleHasNoTipToAdjust() {
        DBOrder sale = cashSale("Granola bar");
        androidx.fragment.app.FragmentManager manager = mApp.activity().getSupportFragmentManager();

        // The delete is called directly on the paid sale. It is refused with the error for orders
        // that have payments, and the order keeps its deleted flag false.
        TicketActionHelper.onDeleteOrder(sale, manager, null);
        SignedInApp.idle(300);
        assertTrue(screen(), screen().contains(mApp.activity().getString(R.string.register_delete_order_with_payments_error)));
        assertFalse(new Select().from(DBOrder.class).where("mobileId = ?", sale.mobileId).<DBOrder>executeSingle().isDeleted);

        // A sale paid only in cash has no payment whose tip can be adjusted, so the dialog shows
        // that message instead.
        TicketActionHelper.showTipAdjustDialog(sale, manager);
        SignedInApp.idle(300);
        assertTrue(screen(), screen().contains(mApp.activity().getString(R.string.register_no_tip_adjustable_payments)));
    }

    @Test
    public void aCashierNeedsAManagersPinToCloseTheDrawer() {
        cashSale("Granola bar"); // a cashier may open the drawer

        // The cashier picks the drawer close option and is asked for a PIN.
        option(BaseRegisterFragment.SubpageType.DrawerClose);
        // The PIN "2222" does not open the close page.
        mApp.typePin("2222");
        assertNull(mApp.find(DrawerCloseFormFragment.class));
        // The PIN "1111" opens the close page, which the test waits for.
        mApp.typePin("1111");
        waitFor("the drawer close page", () -> mApp.find(DrawerCloseFormFragment.class) != null);
    }
}
