package com.velmeren.UI.Modules.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.FastCashView;
import com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.WebFormPaymentFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Checkout jobs of the register, signed in to the store as the manager: products picked on the
 * grid, the drawer opened with its counts at the first charge, and payments entered on
 * the payments page, as a cashier does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RegisterCheckoutTest {
    private SignedInApp mApp;
    private RegisterFragment mRegister;

    @Before
    public void openRegister() throws Exception {
        mApp = SignedInApp.signIn();
        mRegister = (RegisterFragment) mApp.open(Module.Type.REGISTER);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    public static void tapProduct(SignedInApp app, String name) {
        GridView grid = app.find(InventoryItemsFragment.class).getView().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) cell.findViewById(R.id.title_text_view)).getText().toString())) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                SignedInApp.idle(300);
                return;
            }
        }
        throw new AssertionError(name + " is not on the grid");
    }

    /** Charge; at the first charge of the day the drawer opens with these $20 notes counted. */
    public static void charge(SignedInApp app, int twenties) {
        app.activity().findViewById(R.id.chargeButton).performClick();
        SignedInApp.idle(500);
        DrawerDialog drawer = app.find(DrawerDialog.class);
        if (drawer != null) {
            RecyclerView rows = drawer.getView().findViewById(R.id.denomination_recycler_view);
            SignedInApp.idleUntil(() -> rows.getAdapter().getItemCount() > 0);
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                SignedInApp.idle(50);
                View row = rows.findViewHolderForAdapterPosition(i).itemView;
                if ("$20".equals(((TextView) row.findViewById(R.id.denomination_name)).getText().toString())) {
                    for (int k = 0; k < twenties; k++) row.findViewById(R.id.denomination_plus_button).performClick();
                }
            }
            drawer.getView().findViewById(R.id.openDrawerButton).performClick();
            SignedInApp.idleUntil(() -> app.find(OrderPaymentsFragment.class) != null);
        }
        SignedInApp.idle(500);
    }

    static OrderPaymentsFragment payments(SignedInApp app) {
        return app.find(OrderPaymentsFragment.class);
    }

    /** Types the amount (in cents, as on the register's numpad) and taps the payment method. */
    public static void pay(SignedInApp app, String cents, String method) {
        View page = payments(app).getView();
        for (char digit : cents.toCharArray()) {
            page.findViewById(new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                    R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[digit - '0']).performClick();
        }
        GridView methods = page.findViewById(R.id.paymentMethodsGridView);
        for (int i = 0; i < methods.getCount(); i++) {
            if (methods.getItemAtPosition(i).toString().startsWith(method + "@")) {
                methods.performItemClick(methods.getAdapter().getView(i, null, methods), i, i);
                SignedInApp.idle(1100); // taps within a second of the last one are dropped
                return;
            }
        }
        throw new AssertionError(method + " is not offered");
    }

    /** Completes the payments and returns the change shown on the finalize page. */
    public static String complete(SignedInApp app) {
        // Payments taken on the server (gift card, house account) go on to the finalize page by themselves.
        if (app.find(OrderFinalizeFragment.class) == null) {
            payments(app).getView().findViewById(R.id.paymentCompleteButton).performClick();
        }
        SignedInApp.idleUntil(() -> app.find(OrderFinalizeFragment.class) != null);
        SignedInApp.idle(300);
        return ((TextView) app.find(OrderFinalizeFragment.class).getView().findViewById(R.id.changeTextView)).getText().toString();
    }

    public static DBOrder done(SignedInApp app, DBOrder order) {
        RegisterFragment register = (RegisterFragment) Module.getModuleByType(Module.Type.REGISTER).getModulePageFragment();
        app.find(OrderFinalizeFragment.class).getView().findViewById(R.id.orderCompleteButton).performClick();
        SignedInApp.idleUntil(() -> register.getOrder() != order);
        SignedInApp.idle(1000);
        return new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
    }

    /** Opens the customer page from the cart and taps the customer's row. */
    public static void pickCustomer(SignedInApp app, String fullName) {
        app.activity().findViewById(R.id.customerButton).performClick();
        SignedInApp.idleUntil(() -> app.find(CustomerListFragment.class) != null);
        ListView rows = app.find(CustomerListFragment.class).getView().findViewById(R.id.listView);
        SignedInApp.idleUntil(() -> rows.getCount() > 1);
        for (int i = 0; i < rows.getCount(); i++) {
            Cursor row = (Cursor) rows.getItemAtPosition(i);
            if (fullName.equals(row.getString(row.getColumnIndex("fullName")))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
                SignedInApp.idle(1100);
                return;
            }
        }
        throw new AssertionError(fullName + " is not listed");
    }

    /** The payment method's page, every control shown wholly on it, each button with its word and each field with its hint, nothing pending. */
    static View methodPage(SignedInApp app) {
        View page = app.find(BaseProcessingPaymentFragment.class).getView();
        assertReadable(page);
        return page;
    }

    static void assertReadable(View view) {
        if (!view.isShown()) return;
        Rect shown = new Rect();
        String name = view.toString(); // its id's name where it has one (a form item's field has a generated id)
        assertTrue(name + " lies on the page", view.getWidth() == 0 || view.getHeight() == 0
                || view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        assertFalse(name + " shows progress with nothing pending", view instanceof ProgressBar);
        assertFalse(name + " is a button with no word", view instanceof Button && ((Button) view).getText().length() == 0);
        assertFalse(name + " is a field with no hint", view instanceof EditText && TextUtils.isEmpty(((EditText) view).getHint()));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertReadable(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Types the code on a gift card page and taps its action button. */
    private void enterCode(String code) {
        View page = methodPage(mApp);
        ((EditText) page.findViewById(R.id.codeEditText)).setText(code);
        page.findViewById(R.id.actionButton).performClick();
        SignedInApp.idle(1100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBarcodeScannerPromptIsTurnedOffByDoNotRemindMe() throws Exception {
        SignedInApp.idleUntil(() -> mApp.find(RegisterScannerDialog.class) != null && mApp.find(RegisterScannerDialog.class).getView() != null);
        SignedInApp.idle(300);
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "register_scanner_prompt", List.of(mApp.find(RegisterScannerDialog.class).getDialog()));
        RestaurantJobsTest.tap(mApp.find(RegisterScannerDialog.class).getView(), "Do not remind me");
        SignedInApp.idleUntil(() -> mApp.find(RegisterScannerDialog.class) == null);
        assertTrue(Settings.getBool("KES_DO_NOT_REMIND_TO_REGISTER_KEY"));
    }

    @Test
    public void cashSaleFromTheGridOpensTheDrawerAndGivesChange() {
        // The SKU, or the whole product code, typed into the grid's search line leaves its product alone on the grid.
        View products = mApp.find(InventoryItemsFragment.class).getView();
        ((EditText) products.findViewById(R.id.search_edit_text)).setText("0012345678905");
        GridView grid = products.findViewById(R.id.grid_view);
        SignedInApp.idleUntil(() -> grid.getCount() == 1 && SignedInApp.texts(grid.getAdapter().getView(0, null, grid)).contains("Granola bar"));
        ((EditText) products.findViewById(R.id.search_edit_text)).setText("SH-001");
        SignedInApp.idleUntil(() -> grid.getCount() == 1 && SignedInApp.texts(grid.getAdapter().getView(0, null, grid)).contains("Argan shampoo"));
        tapProduct(mApp, "Argan shampoo");
        DBOrder order = mRegister.getOrder();
        assertEquals(16.32, order.getTotal(), 0.001);

        charge(mApp, 5);
        DBCashRegister drawer = DBCashRegister.getActiveCashRegister();
        assertEquals(100.0, drawer.startUpCash, 0.001);

        pay(mApp, "2000", "Cash");
        assertEquals("Change: $3.68", complete(mApp));
        DBOrder saved = done(mApp, order);

        assertNotNull(saved.finalizedDate);
        List<DBPayment> payments = saved.getPayments();
        assertEquals(1, payments.size());
        assertEquals(16.32, payments.get(0).paymentAmount, 0.001);
        assertTrue(mRegister.getOrder().getItems().isEmpty());
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().id != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoItemsSplitBetweenCashAndCheque() throws Exception {
        tapProduct(mApp, "Granola bar");
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        assertEquals(2, order.getItems().size());
        double total = order.getTotal();

        charge(mApp, 1);
        pay(mApp, "1000", "Cash");
        assertEquals(Math.round((total - 10) * 100) / 100.0, order.getTotalToPay(), 0.001);
        pay(mApp, "", "Check / money order");
        View cheque = mApp.find(com.velmeren.UI.Modules.Register.Payments.Subpages.ChequePaymentFragment.class).getView();
        mApp.screenshot("cheque_payment");
        // The check number field a user sees: its hint, all of it within the page.
        EditText checkNumber = cheque.findViewById(R.id.check_number);
        Rect seen = new Rect();
        assertTrue(checkNumber.getGlobalVisibleRect(seen) && seen.height() == checkNumber.getHeight());
        assertEquals("Check number", checkNumber.getHint().toString());
        // Empty, Add payment shakes the field and takes no payment.
        View addPayment = RestaurantJobsTest.findText(cheque, "Add payment");
        addPayment.performClick();
        assertNotNull(checkNumber.getAnimation());
        SignedInApp.idle(1100);
        assertEquals(1, order.getPayments().size());
        checkNumber.setText("1042");
        addPayment.performClick();
        SignedInApp.idle(1100);
        complete(mApp);
        DBOrder saved = done(mApp, order);

        List<DBPayment> payments = saved.getPayments();
        assertEquals(2, payments.size());
        assertEquals(10.0, payments.get(0).paymentAmount, 0.001);
        assertEquals(Math.round((total - 10) * 100) / 100.0, payments.get(1).paymentAmount, 0.001);
        assertTrue(payments.get(1).externalTransactionData.contains("1042"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void giftCardPaysFromItsBalanceOnTheServer() throws Exception {
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        double total = order.getTotal();

        charge(mApp, 1);
        // $5 taken from the card, then that payment deleted: the card gets the $5 back
        pay(mApp, "500", "Gift card");
        mApp.screenshot("payment-gift-card");
        enterCode("GC1000");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        assertEquals(45.0, giftCardBalance("GC1000"), 0.001);
        deleteFirstPayment(mApp, order);
        assertEquals(50.0, giftCardBalance("GC1000"), 0.001);

        pay(mApp, "", "Gift card");
        enterCode("GC1000");
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBOrder saved = done(mApp, order);

        assertEquals(total, saved.getPayments().get(0).paymentAmount, 0.001);
    }

    /** A custom method set to ask for an authorization code: the code typed on its page's numpad is kept on the payment. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customMethodKeepsTheAuthorizationCodeTypedOnItsPage() throws Exception {
        DBCustomPaymentMethod voucher = DBCustomPaymentMethod.getCurrentList().get(0); // the store's one, Voucher
        voucher.requireAuthCode = true;
        voucher.save();
        tapProduct(mApp, "Granola bar");
        DBOrder order = mRegister.getOrder();

        charge(mApp, 1);
        pay(mApp, "", "Voucher");
        View page = methodPage(mApp);
        mApp.screenshot("payment-custom-method");
        for (int key : new int[]{R.id.button4, R.id.button4, R.id.button1, R.id.button7}) page.findViewById(key).performClick();
        page.findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);

        assertTrue(done(mApp, order).getPayments().get(0).externalTransactionData.contains("\"4417\""));
    }

    /** Taps the tile of this tip on the tip prompt once it shows. */
    private void pickTip(String title) {
        SignedInApp.idleUntil(() -> mApp.find(TipsPopupFragment.class) != null);
        ViewGroup tiles = mApp.find(TipsPopupFragment.class).getView().findViewById(R.id.tips_layout);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (title.equals(((TextView) tile.findViewById(R.id.tip_title)).getText().toString())) tile.performClick();
        }
    }

    /** The card's balance on the server. */
    private double giftCardBalance(String code) throws Exception {
        JSONArray cards = new JSONObject(mApp.serverData("giftcards?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
        for (int i = 0; i < cards.length(); i++) {
            if (code.equals(cards.getJSONObject(i).getString("giftCardCode"))) return cards.getJSONObject(i).getDouble("remainingAmount");
        }
        throw new AssertionError(code + " is not on the server");
    }

    /** The row of this id in the server's collection; it must be there. */
    private JSONObject serverRow(String collection, int id) throws Exception {
        JSONArray rows = new JSONObject(mApp.serverData(collection + "?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("id") == id) return rows.getJSONObject(i);
        }
        throw new AssertionError(collection + " " + id + " is not on the server");
    }

    /** A new order of the product for Alice, charged: the payments page is open. */
    private DBOrder chargeAlice(String product) {
        tapProduct(mApp, product);
        pickCustomer(mApp, "Alice Archer");
        charge(mApp, 1);
        return mRegister.getOrder();
    }

    /** Deletes the order's first payment on the payments page (a void on the server) and waits until it is gone. */
    static void deleteFirstPayment(SignedInApp app, DBOrder order) {
        ListView rows = payments(app).getView().findViewById(R.id.paymentsListView);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_button).performClick();
        SignedInApp.idleUntil(() -> order.getPayments().isEmpty());
    }

    /**
     * Alice's Spa club membership ($30) pays what it covers of a Massage (a service payable by
     * membership): taken from the membership on the server and on the register; deleting the
     * payment gives it back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void membershipPaysFromItsBalance() throws Exception {
        DBOrder order = chargeAlice("Massage 60 min");
        pay(mApp, "", "Membership");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        mApp.screenshot("payment-membership");
        assertEquals(30.0, order.getPayments().get(0).paymentAmount, 0.001);
        assertEquals(0.0, serverRow("memberships", 251).getDouble("balance"), 0.001);
        assertEquals(0.0, DBMembershipInfo.findById(DBMembershipInfo.class, 251).balance, 0.001);

        deleteFirstPayment(mApp, order);
        assertEquals(30.0, serverRow("memberships", 251).getDouble("balance"), 0.001);
        assertEquals(30.0, DBMembershipInfo.findById(DBMembershipInfo.class, 251).balance, 0.001);
    }

    /**
     * The store's credit loan program set up in the back office: a loan for an order with no
     * customer is refused and the register says why; with Alice on the order a $5 loan deleted
     * leaves the order, and a loan pays the sale.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void creditLoanPaysForTheCustomerOnTheOrder() throws Exception {
        mApp.serverCall("common/creditloanprograms", "{\"inserted\":[{\"mobileId\":1,\"name\":\"Velmeren Lend\",\"providerId\":1,\"companyId\":1}]}");
        mApp.syncNow();
        if (SignedInApp.alert() != null) SignedInApp.alert().dismiss(); // the database service notice after a full sync
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        charge(mApp, 1);
        pay(mApp, "", "Credit loan");
        mApp.screenshot("payment-credit-loan");
        methodPage(mApp).findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null
                && shadowOf(SignedInApp.alert()).getMessage().toString().contains("A credit loan needs a customer on the order."));
        mApp.screenshot("payment-credit-loan-refused");
        SignedInApp.alert().dismiss();
        assertTrue(order.getPayments().isEmpty());
        // Cancel leaves the method's page, a second Cancel closes the payments
        View cancel = payments(mApp).getNavigationItem().getLeftButton();
        cancel.performClick();
        SignedInApp.idle(500);
        cancel.performClick();
        SignedInApp.idleUntil(() -> payments(mApp) == null);

        pickCustomer(mApp, "Alice Archer");
        charge(mApp, 0);
        pay(mApp, "500", "Credit loan");
        methodPage(mApp).findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        deleteFirstPayment(mApp, order);
        pay(mApp, "", "Credit loan");
        methodPage(mApp).findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBPayment loan = done(mApp, order).getPayments().get(0);

        assertEquals(order.getTotal(), loan.paymentAmount, 0.001);
        assertTrue(loan.externalTransactionData.contains("\"customerId\": 161"));
    }

    /** A credit loan cancelled while the server is still asked for it adds no payment to the order once its answer comes. */
    @Test
    public void aCreditLoanCancelledWhileItIsAskedForAddsNoPayment() throws Exception {
        mApp.serverCall("common/creditloanprograms", "{\"inserted\":[{\"mobileId\":1,\"name\":\"Velmeren Lend\",\"providerId\":1,\"companyId\":1}]}");
        mApp.syncNow();
        if (SignedInApp.alert() != null) SignedInApp.alert().dismiss(); // the database service notice after a full sync
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        pickCustomer(mApp, "Alice Archer");
        charge(mApp, 1);
        pay(mApp, "", "Credit loan");
        View action = methodPage(mApp).findViewById(R.id.actionButton);
        action.performClick();
        assertFalse(action.isEnabled()); // the loan is being asked for
        // Cancel, before the answer comes: the method's page closes; the answer then comes meanwhile
        payments(mApp).getNavigationItem().getLeftButton().performClick();
        SignedInApp.idle(3000);

        assertTrue(order.getPayments().isEmpty());
    }

    /**
     * Alice's 120 reward points, at the program's rate of $0.10 a point, show as $12.00 on the
     * Velmeren Rewards tile; $5 of them pays (50 points off on the server), and deleting the
     * payment gives the points back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rewardPointsPayAtTheProgramsRate() throws Exception {
        DBOrder order = chargeAlice("Conditioner");
        GridView methods = payments(mApp).getView().findViewById(R.id.paymentMethodsGridView);
        SignedInApp.idleUntil(() -> SignedInApp.texts(methods).contains("Velmeren Rewards: $12.00"));
        mApp.screenshot("payment-rewards-tile");
        pay(mApp, "500", "Velmeren Rewards");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        mApp.screenshot("payment-rewards");
        assertEquals(5.0, order.getPayments().get(0).paymentAmount, 0.001);
        assertEquals(70.0, serverRow("customers", 161).getDouble("rewardPoints"), 0.001);

        deleteFirstPayment(mApp, order);
        assertEquals(120.0, serverRow("customers", 161).getDouble("rewardPoints"), 0.001);
    }

    /** $1 of Alice's store credit (her balance on the server shown on its page, and taken from it), the rest from her house account. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storeCreditAndHouseAccountOfTheCustomerOnTheOrderPay() throws Exception {
        tapProduct(mApp, "Granola bar");
        pickCustomer(mApp, "Alice Archer");
        DBOrder order = mRegister.getOrder();
        assertEquals("Alice Archer", order.getCustomer().fullName);

        charge(mApp, 1);
        pay(mApp, "100", "Store credit");
        SignedInApp.idleUntil(() -> SignedInApp.texts(methodPage(mApp)).contains("Balance\n$150.00"));
        mApp.screenshot("payment-store-credit");
        assertTrue(methodPage(mApp).findViewById(R.id.availableBalanceTitle).isShown());
        methodPage(mApp).findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        assertEquals(149.0, serverRow("customers", 161).getDouble("balance"), 0.001);
        pay(mApp, "", "House account");
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBOrder saved = done(mApp, order);

        assertEquals(161, (int) saved.customerId);
        assertEquals(1.0, saved.getPayments().get(0).paymentAmount, 0.001);
        assertEquals(order.getTotal() - 1, saved.getPayments().get(1).paymentAmount, 0.001);
    }

    @Test
    public void holdKeepsTheOrderAndClearDiscardsTheNextOne() {
        tapProduct(mApp, "Sparkling water");
        DBOrder held = mRegister.getOrder();
        mApp.activity().findViewById(R.id.putOrderOnHoldButton).performClick();
        SignedInApp.idleUntil(() -> mRegister.getOrder() != held);
        assertTrue(new Select().from(DBOrder.class).where("mobileId = ?", held.mobileId).<DBOrder>executeSingle().isOnHold);

        tapProduct(mApp, "Granola bar");
        DBOrder cleared = mRegister.getOrder();
        mApp.activity().findViewById(R.id.clearOrderButton).performClick();
        SignedInApp.idle(300);
        AlertDialog confirm = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) confirm = (AlertDialog) dialog;
        }
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // the dialog's Confirm button
        SignedInApp.idleUntil(() -> mRegister.getOrder() != cleared);

        assertTrue(mRegister.getOrder().getItems().isEmpty());
        assertNull(new Select().from(DBOrder.class).where("mobileId = ?", cleared.mobileId).executeSingle());
    }

    /** The card terminal and its payment settings row set up by the card test. */
    @After
    public void forgetTheCardTerminal() {
        DeviceManager.closePeripherals();
        DBPaymentSettings.clearCachedSettings();
    }

    /**
     * The store's cards go to a PAX terminal (its stand-in in stubs/com/pax) and the card method
     * prompts for a tip (payment settings promptTip): the tip picked on the register's prompt is
     * charged with the sale and kept on the payment, here and on the server.
     */
    @Test
    public void cardOnTheTerminalAsksForATipFirst() throws Exception {
        DBCompany store = DBCompany.currentCompany();
        store.creditCardProvider = DBCompany.MerchantType.PAX.getProviderId();
        store.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        store.save();
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");

        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        double total = order.getTotal();
        charge(mApp, 1);
        pay(mApp, "", "Credit/debit card");
        pickTip("20%");
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBOrder saved = done(mApp, order);
        DBPayment payment = saved.getPayments().get(0);

        assertEquals(2.50, saved.getTipAmount(), 0.001);
        assertEquals(2.50, payment.getTipAmount(), 0.001);
        assertEquals(total + 2.50, payment.getApprovedAmount(), 0.001);
        SignedInApp.idleUntil(() -> {
            try {
                return mApp.serverData("payment/get?page=0&version=null").contains(String.valueOf(payment.mobileId));
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertTrue(mApp.serverData("payment/get?page=0&version=null").contains("\"tipAmount\": 2.5"));
    }

    /** Cash set to prompt for a tip: the tip page shows its back button, the tip picked first, then the page shows the amount and Add payment, and no code field. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cashWithATipPromptTakesTheTipThenThePayment() throws Exception {
        DBPaymentSettings cash = new Select().from(DBPaymentSettings.class).where("paymentMethodId = ?", 1).executeSingle();
        cash.promptTip = true;
        cash.save();
        DBPaymentSettings.clearCachedSettings();
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        double total = order.getTotal();

        charge(mApp, 1);
        pay(mApp, "", "Cash");
        // the tip page's back button shows whole, with its glyph
        SignedInApp.idleUntil(() -> mApp.find(TipsPopupFragment.class) != null);
        SignedInApp.idle(300); // laid out
        TextView back = mApp.find(TipsPopupFragment.class).getView().findViewById(R.id.back_button);
        SignedInApp.assertShownWhole(back);
        mApp.screenshot("payment-tip-page");
        assertEquals(mApp.activity().getString(R.string.ic_arrow_back), back.getText().toString());
        assertTrue(back.getLayout().getLineWidth(0) < 2 * back.getTextSize());
        pickTip("20%");
        SignedInApp.idleUntil(() -> mApp.find(TipsPopupFragment.class) == null);
        View page = methodPage(mApp);
        mApp.screenshot("payment-cash-tip");
        page.findViewById(R.id.actionButton).performClick();
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);

        assertEquals(total + 2.50, done(mApp, order).getPayments().get(0).getApprovedAmount(), 0.001);
    }

    /** The fast cash bills laid out again in another layout show that layout alone and tender the bill tapped. */
    @Test
    public void fastCashInAnotherLayoutTendersTheTappedBill() {
        FastCashView fastCash = new FastCashView(mApp.activity(), null);
        double[] tendered = {0};
        fastCash.setListener(amount -> tendered[0] = amount);
        fastCash.setResourceId(R.layout.view_fast_cash_franpos);
        fastCash.instanceInitialize();
        fastCash.setValue(12.5);

        assertEquals(1, fastCash.getChildCount());
        fastCash.getChildAt(0).findViewById(R.id.first_button).performClick();
        assertEquals(20.0, tendered[0], 0.001);
    }

    /** The card typed into the card provider's web form (the server stand-in's page) pays the sale. */
    @Test
    public void cardByWebFormPaysTheSale() throws Exception {
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        double total = order.getTotal();
        charge(mApp, 1);
        pay(mApp, "", "Credit card (manual)");
        // the card's payment settings ask for a tip first: none
        SignedInApp.idleUntil(() -> mApp.find(TipsPopupFragment.class) != null);
        mApp.find(TipsPopupFragment.class).getView().findViewById(R.id.no_tip_view).performClick();
        android.webkit.WebView form = mApp.find(WebFormPaymentFragment.class).getView().findViewById(R.id.web_view);
        SignedInApp.idleUntil(() -> shadowOf(form).getLastLoadedUrl() != null);
        String token = Uri.parse(shadowOf(form).getLastLoadedUrl()).getQueryParameter("token");
        // the card typed into the form: the form posts it and goes to its last page
        String end = new JSONObject(mApp.serverCall("pos/payment/webform/submit", "{\"token\":\"" + token
                + "\",\"cardNumber\":\"4242424242424242\",\"expirationDate\":\"2030-12-31\"}")).getJSONObject("data").getString("url");
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, end);
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        complete(mApp);
        DBPayment payment = done(mApp, order).getPayments().get(0);

        assertEquals(total, payment.paymentAmount, 0.001);
        assertEquals("Visa:xxxxxxxxxxxx4242", payment.maskedCardNumber);
    }
}
