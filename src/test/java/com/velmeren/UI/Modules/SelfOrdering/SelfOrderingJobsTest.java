package com.velmeren.UI.Modules.SelfOrdering;

import static com.velmeren.SignedInApp.find;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingItemDetailsPopup;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerDialog;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.function.Supplier;

/** The self-ordering kiosk opened on the bistro's register (a food business: the restaurant menu); the discount code on the store's (the retail catalogue). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SelfOrderingJobsTest {
    private SignedInApp mApp;
    // Entering the kiosk mode sets the process's default exception handler.
    private final Thread.UncaughtExceptionHandler mExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Rule
    public TestName mTest = new TestName();

    @Before
    public void signIn() throws Exception {
        mApp = mTest.getMethodName().startsWith("theStore") ? SignedInApp.signIn() : SignedInApp.signIn("server@velmeren.test", "server123", 2);
    }

    @After
    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
        Settings.putBool("SELF_ORDERING_ACTIVE", false);
        Settings.removeKey("PAX_PINPAD_IP_ADDRESS_KEY");
        mApp.stop();
    }

    /** The location's card terminal (PAX), as the back office and the pin pad settings give it. */
    public static void setUpTheCardTerminal() {
        DBCompany company = DBCompany.currentCompany();
        company.creditCardProvider = DBCompany.MerchantType.PAX.getProviderId();
        company.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
    }

    /** Opens the cart with the items and checks out. */
    public static void checkOut(Supplier<View> screen) {
        SignedInApp.idleUntil(() -> !((TextView) screen.get().findViewById(R.id.order_items_count_text_view)).getText().toString().startsWith("0 "));
        screen.get().findViewById(R.id.order_items_count_container).performClick();
        SignedInApp.idleUntil(() -> screen.get().findViewById(R.id.check_out_button) != null && screen.get().findViewById(R.id.check_out_button).isShown());
        tap(screen.get(), "Check out");
    }

    /** Pays on the card terminal and waits for the thank-you page; returns the saved order. */
    public static DBOrder payByCard(Supplier<View> screen) {
        SignedInApp.idleUntil(() -> findText(screen.get(), "Credit/debit card") != null);
        tap(screen.get(), "Credit/debit card");
        // the card's payment settings ask for a tip: none
        SignedInApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.no_tip_view) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_tip_view).performClick();
        SignedInApp.idleUntil(() -> findText(screen.get(), "Thank you!") != null);
        return new Select().from(DBOrder.class).orderBy("_id DESC").executeSingle();
    }

    /** The kiosk's full-screen dialog. */
    private View screen() {
        return mApp.find(SelfOrderingModuleFragment.class).getView().getRootView();
    }

    /** The product page over the kiosk's menu, or null. */
    private View popup() {
        SelfOrderingItemDetailsPopup popup = mApp.find(SelfOrderingItemDetailsPopup.class);
        return popup == null || popup.getDialog() == null ? null : popup.getDialog().getWindow().getDecorView();
    }

    private String itemsCount() {
        return ((TextView) screen().findViewById(R.id.order_items_count_text_view)).getText().toString();
    }

    /** The discount page over the kiosk's cart, or null. */
    private View discountPage() {
        DiscountPopupFragment page = mApp.find(DiscountPopupFragment.class);
        return page == null || page.getDialog() == null ? null : page.getDialog().getWindow().getDecorView();
    }

    /** A manager turns the register into the kiosk: info menu, self-ordering, the manager's PIN. */
    private void enterTheKiosk() {
        mApp.activity().findViewById(R.id.header).findViewById(R.id.info_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.selfOrderingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pinPad = mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG).getView();
        for (int i = 0; i < 4; i++) {
            pinPad.findViewById(R.id.button1).performClick();
        }
        SignedInApp.idleUntil(() -> mApp.find(SelfOrderingWelcomeFragment.class) != null
                && mApp.find(SelfOrderingWelcomeFragment.class).isResumed());
    }

    /** The guest starts an order and opens the bistro's All day menu. */
    private void openTheAllDayMenu() {
        tap(screen(), "Touch to order");
        SignedInApp.idleUntil(() -> findText(screen(), "All day") != null);
        AdapterView<?> menus = screen().findViewById(R.id.twoWayView);
        menus.performItemClick(menus.getChildAt(0), 0, menus.getItemIdAtPosition(0));
        SignedInApp.idleUntil(() -> findText(screen(), "Steak frites") != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGuestOrdersAtTheKioskPaysByCardAndTheOrderReachesTheServer() throws Exception {
        // The back office offers the steak's doneness online, gift cards at the kiosk and a lunch meal with a side of the day's menu.
        mApp.serverCall("catalog/menu/modifier/sets", "{\"updated\":[{\"id\":371,\"availableOnline\":true}]}");
        mApp.serverCall("catalog/menu/modifiers", "{\"updated\":[{\"id\":372,\"availableOnline\":true},{\"id\":373,\"availableOnline\":true},{\"id\":374,\"availableOnline\":true}]}");
        mApp.serverCall("location/selfcheckouts", "{\"updated\":[{\"id\":451,\"enableGiftCard\":true}]}");
        mApp.serverCall("pos/giftcards", "{\"inserted\":[{\"id\":443,\"giftCardCode\":\"4203\",\"remainingAmount\":30.0,\"amount\":30.0,\"type\":0,\"companyId\":2}]}");
        mApp.serverCall("catalog/products", "{\"inserted\":[{\"id\":337,\"name\":\"Lunch meal\",\"categoryId\":322,\"sku\":\"ML-01\",\"price\":12.0,"
                + "\"taxCategoryId\":301,\"isMeal\":true,\"mealType\":1,\"enableOnlineOrder\":true,\"displayOrder\":7,\"companyId\":2}]}");
        mApp.serverCall("catalog/menu/products", "{\"inserted\":[{\"id\":366,\"menuId\":351,\"productId\":337,\"price\":12.0,\"displayOrder\":7}]}");
        mApp.serverCall("catalog/menu/meal/menus", "{\"inserted\":[{\"id\":367,\"menuId\":351,\"productId\":337,\"displayOrder\":1,\"minItems\":1,\"maxItems\":1,\"companyId\":2}]}");
        mApp.syncNow();
        setUpTheCardTerminal();
        Settings.putBool(Settings.SELF_ORDERING_CART_COMPACT_MODE, true);
        Settings.putBool(DBCompany.ORDER_REFERENCE_PROMPT_ENABLED, true);
        enterTheKiosk();

        openTheAllDayMenu();
        mApp.screenshot("self_ordering_menu"); // the cart bar's button shows its glyph before the cart opens
        assertEquals(mApp.activity().getString(R.string.ic_expand_more), ((TextView) screen().findViewById(R.id.expand_order_button)).getText().toString());
        // The steak's page asks its doneness: Medium, Add to cart.
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Medium") != null);
        mApp.screenshot("self_ordering_modifiers");
        tap(popup(), "Medium");
        tap(popup(), "Add to cart");
        SignedInApp.idleUntil(() -> popup() == null);
        // The lunch meal's page asks its side: Caesar salad, Add to cart.
        tap(screen(), "Lunch meal");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Caesar salad") != null);
        SignedInApp.idle(500);
        mApp.screenshot("self_ordering_meal");
        // each side's name stands beside its tile, not as a second line under it
        ArrayList<View> caesarSalad = new ArrayList<>();
        popup().findViewsWithText(caesarSalad, "Caesar salad", View.FIND_VIEWS_WITH_TEXT);
        int[] tile = new int[2];
        int[] name = new int[2];
        caesarSalad.get(0).getLocationOnScreen(tile);
        caesarSalad.get(1).getLocationOnScreen(name);
        assertTrue(name[0] >= tile[0] + caesarSalad.get(0).getWidth() && name[1] < tile[1] + caesarSalad.get(0).getHeight());
        tap(popup(), "Caesar salad");
        tap(popup(), "Add to cart");
        SignedInApp.idleUntil(() -> popup() == null);
        String count = itemsCount();
        // The guest scans the lemonade's code (DR-01): the menu shows what the search finds, the guest taps it.
        ((ScannerSearchBar) screen().findViewById(R.id.scanner_search_view)).onScannedStringReceived("DR-01");
        SignedInApp.idleUntil(() -> findText(screen(), "Tomato soup") == null && findText(screen(), "Lemonade") != null);
        tap(screen(), "Lemonade");
        SignedInApp.idleUntil(() -> !itemsCount().equals(count));
        // The compact cart (the kiosk's setting), then the card; the kiosk asks for the table number.
        screen().findViewById(R.id.order_items_count_container).performClick();
        SignedInApp.idleUntil(() -> findText(screen(), "Check out") != null);
        mApp.screenshot("self_ordering_compact_cart");
        tap(screen(), "Check out");
        // where the kiosk asks for the guest's phone number for rewards first, the guest skips it
        SignedInApp.idleUntil(() -> findText(screen(), "Credit/debit card") != null || findText(screen(), "Skip") != null);
        if (findText(screen(), "Skip") != null) {
            tap(screen(), "Skip");
        }
        // The guest's gift card pays its $30, the card the rest.
        SignedInApp.idleUntil(() -> findText(screen(), "Gift card") != null);
        tap(screen(), "Gift card");
        // the guest types the card's code on the page's number pad
        SignedInApp.idleUntil(() -> screen().findViewById(R.id.numpadContainer) != null && findText(screen().findViewById(R.id.numpadContainer), "4") != null);
        for (String digit : "4203".split("")) {
            tap(screen().findViewById(R.id.numpadContainer), digit);
        }
        mApp.screenshot("self_ordering_gift_card");
        tap(screen(), "Add payment");
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        SignedInApp.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> findText(screen(), "Credit/debit card") != null);
        tap(screen(), "Credit/debit card");
        SignedInApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.no_tip_view) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_tip_view).performClick();
        SignedInApp.idleUntil(() -> findText(screen(), "Next") != null);
        ((TextView) screen().findViewById(R.id.order_reference_text_view)).setText("12");
        mApp.screenshot("self_ordering_table_number");
        tap(screen(), "Next");
        SignedInApp.idleUntil(() -> findText(screen(), "Thank you!") != null);
        DBOrder order = new Select().from(DBOrder.class).orderBy("_id DESC").executeSingle();

        assertEquals(Arrays.asList("Caesar salad", "Lemonade", "Lunch meal", "Steak frites"), order.getItems().stream().map(item -> item.name).sorted().collect(Collectors.toList()));
        assertTrue(order.getItems().stream().anyMatch(item -> "Steak frites".equals(item.name) && item.getMenuModifiersAsString().contains("Medium")));
        assertEquals(2, order.getPayments().size());
        assertEquals(order.getChargeTotal(), order.getPaidTotal(), 0.001);
        mApp.activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().id != null
                && SyncManager.getInstance().isIdle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSteakPageShowsItsNameDescriptionAndPrice() throws Exception {
        // The back office offers the steak's doneness online and describes the steak.
        mApp.serverCall("catalog/menu/modifier/sets", "{\"updated\":[{\"id\":371,\"availableOnline\":true}]}");
        mApp.serverCall("catalog/menu/modifiers", "{\"updated\":[{\"id\":372,\"availableOnline\":true},{\"id\":373,\"availableOnline\":true},{\"id\":374,\"availableOnline\":true}]}");
        mApp.serverCall("catalog/products", "{\"updated\":[{\"id\":333,\"productDescription\":\"Grilled sirloin with hand-cut fries\"}]}");
        mApp.syncNow();
        enterTheKiosk();
        openTheAllDayMenu();

        // The steak's page shows its tile (its name, having no image) with its name, description and price beside it.
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Medium") != null);
        SignedInApp.idle(500);
        mApp.screenshot("self_ordering_product");
        int[] panel = {R.id.image_text_overlay, R.id.product_panel_name, R.id.product_panel_description, R.id.product_panel_price};
        String[] shown = {"Steak frites", "Steak frites", "Grilled sirloin with hand-cut fries", "$24.00"};
        for (int i = 0; i < panel.length; i++) {
            TextView view = popup().findViewById(panel[i]);
            assertEquals(shown[i], view.getText().toString());
            SignedInApp.assertShownWhole(view);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStoreKioskTakesTheCouponCodeTypedOnItsDiscountPage() throws Exception {
        // The back office turns on the store's self-checkout, offers its 5 off and WELCOME5 ($5.00 off the order) online, and WELCOME5
        // to everyone: a promotion's code (only for marketing) the kiosk's discount page, which sets no discount level, never lists.
        mApp.serverCall("locations", "{\"updated\":[{\"id\":1,\"enableSelfCheckout\":true}]}");
        mApp.serverCall("pos/discounts", "{\"updated\":[{\"id\":481,\"availableOnline\":true,\"onlyForMarketing\":false},{\"id\":262,\"availableOnline\":true}]}");
        mApp.syncNow();
        // The store's register opens with the install's first prompts: the printer brands saved, the scanner's not to remind, the database service notice read.
        SignedInApp.idleUntil(() -> mApp.find(DiscoveryPrinterSettingsDialog.class) != null && mApp.find(DiscoveryPrinterSettingsDialog.class).getView() != null
                && mApp.find(RegisterScannerDialog.class) != null && mApp.find(RegisterScannerDialog.class).getView() != null && SignedInApp.alert() != null);
        mApp.find(DiscoveryPrinterSettingsDialog.class).getView().findViewById(R.id.save_button).performClick();
        tap(mApp.find(RegisterScannerDialog.class).getView(), "Do not remind me");
        SignedInApp.alert().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        SignedInApp.idleUntil(() -> mApp.find(DiscoveryPrinterSettingsDialog.class) == null && mApp.find(RegisterScannerDialog.class) == null && SignedInApp.alert() == null);
        enterTheKiosk();
        tap(screen(), "Touch to start");
        // The shopper scans the conditioner's code (CO-001) and opens the cart.
        SignedInApp.idleUntil(() -> screen().findViewById(R.id.scanner_search_view) != null);
        ((ScannerSearchBar) screen().findViewById(R.id.scanner_search_view)).onScannedStringReceived("CO-001");
        SignedInApp.idleUntil(() -> itemsCount().startsWith("1 "));
        screen().findViewById(R.id.order_items_count_container).performClick();
        SignedInApp.idleUntil(() -> findText(screen(), "Check out") != null);
        // The cart's Discount (the cart keeps the button hidden: SelfOrderingShoppingCartFragment.invalidateView) opens the discount page.
        screen().findViewById(R.id.add_discount_button).performClick();
        SignedInApp.idleUntil(() -> discountPage() != null && findText(discountPage(), "Enter a discount code") != null);
        DiscountsFragment discounts = mApp.find(DiscountsFragment.class);
        EditText code = discountPage().findViewById(R.id.searchEditText);

        // A code that is no discount's takes nothing (WELCOME finds WELCOME5 alone, by its start): the page stays.
        Cursor all = discounts.getCursor();
        code.setText("WELCOME");
        SignedInApp.idleUntil(() -> discounts.getCursor() != all); // the search's result
        SignedInApp.idle(500);
        mApp.screenshot("self_ordering_discount_code");
        assertNotNull(discountPage());
        assertEquals(View.GONE, screen().findViewById(R.id.order_discount).getVisibility());

        // WELCOME5 takes $5.00 off the order, and the page closes on the cart.
        Cursor welcome = discounts.getCursor();
        code.setText("WELCOME5");
        SignedInApp.idleUntil(() -> discounts.getCursor() != welcome);
        SignedInApp.idle(500);
        mApp.screenshot("self_ordering_discount_taken");
        assertNull(discountPage());
        assertEquals("$5.00", ((TextView) screen().findViewById(R.id.order_discount)).getText().toString());
    }

    @Test
    public void aMealThatNeedsTwoSidesIsNotAddedWithOnlyOne() throws Exception {
        // The back office offers a lunch meal with two sides of the day's menu.
        mApp.serverCall("catalog/products", "{\"inserted\":[{\"id\":337,\"name\":\"Lunch meal\",\"categoryId\":322,\"sku\":\"ML-01\",\"price\":12.0,"
                + "\"taxCategoryId\":301,\"isMeal\":true,\"mealType\":1,\"enableOnlineOrder\":true,\"displayOrder\":7,\"companyId\":2}]}");
        mApp.serverCall("catalog/menu/products", "{\"inserted\":[{\"id\":366,\"menuId\":351,\"productId\":337,\"price\":12.0,\"displayOrder\":7}]}");
        mApp.serverCall("catalog/menu/meal/menus", "{\"inserted\":[{\"id\":367,\"menuId\":351,\"productId\":337,\"displayOrder\":1,\"minItems\":2,\"maxItems\":2,\"companyId\":2}]}");
        mApp.syncNow();
        enterTheKiosk();
        openTheAllDayMenu();

        // The guest picks one side only and taps Add to cart.
        tap(screen(), "Lunch meal");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Caesar salad") != null);
        tap(popup(), "Caesar salad");
        tap(popup(), "Add to cart");
        SignedInApp.idle(500);

        assertNotNull("the meal went to the cart with one side of two", popup());
        assertTrue(itemsCount(), itemsCount().startsWith("0 "));
    }

    @Test
    public void aCartItemsQuantityChangedTwiceAndCancelledStaysAsItWas() throws Exception {
        // The back office offers the steak's doneness online: the steak opens its page.
        mApp.serverCall("catalog/menu/modifier/sets", "{\"updated\":[{\"id\":371,\"availableOnline\":true}]}");
        mApp.serverCall("catalog/menu/modifiers", "{\"updated\":[{\"id\":372,\"availableOnline\":true},{\"id\":373,\"availableOnline\":true},{\"id\":374,\"availableOnline\":true}]}");
        mApp.syncNow();
        enterTheKiosk();
        openTheAllDayMenu();
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Medium") != null);
        tap(popup(), "Medium");
        tap(popup(), "Add to cart");
        SignedInApp.idleUntil(() -> popup() == null);

        // The cart's steak opens its page: the guest makes it 2 and rare, then 3 and well done, and leaves with the page's cancel button.
        screen().findViewById(R.id.order_items_count_container).performClick();
        SignedInApp.idleUntil(() -> screen().findViewById(R.id.order_items_recycler_view) != null
                && ((android.view.ViewGroup) screen().findViewById(R.id.order_items_recycler_view)).getChildCount() == 1);
        ((android.view.ViewGroup) screen().findViewById(R.id.order_items_recycler_view)).getChildAt(0).performClick();
        SignedInApp.idleUntil(() -> popup() != null && findText(popup(), "Rare") != null);
        popup().findViewById(R.id.product_quantity).findViewById(R.id.plusButton).performClick();
        tap(popup(), "Rare");
        popup().findViewById(R.id.product_quantity).findViewById(R.id.plusButton).performClick();
        tap(popup(), "Well done");
        mApp.find(BaseProductDetailsFragment.class).getNavigationItem().getLeftButton().performClick();
        SignedInApp.idleUntil(() -> popup() == null);

        // Opened again, the steak is still one.
        ((android.view.ViewGroup) screen().findViewById(R.id.order_items_recycler_view)).getChildAt(0).performClick();
        SignedInApp.idleUntil(() -> popup() != null && popup().findViewById(R.id.product_quantity) != null);
        assertEquals(1.0, ((QuantityFormItem) popup().findViewById(R.id.product_quantity)).getValue(), 0.001);
    }

    @Test
    public void theMenuLeftIdleForTheCheckoutScreenTimeOutReturnsToTheWelcomeScreen() {
        SelfOrderingModuleFragment kiosk = new SelfOrderingModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        SignedInApp.idleUntil(() -> find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class) != null);
        find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class).getView().performClick();
        SignedInApp.idleUntil(() -> find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class) != null
                && find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class).isResumed());

        // The bistro's kiosk times out after 60 s (checkoutScreenTimeout).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNotNull(find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class));
        assertNotNull(find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class));
    }
}
