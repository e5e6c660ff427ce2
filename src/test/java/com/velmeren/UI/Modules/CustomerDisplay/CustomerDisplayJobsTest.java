package com.velmeren.UI.Modules.CustomerDisplay;

import static com.velmeren.SignedInApp.find;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.openModule;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import android.view.Display;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register.DisplayRelatedProductsFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.Socket;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The register's customer display: a presentation on a second screen, fed over loopback by the
 * register's customer display server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class CustomerDisplayJobsTest {
    private SignedInApp mApp;
    private ServiceController<DisplayNetworkingService> mService;

    @Before
    public void signIn() throws Exception {
        mService = plugInTheDisplay();
        // The manager: her price changes take no PIN.
        mApp = SignedInApp.signIn(SignedInApp.MANAGER, "manager123", 2);
        mService.create();
        mApp.syncNow();
    }

    /** The second screen and the display's networking service, before the sign-in; the service is created after it. */
    public static ServiceController<DisplayNetworkingService> plugInTheDisplay() {
        // Until the display shows its loyalty panel, the panel's layout listener asks for a frame on
        // every frame: frames wait for the clock instead of moving it, so the looper can idle.
        ShadowChoreographer.setPaused(true);
        // Robolectric starts no service on bindService: the display's networking service is handed
        // to whoever binds to it, and created after the sign-in (which clears all receivers).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayNetworkingService.class);
        ServiceController<DisplayNetworkingService> service = Robolectric.buildService(DisplayNetworkingService.class, intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), DisplayNetworkingService.class), service.get().onBind(intent));
        // The second screen is plugged in before the register signs in, as on a store's register:
        // the display server starts only on a register that has one.
        ShadowDisplayManager.addDisplay("w1280dp-h800dp-land", Display.TYPE_EXTERNAL);
        return service;
    }

    @After
    public void stop() {
        DeviceManager.closePeripherals();
        mService.destroy();
        CustomerDisplayServer.getInstance().stop();
        mApp.stop();
    }

    /** Adds the soup to the register's cart; returns the customer display's screen. */
    public static View soupInTheCart(SignedInApp app) {
        return inTheCart(app, "Tomato soup");
    }

    /** Adds the product to the register's cart; returns the customer display's screen. */
    public static View inTheCart(SignedInApp app, String product) {
        SignedInApp.idleUntil(() -> app.find(CustomerDisplayFragment.class) != null);
        CustomerDisplayPresentation presentation = app.find(CustomerDisplayPresentation.class);
        SignedInApp.idleUntil(() -> CustomerDisplayServer.getInstance().hasConnectedClients());

        openModule(app, "Register");
        View screen = app.activity().getWindow().getDecorView();
        SignedInApp.idleUntil(() -> findText(screen, product) != null);
        tap(screen, product);
        return presentation.getDialog().getWindow().getDecorView();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDisplayMirrorsTheRegistersCart() throws Exception {
        // the bistro's back office runs a built-in rewards program (as the store's seed has) and enters a member with 40 points
        mApp.serverCall("common/loyaltyprograms", "{\"inserted\":[{\"programName\":\"Bistro Rewards\",\"enabled\":true,\"loyaltyProvider\":0,\"exchangeRate\":0.1,\"companyId\":2}]}");
        mApp.serverCall("customers", "{\"inserted\":[{\"id\":432,\"firstName\":\"Erin\",\"lastName\":\"Evans\",\"fullName\":\"Erin Evans\","
                + "\"cellPhone\":\"2015550188\",\"phone\":\"2015550188\",\"rewardPoints\":40,\"companyId\":2}]}");
        mApp.syncNow();
        View display = soupInTheCart(mApp);
        SignedInApp.idleUntil(() -> SignedInApp.texts(display).contains("Tomato soup"));

        // a phone not on file (201-555-0123): the display offers the sign-up
        tap(display, "Enter your phone number for rewards");
        for (int key : new int[] {R.id.button2, R.id.button0, R.id.button1, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button2, R.id.button3}) {
            display.findViewById(key).performClick();
        }
        tap(display, "OK");
        SignedInApp.idleUntil(() -> findText(display, "This phone number is not signed up for rewards yet.") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_loyalty_signup", List.of());
        assertNotNull(findText(display, "Sign up"));
        tap(display, "Not now");

        // Erin's phone (201-555-0188): the display welcomes her with her rewards, 40 points at 0.1
        SignedInApp.idleUntil(() -> findText(display, "Enter your phone number for rewards") != null);
        tap(display, "Enter your phone number for rewards");
        SignedInApp.idleUntil(() -> display.findViewById(R.id.button0) != null);
        for (int key : new int[] {R.id.button2, R.id.button0, R.id.button1, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button8, R.id.button8}) {
            display.findViewById(key).performClick();
        }
        tap(display, "OK");
        SignedInApp.idleUntil(() -> findText(display, "Welcome, Erin") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_loyalty_member", List.of());
        SignedInApp.assertShownWhole(findText(display, "Welcome, Erin"));
        SignedInApp.assertShownWhole(Objects.requireNonNull(findText(display, "$4.00 can be redeemed today"), "her rewards show"));
        // and the cart's rewards row, below the totals, has its label and her $4.00
        View rewards = display.findViewById(R.id.customer_rewards_layout);
        SignedInApp.assertShownWhole(Objects.requireNonNull(findText(rewards, "Customer rewards"), "the rewards row has its label"));
        SignedInApp.assertShownWhole(Objects.requireNonNull(findText(rewards, "$4.00"), "the rewards row has her $4.00"));
    }

    /** The display's text size changes (the register's setting, as the display stores it): the page is built again at that size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewTextSizeRebuildsTheDisplaysPage() throws Exception {
        View display = soupInTheCart(mApp);
        SignedInApp.idleUntil(() -> SignedInApp.texts(display).contains("Tomato soup"));
        CustomerDisplayFragment page = mApp.find(CustomerDisplayFragment.class);
        View before = page.getView();

        DBCustomerDisplay.setFontScaleId(ICAppearanceManager.FontScale.Large.getId());
        DBCustomerDisplay.notifyCustomerDisplayTextScaleDidChange();
        SignedInApp.idleUntil(() -> page.getView() != null && page.getView() != before);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProductRelatedToTheCartsItemIsOfferedOnTheDisplayAndATapAddsIt() throws Exception {
        // the back office suggests sparkling water with the mushroom risotto
        mApp.serverCall("catalog/product/related", "{\"inserted\":[{\"id\":383,\"productId1\":334,\"productId2\":336,\"showOnPOS\":true,\"displayOrder\":1,\"companyId\":2}]}");
        mApp.syncNow();
        View display = inTheCart(mApp, "Mushroom risotto");
        SignedInApp.idleUntil(() -> findText(display, "Sparkling water") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_related_product", List.of());
        SignedInApp.assertShownWhole(findText(display, "Sparkling water"));
        SignedInApp.assertShownWhole(findText(display, "$2.50"));
        View addToCart = findText(display, "Add to cart");
        assertNotNull(addToCart);
        SignedInApp.tapWhereItShows(addToCart);

        // the register's order takes the sparkling water
        SignedInApp.idleUntil(() -> mApp.find(RestaurantFragment.class).getOrder().getItems().stream().anyMatch(item -> Integer.valueOf(336).equals(item.productId)));
    }

    /** The display's suggestions panel, shown while the cart is empty; two products suggested with the risotto then come: after its interval it turns to the second. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSuggestionsPanelTurnsToTheNextProductAfterItsInterval() throws Exception {
        mApp.serverCall("catalog/product/related", "{\"inserted\":[{\"id\":383,\"productId1\":334,\"productId2\":336,\"showOnPOS\":true,\"displayOrder\":1,\"companyId\":2},"
                + "{\"id\":384,\"productId1\":334,\"productId2\":335,\"showOnPOS\":true,\"displayOrder\":2,\"companyId\":2}]}");
        mApp.syncNow();
        DisplayRelatedProductsFragment panel = new DisplayRelatedProductsFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        SignedInApp.idleUntil(panel::isResumed);
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(new com.activeandroid.query.Select().from(com.velmeren.DB.Models.DBProductService.class).where("name = ?", "Mushroom risotto").executeSingle(), true);
        panel.setOrderInfo(new OrderInfo(order, CustomerDisplayServer.State.SALE));
        SignedInApp.idleUntil(() -> findText(panel.getView(), "Sparkling water") != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DBCustomerDisplay.getAdvertisementInterval() + 500));
        assertNotNull("the panel turned to the lemonade", findText(panel.getView(), "Lemonade"));
    }

    /** A display asks the register for its promo campaigns: holding an old version it gets the register's campaigns, holding the current one none. */
    @Test
    public void aDisplayAskingForPromoCampaignsGetsTheRegistersCurrentOnes() throws Exception {
        // the bistro's back office runs a happy hour promo on its customer displays
        mApp.serverCall("location/advertisements", "{\"inserted\":[{\"id\":391,\"title\":\"Happy hour\",\"advertisementType\":2,\"isActive\":true,\"companyId\":2}]}");
        mApp.syncNow();
        Long current = DBTableVersion.getVersionForEntity(DBAdvertisements.class);
        assertNotNull("the promo synced", current);
        SignedInApp.idleUntil(() -> CustomerDisplayServer.getInstance().hasConnectedClients());

        List<DBAdvertisements> campaigns = askForPromoCampaigns(current - 1);
        assertNotNull("the register sent its campaigns", campaigns);
        assertEquals(1, campaigns.size());
        assertEquals("Happy hour", campaigns.get(0).title);
        assertNull("the display's campaigns are current", askForPromoCampaigns(current));
    }

    /** As a display asks over the register's customer display server: the answer's campaigns. */
    private static List<DBAdvertisements> askForPromoCampaigns(Long version) throws Exception {
        AtomicReference<CustomerDisplayProtocol.PromoCampaignsMessage> answer = new AtomicReference<>();
        SocketProtocolChannel display = new SocketProtocolChannel(null, new CustomerDisplayProtocol()) {
            @Override
            protected Socket createSocket() throws Exception {
                return new Socket(DBCustomerDisplay.getServerIPAddress(), DBCustomerDisplay.getServerPort());
            }

            @Override
            protected void performCommunication() throws Exception {
                sendMessage(new CustomerDisplayProtocol.HandshakeMessage(CustomerDisplayProtocol.HandshakeMessage.Request.PROMO_CAMPAIGNS, null));
                sendMessage(new CustomerDisplayProtocol.PromoCampaignsRequestMessage(version));
                answer.set((CustomerDisplayProtocol.PromoCampaignsMessage) readMessage());
            }
        };
        Thread thread = new Thread(display);
        thread.start();
        SignedInApp.idleUntil(() -> !thread.isAlive());
        assertNotNull("the register answered", answer.get());
        return answer.get().getCampaigns();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTipChosenOnTheDisplayGoesToTheRegistersOrder() throws Exception {
        // The bistro's cards go to a PAX terminal (its stand-in in stubs/com/pax).
        DBCompany bistro = DBCompany.currentCompany();
        bistro.creditCardProvider = DBCompany.MerchantType.PAX.getProviderId();
        bistro.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        bistro.save();
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
        View display = soupInTheCart(mApp);
        FragmentManager fragments = mApp.activity().getSupportFragmentManager();
        DBOrder order = find(fragments, RestaurantFragment.class).getOrder();
        SignedInApp.idleUntil(() -> order.getTotalToPay() > 0);

        // Charge (the cart's total), then the card: the guest is asked for a tip on the display.
        ListView totals = find(fragments, ShoppingCartFragment.class).getView().findViewById(R.id.orderTotalsListView);
        for (int i = 0; i < totals.getCount(); i++) {
            if (((DBOrder.OrderTotal) totals.getItemAtPosition(i)).getType() == DBOrder.OrderTotal.Type.TOTAL) {
                totals.getAdapter().getView(i, null, totals).performClick();
            }
        }
        // the day's first charge opens the drawer (nothing counted: Continue)
        SignedInApp.idleUntil(() -> mApp.find(DrawerDialog.class) != null && mApp.find(DrawerDialog.class).getView() != null);
        mApp.find(DrawerDialog.class).getView().findViewById(R.id.openDrawerButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        SignedInApp.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SignedInApp.idleUntil(() -> mApp.find(OrderPaymentsFragment.class) != null);
        GridView methods = mApp.find(OrderPaymentsFragment.class).getView().findViewById(R.id.paymentMethodsGridView);
        for (int i = 0; i < methods.getCount(); i++) {
            if (methods.getItemAtPosition(i).toString().startsWith("Credit/debit card@")) {
                methods.performItemClick(methods.getAdapter().getView(i, null, methods), i, i);
            }
        }
        SignedInApp.idleUntil(() -> findText(display, "$2.00") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_tip", List.of());
        // the register waits for the guest's tip, and the cashier may skip it
        SignedInApp.assertShownWhole(Objects.requireNonNull(findText(mApp.find(WaitingTipsPopupFragment.class).getView(), "Skip"), "the register offers Skip"));
        tap(display, "$2.00");

        SignedInApp.idleUntil(() -> order.getTipAmount() == 2.0);
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        // paid: the display offers the receipt
        SignedInApp.idleUntil(() -> findText(display, "No receipt") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_receipt", List.of());
        // the phone field opens its numpad: the keys and Close
        View numpad = display.findViewById(R.id.numpadContainer);
        ((View) numpad.getParent()).findViewById(R.id.phone_input_edit_text).performClick();
        SignedInApp.idleUntil(() -> findText(numpad, "7") != null && findText(numpad, "Close") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_receipt_numpad", List.of());
        tap(numpad, "Close");
        SignedInApp.idleUntil(() -> findText(display, "No receipt") != null);
        tap(display, "No receipt");
        // the order is complete: the display thanks the guest
        SignedInApp.idleUntil(() -> findText(display, "Thank you for your purchase!") != null);
        SignedInApp.idle(500); // laid out
        SignedInApp.screenshot(display, "customer_display_order_complete", List.of());
    }
}
