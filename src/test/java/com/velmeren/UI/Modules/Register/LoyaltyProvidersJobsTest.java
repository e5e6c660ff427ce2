package com.velmeren.UI.Modules.Register;

import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.charge;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.complete;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.done;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.methodPage;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.pay;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.payments;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.pickCustomer;
import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.tapProduct;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayJobsTest;
import com.velmeren.UI.Modules.CustomerDisplay.DisplayNetworkingService;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty.DisplayCustomerLoyaltyFragment;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialog;
import com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBalanceCheckPopup;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The loyalty providers a location's back office picks (Synergy, LevelUp, SumUp), each set on the
 * server and synced, then used from the register's screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class LoyaltyProvidersJobsTest {
    private SignedInApp mApp;
    private ServiceController<DisplayNetworkingService> mService;

    @After
    public void stop() {
        if (mService != null) {
            DeviceManager.closePeripherals();
            mService.destroy();
            CustomerDisplayServer.getInstance().stop();
        }
        mApp.stop();
    }

    /** The store's manager signed in, the back office's change to the location's data made, synced. */
    private RegisterFragment registerAfter(String resource, String change) throws Exception {
        mApp = SignedInApp.signIn();
        mApp.serverCall(resource, change);
        mApp.syncNow();
        return (RegisterFragment) mApp.open(Module.Type.REGISTER);
    }

    /** A row of the collection on the server, by a field's value. */
    private JSONObject serverRow(String collection, String field, Object value) throws Exception {
        JSONArray rows = new JSONObject(mApp.serverData(collection + "?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value).equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i);
        }
        throw new AssertionError(field + " " + value + " is not in " + collection);
    }

    private double alicesPoints() throws Exception {
        return serverRow("customers", "id", 161).getDouble("rewardPoints");
    }

    /** Types the code on the method page and taps its action button. */
    private void enterCode(View page, String code) {
        ((EditText) page.findViewById(R.id.codeEditText)).setText(code);
        page.findViewById(R.id.actionButton).performClick();
        SignedInApp.idle(1100);
    }

    /**
     * Synergy: Alice's card (her cell phone) shows her 120 points as $12.00 at the program's rate;
     * $1.00 paid with points takes 10, its void gives them back, and the order paid in cash earns
     * a point a dollar.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void synergyCardChecksPaysAndEarnsPoints() throws Exception {
        RegisterFragment register = registerAfter("common/loyaltyprograms", "{\"updated\":[{\"id\":631,\"loyaltyProvider\":1}]}");
        tapProduct(mApp, "Conditioner");
        pickCustomer(mApp, "Alice Archer");
        DBOrder order = register.getOrder();

        mApp.activity().findViewById(R.id.customerButton).performLongClick();
        SignedInApp.idleUntil(() -> mApp.find(SynergyBalanceCheckPopup.class) != null);
        enterCode(methodPage(mApp), "5550200001");
        SignedInApp.idleUntil(() -> SignedInApp.texts(methodPage(mApp)).contains("Balance\n$12.00"));
        mApp.screenshot("synergy-check-rewards");
        assertTrue(methodPage(mApp).findViewById(R.id.availableBalanceTitle).isShown());
        mApp.find(SynergyBalanceCheckPopup.class).dismiss();
        SignedInApp.idle(500);

        charge(mApp, 1);
        pay(mApp, "100", "Velmeren Rewards");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        assertEquals(110.0, alicesPoints(), 0.001);
        RegisterCheckoutTest.deleteFirstPayment(mApp, order);
        assertEquals(120.0, alicesPoints(), 0.001);

        int earned = (int) order.getLoyaltyEligibleTotal();
        pay(mApp, "", "Cash");
        complete(mApp);
        SignedInApp.idleUntil(() -> {
            try {
                return alicesPoints() == 120.0 + earned;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        done(mApp, order);
    }

    /**
     * LevelUp: a code naming no customer is refused on the page; Bob's code (his customer code between
     * the LU marks) pays $1.00, kept on the server, and the payment deleted is refunded there; the
     * code then pays again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void levelUpCodePaysAndItsRefundReversesIt() throws Exception {
        RegisterFragment register = registerAfter("v2/locations", "{\"updated\":[{\"id\":1,\"levelUpEnabled\":true}]}");
        tapProduct(mApp, "Granola bar");
        DBOrder order = register.getOrder();

        charge(mApp, 1);
        pay(mApp, "100", "LevelUp");
        enterCode(methodPage(mApp), "LUX9999LU");
        SignedInApp.idleUntil(() -> SignedInApp.texts(methodPage(mApp)).contains("No loyalty member was found."));
        mApp.screenshot("levelup-unknown-code");
        tap(SignedInApp.alert().getWindow().getDecorView(), "Dismiss");

        enterCode(methodPage(mApp), "LUC0002LU");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        String uuid = order.getCustomAttributes().levelUpTransaction.getUuid();
        assertEquals("completed", serverRow("levelup/transactions", "uuid", uuid).getString("status"));
        assertEquals(1.0, serverRow("levelup/transactions", "uuid", uuid).getDouble("total_amount"), 0.001);
        RegisterCheckoutTest.deleteFirstPayment(mApp, order);
        assertEquals("refunded", serverRow("levelup/transactions", "uuid", uuid).getString("status"));

        pay(mApp, "100", "LevelUp");
        enterCode(methodPage(mApp), "LUC0002LU");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
    }

    /**
     * LevelUp: a sale paid with Bob's code is refunded at the register after the transaction was already
     * refunded at LevelUp (the back office's change): LevelUp refuses the refund, so the checkout shows
     * the error and stops short of the receipt page, and the refund's LevelUp payment is not marked refunded.
     */
    @Test
    public void levelUpRefundRefusedByTheServerShowsTheErrorAndStopsTheCheckout() throws Exception {
        RegisterFragment register = registerAfter("v2/locations", "{\"updated\":[{\"id\":1,\"levelUpEnabled\":true}]}");
        tapProduct(mApp, "Granola bar");
        DBOrder order = register.getOrder();
        charge(mApp, 1);
        pay(mApp, "", "LevelUp");
        enterCode(methodPage(mApp), "LUC0002LU");
        SignedInApp.idleUntil(() -> order.getPayments().size() == 1);
        complete(mApp);
        DBOrder sale = done(mApp, order);
        String uuid = sale.getCustomAttributes().levelUpTransaction.getUuid();
        JSONObject transaction = serverRow("levelup/transactions", "uuid", uuid);
        assertEquals("completed", transaction.getString("status"));
        // the transaction is refunded at LevelUp, outside the register
        mApp.serverCall("levelup/transactions", "{\"updated\":[{\"id\":" + transaction.getInt("id") + ",\"status\":\"refunded\"}]}");

        RegisterDrawerAndTicketsTest.action(mApp, RegisterDrawerAndTicketsTest.openTicket(mApp, sale), R.string.order_refund_return);
        SignedInApp.idleUntil(() -> mApp.find(RefundDialog.class) != null && mApp.find(RefundDialog.class).getView() != null);
        tap(mApp.find(RefundDialog.class).getView(), "Refund all");
        // a LevelUp refund goes straight to its payments
        SignedInApp.idleUntil(() -> payments(mApp) != null && payments(mApp).getView() != null);
        SignedInApp.idle(1000);
        if (SignedInApp.alert() != null) SignedInApp.alert().dismiss(); // the database service notice after a full sync
        DBOrder refund = payments(mApp).getOrder();
        payments(mApp).getView().findViewById(R.id.paymentCompleteButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null || mApp.find(OrderFinalizeFragment.class) != null);
        SignedInApp.idle(500);
        assertNotNull("the refused refund is shown", SignedInApp.alert());
        assertTrue(SignedInApp.texts(SignedInApp.alert().getWindow().getDecorView()).contains("The LevelUp transaction was not found."));
        assertNull("the checkout stops short of the receipt page", mApp.find(OrderFinalizeFragment.class));
        for (DBPayment payment : refund.getPayments()) {
            assertTrue("the LevelUp payment is not marked refunded", !payment.isLevelUp() || payment.getPaymentStatus() != DBPayment.PaymentStatus.REFUNDED);
        }
    }

    /** Thanx: Chloe, who has an email and no cell phone, picked for the order shows by her name in the cart. */
    @Test
    public void thanxCustomerWithAnEmailAndNoCellPhoneShowsInTheCart() throws Exception {
        RegisterFragment register = registerAfter("common/loyaltyprograms", "{\"updated\":[{\"id\":631,\"loyaltyProvider\":60}]}");
        tapProduct(mApp, "Conditioner");
        pickCustomer(mApp, "Chloe Chen");
        assertEquals(Integer.valueOf(163), register.getOrder().getCustomer().id);
        assertEquals("Chloe Chen", SignedInApp.texts(mApp.activity().findViewById(R.id.customerTextView)).trim());
    }

    /**
     * SumUp rewards on the bistro's customer display (its set-up as in CustomerDisplayJobsTest): a
     * phone no member has gets the sign-up page (SumUp's: its not-found message); Erin's phone is welcomed as a member,
     * and her 40-point reward is applied.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sumUpPhoneOnTheDisplayFindsTheMemberOrOffersTheSignUp() throws Exception {
        mService = CustomerDisplayJobsTest.plugInTheDisplay();
        mApp = SignedInApp.signIn(SignedInApp.MANAGER, "manager123", 2);
        mService.create();
        // the bistro's back office takes up SumUp rewards and enters a member (Dan's seed phone, 555-030-..., is no valid number)
        mApp.serverCall("common/loyaltyprograms", "{\"inserted\":[{\"programName\":\"Bistro Rewards\",\"enabled\":true,\"loyaltyProvider\":40,\"companyId\":2}]}");
        mApp.serverCall("customers", "{\"inserted\":[{\"id\":432,\"firstName\":\"Erin\",\"lastName\":\"Evans\",\"fullName\":\"Erin Evans\","
                + "\"cellPhone\":\"2015550188\",\"phone\":\"2015550188\",\"rewardPoints\":40,\"companyId\":2}]}");
        mApp.serverCall("pos/discounts", "{\"inserted\":[{\"id\":901,\"discountSourceId\":0,\"discountName\":\"Free drink\",\"amount\":2.0,\"amountType\":1,\"discountType\":1,\"appliesTo\":1,"
                + "\"availableOnRegister\":true,\"discountLimitationType\":0,\"pointCost\":40,\"externalId\":\"SU-DRINK\",\"companyId\":2}]}"); // a reward for 40 points
        mApp.syncNow();
        View display = CustomerDisplayJobsTest.soupInTheCart(mApp);
        SignedInApp.idleUntil(() -> SignedInApp.texts(display).contains("Tomato soup"));

        typePhone(display, "2015550123");
        SignedInApp.idleUntil(() -> findText(display, "No customer has this phone number.") != null);
        SignedInApp.idle(500);
        SignedInApp.screenshot(display, "sumup-display-signup", List.of());
        tap(display, "Dismiss");

        typePhone(display, "2015550188");
        SignedInApp.idleUntil(() -> mApp.find(DisplayCustomerLoyaltyFragment.class).getState() == DisplayCustomerLoyaltyFragment.STATE_LOYALTY_INFO);
        SignedInApp.idle(500);
        SignedInApp.screenshot(display, "sumup-display-member", List.of());
        assertNull(findText(display, "No customer has this phone number."));
        assertNotNull(findText(display, "Welcome, Erin"));
        // her reward offers Apply; tapped, it reads Applied
        SignedInApp.idleUntil(() -> findText(display, "Free drink - 40 points") != null);
        SignedInApp.tapWhereItShows(Objects.requireNonNull(findText(display, "Apply"), "the reward offers Apply"));
        SignedInApp.idleUntil(() -> findText(display, "Applied") != null);
        SignedInApp.assertShownWhole(findText(display, "Applied"));
    }

    private void typePhone(View display, String phone) {
        SignedInApp.idleUntil(() -> findText(display, "Enter your phone number for rewards") != null);
        tap(display, "Enter your phone number for rewards");
        SignedInApp.idleUntil(() -> display.findViewById(R.id.button0) != null);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char digit : phone.toCharArray()) {
            display.findViewById(keys[digit - '0']).performClick();
        }
        tap(display, "OK");
    }
}
