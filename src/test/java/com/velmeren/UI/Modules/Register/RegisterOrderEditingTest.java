/*
 * Robolectric tests that drive the register screen on a tablet configuration, tapping views the
 * way a cashier would, and then check the register's current order model and, in places, the texts
 * shown on screen. Each test gets a fresh signed-in app with the register open from openRegister,
 * and stop tears that app down afterwards. The tests share a small set of helpers: option opens an
 * entry in the cart's options list, editRow opens a cart row's item page, type fills a form field
 * and leaves it, pickDiscount chooses a discount tile, and done presses a page's right navigation
 * button. Most steps are followed by an idle or an idleUntil, because pages, dialogs and saves
 * finish on the main looper only after it runs. Several tests also reuse helpers from the other
 * module tests to charge, pay, complete, pick customers and tap texts.
 */
package com.velmeren.UI.Modules.Register;

import static com.velmeren.UI.Modules.Register.RegisterCheckoutTest.tapProduct;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Booking.BookingViewsJobsTest;
import com.velmeren.UI.Modules.Delivery.DeliveryJobsTest;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment;
import com.velmeren.UI.Modules.Customers.CustomersJobsTest;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.OutsidePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountsFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.OrderItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.SimpleDiscountFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardBalanceFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.AgeVerificationPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderNotes.OrderNotesFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditCheckInDialog;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditCheckInFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.EmployeeTipFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Editing an order on the register, signed in to the store as the manager: the cart's rows, the
 * register's options (notes, tips, order type) and the payments page, as a cashier does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RegisterOrderEditingTest {
    /**
     * The signed-in app is created anew before each test and stopped after it, and every helper
     * finds activities, fragments and dialogs through it.
     */
    private SignedInApp mApp;
    /**
     * The register page returned by opening the module. Tests read the live order through
     * getOrder(), and that object changes when an order is put on hold or resumed, so tests keep
     * their own reference where they need the earlier one.
     */
    private RegisterFragment mRegister;

    @Before
    public void openRegister() throws Exception {
        // Signing in comes first because the register is opened on that signed-in app.
        mApp = SignedInApp.signIn();
        mRegister = (RegisterFragment) mApp.open(Module.Type.REGISTER);
    }

    @After
    public void stop() {
        // Tearing the app down here means no state from one test's app carries into the next test.
        mApp.stop();
    }

    /** Taps the cart's options button and the option of that title. */
    private void option(String title) {
        // Opens the options list as an alert. The 300 ms idle gives the alert time to lay out its
        // rows before they are searched.
        mApp.activity().findViewById(R.id.additionalOrderSubpagesButton).performClick();
        SignedInApp.idle(300);
        RecyclerView options = SignedInApp.alert().findViewById(R.id.recyclerView);
        // Only the RecyclerView's attached children are searched, so an option must be laid out on
        // screen to be found. Titles are matched exactly against the row's text1.
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                row.performClick();
                // The half-second wait lets the chosen subpage open before the caller looks it up
                // with find.
                SignedInApp.idle(500);
                return;
            }
        }
        // Failing here names the missing title, so a renamed or hidden option fails at this point
        // instead of later as a null page.
        throw new AssertionError(title + " is not an option");
    }

    /** Taps the right (Done/Save) button of a page's navigation bar. */
    public static void done(SignedInApp app, Class<? extends ICFragment> page) {
        // The right button is taken from whichever instance of that page class find returns. The
        // caller must make sure the page is open, or find yields null and this line throws.
        app.find(page).getNavigationItem().getRightButton().performClick();
        // The wait gives the page time to act on the tap and close before the caller reads the
        // order.
        SignedInApp.idle(500);
    }

    /** Taps the cart's row and waits for the item's details page. */
    public static ProductAttributesFragment editRow(SignedInApp app, int row) {
        ListView rows = app.activity().findViewById(R.id.orderItemsListView);
        // getView with a null convertView builds a fresh row view for that position, so a row can
        // be clicked even when it is not attached to the list.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
        // Waits until the item page exists, then idles a further 300 ms so its form is laid out
        // before the caller reads its fields.
        SignedInApp.idleUntil(() -> app.find(ProductAttributesFragment.class) != null);
        SignedInApp.idle(300);
        return app.find(ProductAttributesFragment.class);
    }

    /** Types into a form field and leaves it, as the keyboard's Done does. */
    private static void type(Fragment page, int id, String text) {
        TextInputFormItem item = field(page, id);
        // setText only changes the box. endEditing is the step that mirrors leaving the field with
        // the keyboard's Done key.
        item.getEditText().setText(text);
        item.endEditing();
    }

    private static <T extends View> T field(Fragment page, int id) {
        // The result is cast to whatever type the caller expects, so a wrong type parameter fails
        // with a ClassCastException. A page with no view yet throws a NullPointerException
        // instead.
        return page.getView().findViewById(id);
    }

    /** Taps the discount of that name on the open discounts page and saves. */
    private void pickDiscount(String name) {
        // Both waits are needed: the page appears first, and its grid fills from its adapter only
        // later.
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) != null);
        GridView grid = field(mApp.find(DiscountsFragment.class), R.id.discountsGridView);
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell is built fresh from the adapter, so every position is searched, including
            // positions scrolled out of view.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) cell.findViewById(R.id.discountNameTextView)).getText().toString())) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                SignedInApp.idle(300);
                // The discounts page is saved right after the tile is picked. The extra second
                // lets the order take the discount in before the caller checks it.
                done(mApp, DiscountsFragment.class);
                SignedInApp.idle(1000);
                return;
            }
        }
        // An AssertionError naming the discount fails the test when no tile carries that name.
        throw new AssertionError(name + " is not offered");
    }

    @Test
    public void orderNotesAreKeptOnTheOrder() {
        tapProduct(mApp, "Granola bar");
        option("Order notes");
        OrderNotesFragment notes = mApp.find(OrderNotesFragment.class);
        // the box is titled
        TextView title = RegisterOrderEditingTest.<TextInputFormItem>field(notes, R.id.notes_item).getTitleTextView();
        // The box's title is checked for being wholly visible, and not only for its text.
        SignedInApp.assertShownWhole(title);
        assertEquals("Notes", title.getText().toString());
        type(notes, R.id.notes_item, "Gift wrap, please");
        done(mApp, OrderNotesFragment.class);

        // The notes are read from the order model, so this shows that Done carried the typed text
        // over to the order.
        assertEquals("Gift wrap, please", mRegister.getOrder().getOrderNotes());
    }

    @Test
    public void itemQuantityChangesTheTotal() {
        tapProduct(mApp, "Granola bar");
        ProductAttributesFragment item = editRow(mApp, 0);
        ((QuantityFormItem) field(item, R.id.product_quantity)).setValue(3.0, null, null);
        done(mApp, ProductAttributesFragment.class);

        DBOrderItem saved = mRegister.getOrder().getItems().get(0);
        assertEquals(3.0, saved.quantity, 0.001);
        // A subtotal of 6.75 for a quantity of 3 means the fixture's bar costs 2.25 each: 3 × 2.25
        // = 6.75.
        assertEquals(6.75, saved.getSubTotal(), 0.001);
    }

    @Test
    public void itemPriceIsOverridden() {
        tapProduct(mApp, "Conditioner");
        ProductAttributesFragment item = editRow(mApp, 0);
        ((PriceFormItem) field(item, R.id.product_price)).setValue(9.99);
        done(mApp, ProductAttributesFragment.class);

        // The order item's price must be the typed 9.99 and not the catalog price.
        assertEquals(9.99, mRegister.getOrder().getItems().get(0).getPrice(), 0.001);
    }

    @Test
    public void itemNotesAreKept() {
        tapProduct(mApp, "Argan shampoo");
        ProductAttributesFragment item = editRow(mApp, 0);
        // The notes box is tapped where it shows before typing, so the field is reached and
        // focused as a finger would do it.
        SignedInApp.tapWhereItShows(RegisterOrderEditingTest.<TextInputFormItem>field(item, R.id.notes_form_item).getEditText());
        type(item, R.id.notes_form_item, "Travel size");
        done(mApp, ProductAttributesFragment.class);

        assertEquals("Travel size", mRegister.getOrder().getItems().get(0).getNotes());
    }

    @Test
    public void itemRemovalLeavesTheOtherItem() {
        tapProduct(mApp, "Granola bar");
        tapProduct(mApp, "Sparkling water");
        // Row 0 is the granola bar because it was tapped first. Its order item is kept so it can
        // be compared by reference once it has been deleted.
        ProductAttributesFragment item = editRow(mApp, 0);
        DBOrderItem removed = item.getOrderItem();
        field(item, R.id.delete_button).performClick();
        SignedInApp.idle(500);

        List<DBOrderItem> items = mRegister.getOrder().getItems();
        assertEquals(1, items.size());
        // A reference comparison proves that the surviving row is the other item, not the deleted
        // one still held somewhere.
        assertTrue(items.get(0) != removed);
    }

    @Test
    public void tipOfTheChosenTileGoesToTheCheckedEmployee() {
        tapProduct(mApp, "Haircut");
        option("Tips");
        TipsFragment tips = mApp.find(TipsFragment.class);
        // The first child of the tips form is taken to be the employee row. Checking it picks who
        // receives the tip.
        EmployeeTipFormItem employee = (EmployeeTipFormItem) ((ViewGroup) field(tips, R.id.form)).getChildAt(0);
        employee.setChecked(true);
        ViewGroup tiles = field(tips, R.id.tips_layout);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Every tile titled $2.00 is clicked, because the loop does not stop at the first
            // match.
            if ("$2.00".equals(((TextView) tiles.getChildAt(i).findViewById(R.id.tip_title)).getText().toString())) {
                tiles.getChildAt(i).performClick();
            }
        }
        done(mApp, TipsFragment.class);

        List<DBTip> saved = mRegister.getOrder().getTips();
        assertEquals(1, saved.size());
        assertEquals(2.0, saved.get(0).amount, 0.001);
        // The saved tip must carry the id of the employee row that was checked, and the amount of
        // the tile that was chosen.
        assertEquals(employee.getEmployee().id, saved.get(0).employeeId);
    }

    @Test
    public void orderDiscountTakesItsPercentOffEveryItem() {
        tapProduct(mApp, "Conditioner");
        mApp.activity().findViewById(R.id.orderDiscountButton).performClick();
        // a discount with no end date reads as never expiring
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) != null);
        GridView grid = field(mApp.find(DiscountsFragment.class), R.id.discountsGridView);
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        // The first tile is read before any discount is picked, since picking saves the page and
        // closes it.
        assertEquals("Exp never", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.discountExpDateTextView)).getText().toString());
        pickDiscount("10% off");

        DBOrder order = mRegister.getOrder();
        assertEquals(1, order.getActiveOrderDiscounts().size());
        // 1.25 is 10% of the conditioner's fixture price of 12.50, and it is the only item on the
        // order.
        assertEquals(1.25, order.getDiscount(), 0.001);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDiscountHeldDownGoesOnTheItemWhosePlusIsTapped() throws Exception {
        tapProduct(mApp, "Argan shampoo");
        tapProduct(mApp, "Conditioner");
        mApp.activity().findViewById(R.id.orderDiscountButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) != null);
        GridView grid = field(mApp.find(DiscountsFragment.class), R.id.discountsGridView);
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        // the 10% off tile held down, as a finger does, opens "Select order items"
        View tile = RestaurantJobsTest.findText(grid, "10% off");
        SignedInApp.assertShownWhole(tile);
        // The tile's window position plus half its width and height gives its center, which is
        // where both the down and the up events land.
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // ACTION_DOWN is dispatched to the root view, so the window routes it to the tile as a
        // real touch.
        tile.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down until the item picker page exists. Lifting sooner would make this
        // a short tap, which applies the discount to the whole order.
        SignedInApp.idleUntil(() -> mApp.find(OrderItemsFragment.class) != null && mApp.find(OrderItemsFragment.class).getView() != null);
        // The up event keeps the same down time t, so the view treats it as the end of the same
        // gesture.
        tile.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ListView rows = field(mApp.find(OrderItemsFragment.class), R.id.listView);
        // The picker must list one row for each item in the cart, which is two here.
        SignedInApp.idleUntil(() -> rows.getChildCount() == 2);
        SignedInApp.idle(300);
        SignedInApp.screenshot(mApp.find(OrderItemsFragment.class).getView().getRootView(), "select-order-items", List.of());
        // each row: its name, minus, the count, plus, whole and with their words
        View conditioner = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each of the four parts of a row must be wholly visible, not merely present in the
            // layout.
            for (int id : new int[]{R.id.name_text_view, R.id.minusButton, R.id.valueTextView, R.id.plusButton}) {
                SignedInApp.assertShownWhole(row.findViewById(id));
            }
            assertEquals("-", ((Button) row.findViewById(R.id.minusButton)).getText().toString());
            // Every row starts at a count of 0, so the discount goes on no item until a plus
            // button is tapped.
            assertEquals("0", ((TextView) row.findViewById(R.id.valueTextView)).getText().toString());
            assertEquals("+", ((Button) row.findViewById(R.id.plusButton)).getText().toString());
            if ("Conditioner".equals(((TextView) row.findViewById(R.id.name_text_view)).getText().toString())) conditioner = row;
        }
        assertNotNull("Conditioner's row", conditioner);
        SignedInApp.tapWhereItShows(conditioner.findViewById(R.id.plusButton));
        // One tap on plus raises the conditioner's count from 0 to 1.
        assertEquals("1", ((TextView) conditioner.findViewById(R.id.valueTextView)).getText().toString());
        done(mApp, OrderItemsFragment.class);
        // Both pages have to be saved, the picker first and then the discounts page beneath it,
        // before the discount reaches the order.
        done(mApp, DiscountsFragment.class);
        SignedInApp.idle(1000);

        for (DBOrderItem item : mRegister.getOrder().getItems()) {
            // The item name is used as the failure message. The conditioner must get 1.25, which
            // is 10% of 12.50, and the shampoo must get 0.
            assertEquals(item.name, "Conditioner".equals(item.name) ? 1.25 : 0.0, item.getDiscountAmount(), 0.001);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void itemDiscountTakesItsAmountOffThatItemOnlyWithItsSalespersonAndTaxCategory() throws Exception {
        tapProduct(mApp, "Argan shampoo");
        tapProduct(mApp, "Conditioner");
        // Row 0 is the shampoo, since it was tapped first. Its order item is kept to check the
        // salesperson, the tax category and the discount on it later.
        ProductAttributesFragment row = editRow(mApp, 0);
        DBOrderItem discounted = row.getOrderItem();
        mApp.screenshot("item-page");
        // the item's other rows show whole on the page, scrolled to, each with its title
        for (int id : new int[]{R.id.salesperson_item, R.id.tax_category, R.id.tax_switch_item, R.id.sku_form_item}) {
            TitleValueFormItem<?> item = field(row, id);
            SignedInApp.assertShownWhole(item);
            assertTrue(item.getTitleTextView().isShown() && item.getTitleTextView().getText().length() > 0);
        }
        mApp.screenshot("item-page-scrolled");
        BookingViewsJobsTest.pick(field(row, R.id.salesperson_item), "Carl Cashier");
        BookingViewsJobsTest.pick(field(row, R.id.tax_category), "Food");
        SignedInApp.tapWhereItShows(field(row, R.id.discount_button));
        // The discount is picked from the item's own discount button, so it applies to this item
        // only.
        pickDiscount("5 off");
        done(mApp, ProductAttributesFragment.class);

        // No PIN dialog may appear, because the signed-in user is the manager.
        assertNull(mApp.find(PincodeDialog.class));
        assertEquals("Carl Cashier", discounted.getSalesPerson().fullName);
        assertEquals("Food", discounted.getAssignedTaxCategory().name);
        for (DBOrderItem item : mRegister.getOrder().getItems()) {
            // Only the edited item gets the flat 5.0. The other item keeps no discount.
            assertEquals(item == discounted ? 5.0 : 0.0, item.getDiscountAmount(), 0.001);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void simpleDiscountTakesTheAmountTypedOnItsKeysWithAReason() throws Exception {
        DBCompany store = DBCompany.currentCompany();
        // The setting is saved before the discounts page opens, so the grid includes the simple
        // discount tile when it is built.
        store.enableSimpleDiscount = true;
        store.save();
        tapProduct(mApp, "Conditioner");
        mApp.activity().findViewById(R.id.orderDiscountButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(DiscountsFragment.class) != null);
        GridView grid = field(mApp.find(DiscountsFragment.class), R.id.discountsGridView);
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        // This depends on the simple discount being the grid's last tile, and the next line
        // confirms it by name.
        int tile = grid.getCount() - 1; // the last tile, "Simple discount"
        assertEquals("Simple discount", ((TextView) grid.getAdapter().getView(tile, null, grid).findViewById(R.id.discountNameTextView)).getText().toString());
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, grid.getItemIdAtPosition(tile));
        SignedInApp.idleUntil(() -> mApp.find(SimpleDiscountFragment.class) != null && mApp.find(SimpleDiscountFragment.class).getView() != null);
        SignedInApp.idle(300);
        SimpleDiscountFragment page = mApp.find(SimpleDiscountFragment.class);
        View popup = page.getView().getRootView();
        SignedInApp.screenshot(popup, "simple-discount", List.of());
        // $2.00 off, typed on the page's keys, with its reason
        SegmentedControlFormItem type = page.getView().findViewById(R.id.segmented_control_form_item);
        // The control's second segment is chosen. The expected result below is a flat 2.0, not a
        // percent.
        SignedInApp.tapWhereItShows(type.getTabLayout().getTabAt(1).view);
        // Keys 2, 0, 0 are read as cents: the expected discount is 2.00.
        for (int key : new int[]{R.id.button2, R.id.button0, R.id.button0}) {
            SignedInApp.tapWhereItShows(field(page, key));
        }
        SignedInApp.tapWhereItShows(RegisterOrderEditingTest.<TextInputFormItem>field(page, R.id.reasonItem).getEditText());
        type(page, R.id.reasonItem, "Scuffed bottle");
        SignedInApp.screenshot(popup, "simple-discount-typed", List.of());
        // Apply is pressed on the simple discount page, and the discounts page beneath it still
        // has to be saved with done.
        SignedInApp.tapWhereItShows(page.getNavigationItem().getRightButton()); // Apply
        SignedInApp.idle(300);
        done(mApp, DiscountsFragment.class);
        SignedInApp.idle(1000);

        DBOrder order = mRegister.getOrder();
        assertEquals(2.0, order.getDiscount(), 0.001);
        // The discount's name joins the tile's title and the typed reason with " / ".
        assertEquals("Simple discount / Scuffed bottle", order.getActiveOrderDiscounts().get(0).name);
        String cart = SignedInApp.texts(mApp.activity().findViewById(R.id.orderItemsListView));
        // The newlines on both sides make this match only a whole cart line reading exactly
        // "Discount: $2.00".
        assertTrue(cart, cart.contains("\nDiscount: $2.00\n"));
    }

    @Test
    public void voidedPaymentLeavesTheBalanceToPay() {
        tapProduct(mApp, "Argan shampoo");
        DBOrder order = mRegister.getOrder();
        RegisterCheckoutTest.charge(mApp, 1);
        // The typed "500" is expected to count as 5.00 in money, going by the balance check on the
        // next line.
        RegisterCheckoutTest.pay(mApp, "500", "Cash");
        assertEquals(order.getTotal() - 5, order.getTotalToPay(), 0.001);

        ListView payments = field(RegisterCheckoutTest.payments(mApp), R.id.paymentsListView);
        // The delete button comes from a row built fresh for payment 0, and its click is expected
        // to remove that payment.
        payments.getAdapter().getView(0, null, payments).findViewById(R.id.delete_button).performClick();
        SignedInApp.idle(1000);

        assertEquals(0, order.getPayments().size());
        // With the payment gone, the amount left to pay returns to the full order total.
        assertEquals(order.getTotal(), order.getTotalToPay(), 0.001);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void outsidePaymentKeepsItsCardType() throws Exception {
        tapProduct(mApp, "Granola bar");
        DBOrder order = mRegister.getOrder();
        RegisterCheckoutTest.charge(mApp, 1);
        RegisterCheckoutTest.pay(mApp, "", "Outside payment");
        View page = mApp.find(OutsidePaymentFragment.class).getView();
        mApp.screenshot("outside-payment");
        // the card type is tapped where it shows on the page, and Visa picked from the list it opens
        SignedInApp.tapWhereItShows(((OptionFormItem) page.findViewById(R.id.card_type_item)).getSpinner());
        // The Robolectric shadow of the application hands back the most recently shown popup,
        // whose content is the list of card types.
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < types.getCount(); i++) {
            // The item is clicked by position with a null view. Any entry whose text is exactly
            // "Visa" is chosen.
            if ("Visa".equals(String.valueOf(types.getItemAtPosition(i)))) types.performItemClick(null, i, i);
        }
        SignedInApp.idle(300);
        page.findViewById(R.id.actionButton).performClick();
        // The wait of just over a second lets the outside payment be added to the order before the
        // checkout is completed.
        SignedInApp.idle(1100);
        RegisterCheckoutTest.complete(mApp);
        DBOrder saved = RegisterCheckoutTest.done(mApp, order);

        DBPayment payment = saved.getPayments().get(0);
        assertEquals(PaymentMethod.Type.OutsidePayment.getId(), (int) payment.paymentMethodId);
        assertEquals(order.getTotal(), payment.paymentAmount, 0.001);
        // The stored transaction data must hold the card type value that was picked, and it
        // doubles as the failure message.
        assertTrue(payment.externalTransactionData, payment.externalTransactionData.contains("\"CardType\":19"));
    }

    /** Alice's card on file pays: the page reads as the other method pages (the amount, the titled card choice, the fee note and Add payment at its top), each tapped where it shows. */
    @Test
    public void cardOnFileOfTheCustomerPays() {
        tapProduct(mApp, "Conditioner");
        RegisterCheckoutTest.pickCustomer(mApp, "Alice Archer");
        DBOrder order = mRegister.getOrder();
        RegisterCheckoutTest.charge(mApp, 1);
        RegisterCheckoutTest.pay(mApp, "", "Card on file");
        TokenPaymentFragment page = mApp.find(TokenPaymentFragment.class);
        OptionFormItem card = field(page, R.id.token_item);
        // The card choices load after the page opens, so the test waits until there is at least
        // one option.
        SignedInApp.idleUntil(() -> !card.getOptionModels().isEmpty());
        View shown = page.getView();
        RegisterCheckoutTest.assertReadable(shown);
        assertFalse("no empty bar above the amount", page.getNavigationFragment().getNavigationBar().isShown());
        // The amount shown is the order total formatted as currency.
        assertEquals(Money.formatCurrency(order.getTotal()), ((TextView) field(page, R.id.paymentTotal)).getText().toString());
        assertTrue(card.getTitleTextView().isShown() && "Card".equals(card.getTitleTextView().getText().toString()));
        assertTrue(SignedInApp.texts(shown).contains("Extra fees may apply"));
        Button addPayment = field(page, R.id.actionButton);
        assertEquals("Add payment", addPayment.getText().toString());
        // The button's bottom must sit in the top two-thirds of the page. For a page 900 px high,
        // that means above 600 px.
        assertTrue("Add payment follows the fee note, not the foot of the page", addPayment.getBottom() < shown.getHeight() * 2 / 3);
        SignedInApp.tapWhereItShows(card.getSpinner());
        ListView cards = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < cards.getCount(); i++) {
            // Any card whose text ends in 1111 is picked.
            if (String.valueOf(cards.getItemAtPosition(i)).endsWith("1111")) cards.performItemClick(null, i, i);
        }
        SignedInApp.idle(300);
        SignedInApp.tapWhereItShows(addPayment);
        // Waits until the token payment has covered the whole order.
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        RegisterCheckoutTest.complete(mApp);
        DBOrder saved = RegisterCheckoutTest.done(mApp, order);

        DBPayment payment = saved.getPayments().get(0);
        assertEquals(PaymentMethod.Type.CreditCard.getId(), (int) payment.paymentMethodId);
        assertEquals(order.getTotal(), payment.paymentAmount, 0.001);
        // The payment is recorded as a credit card payment with the chosen card's last four digits
        // in its transaction data.
        assertTrue(payment.externalTransactionData, payment.externalTransactionData.contains("\"last4\": \"1111\""));
    }

    /** The store's cards typed in by hand (a manual-entry provider set in the back office): the page titles its fields, and the card typed, its expiry still in focus, pays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardTypedByHandPays() throws Exception {
        // A location update from the server sets a card provider and an encrypted merchant id.
        // syncNow brings it into the app, which offers the manual entry method.
        mApp.serverCall("v2/locations", "{\"updated\":[{\"id\":1,\"creditCardProvider\":" + DBCompany.MerchantType.Verifone.getProviderId()
                + ",\"encryptedCreditCardMerchantId\":\"" + CryptographyManager.aes256EncryptToBase64("VF:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER") + "\"}]}");
        mApp.syncNow();
        tapProduct(mApp, "Conditioner");
        DBOrder order = mRegister.getOrder();
        RegisterCheckoutTest.charge(mApp, 1);
        RegisterCheckoutTest.pay(mApp, "", "Credit card (manual)");
        ManualEntryPaymentFragment page = mApp.find(ManualEntryPaymentFragment.class);
        RegisterCheckoutTest.assertReadable(page.getView());
        // With (?s) the dot also matches newlines, so this checks that the three labels appear in
        // this order anywhere in the page's text.
        assertTrue(SignedInApp.texts(page.getView()).matches("(?s).*Card number.*CVV.*Expiry date.*"));
        mApp.screenshot("payment-manual-entry");
        assertFalse("no empty bar above the amount", page.getNavigationFragment().getNavigationBar().isShown());
        int[] items = {R.id.card_number_item, R.id.cvv_item, R.id.expiration_date_item};
        String[] typed = {"4111111111111111", "123", "12/30"};
        // Each box is tapped and then filled, and none of them is left with endEditing. The expiry
        // box, filled last, keeps the focus when the payment is added.
        for (int i = 0; i < items.length; i++) {
            EditText box = ((TextInputFormItem) field(page, items[i])).getEditText();
            SignedInApp.tapWhereItShows(box);
            box.setText(typed[i]);
        }
        SignedInApp.tapWhereItShows(field(page, R.id.actionButton));
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);

        // Only the last four digits of the typed number are expected in the transaction data.
        assertTrue(order.getPayments().get(0).externalTransactionData.contains("\"last4\": \"1111\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void giftCardBalanceIsCheckedAndCashedOut() throws Exception {
        // No product is in the cart, so cashing out is the only item on the order.
        option("Gift card");
        GiftCardBalanceFragment page = mApp.find(GiftCardBalanceFragment.class);
        ((EditText) field(page, R.id.codeEditText)).setText("GC2000");
        field(page, R.id.actionButton).performClick();
        // The lookup of the code finishes later, so the test waits for the 5.0 balance.
        SignedInApp.idleUntil(() -> page.getGiftCardRemainingAmount() == 5.0);
        field(mApp.find(GiftCardTabContainer.class), R.id.cash_out_button).performClick();
        SignedInApp.idle(500);

        // The card's balance comes off the card as a refund line: the cashier pays it out.
        List<DBOrderItem> items = mRegister.getOrder().getItems();
        assertEquals(1, items.size());
        assertEquals("GC2000", items.get(0).getGiftCard().giftCardCode);
        assertEquals(-5.0, items.get(0).getGiftCard().amount, 0.001);
        // Cashing out a 5.0 balance adds a single -5.0 gift card line, so the order total becomes
        // -5.0, the amount to pay out.
        assertEquals(-5.0, mRegister.getOrder().getTotal(), 0.001);

        // paid out in cash and synced, the card is empty on the server
        GiftCardBalanceFragment again = payInCashThenCheckTheCard(mRegister.getOrder(), "GC2000");
        // After the payout and a sync, looking the same code up again shows an empty balance.
        assertEquals("$0.00", ((TextView) field(again, R.id.availableBalanceValue)).getText().toString());
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "gift-card-balance", List.of()); // without the install's prompts over it
        assertTrue(SignedInApp.texts(again.getView()).contains("Balance\n$0.00")); // the balance is titled
    }

    /** A gift card sold on a new code, paid in cash and synced, is on the server with the amount sold. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void giftCardSoldOnANewCodeHoldsItsAmount() throws Exception {
        // Tapping this product opens its item page right away for the card's code, with no row tap
        // needed.
        tapProduct(mApp, "Gift card");
        SignedInApp.idleUntil(() -> mApp.find(ProductAttributesFragment.class) != null);
        ProductAttributesFragment item = mApp.find(ProductAttributesFragment.class);
        type(item, R.id.gift_card_code, "7300111");
        done(mApp, ProductAttributesFragment.class);
        DBOrder order = mRegister.getOrder();
        // The order total is the gift card product's price of 25.0.
        assertEquals(25.0, order.getTotal(), 0.001);

        GiftCardBalanceFragment page = payInCashThenCheckTheCard(order, "7300111");
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "gift-card-sold-balance", List.of());
        String shown = SignedInApp.texts(page.getView());
        // The balance equals the amount sold, once, and not twice.
        assertTrue(shown, shown.contains("Balance\n$25.00")); // the amount sold, loaded once
    }

    /** Pays the order in cash, completes and syncs it, then checks the card's code on the gift card page, which it gives. */
    private GiftCardBalanceFragment payInCashThenCheckTheCard(DBOrder order, String code) throws Exception {
        RegisterCheckoutTest.charge(mApp, 1);
        RegisterCheckoutTest.pay(mApp, "", "Cash");
        RegisterCheckoutTest.complete(mApp);
        RegisterCheckoutTest.done(mApp, order);
        // The sync sends the completed order up before the code is checked again.
        mApp.syncNow();
        option("Gift card");
        GiftCardBalanceFragment page = mApp.find(GiftCardBalanceFragment.class);
        ((EditText) field(page, R.id.codeEditText)).setText(code);
        field(page, R.id.actionButton).performClick();
        TextView balance = field(page, R.id.availableBalanceValue);
        // The balance row becoming visible is what shows that the lookup came back.
        SignedInApp.idleUntil(() -> balance.getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void stockInOtherStoresIsListedForTheScannedCode() {
        option("Search inventory");
        SearchInventoryFragment page = mApp.find(SearchInventoryFragment.class);
        // A scan is fed straight into the page as if the scanner had read the code. Both flags are
        // passed as false.
        page.processScannerInput("SN-002", false, false);
        ListView stores = field(page, R.id.list_view);
        // Waits for more than one row, so other stores are in the list.
        SignedInApp.idleUntil(() -> stores.getCount() > 1);

        String shown = "";
        // Rows are built from the adapter and their texts joined, so stores off screen are
        // included too.
        for (int i = 0; i < stores.getCount(); i++) shown += SignedInApp.texts(stores.getAdapter().getView(i, null, stores));
        // Another store's name and its count of 48 must appear among the rows.
        assertTrue(shown, shown.contains("Velmeren Bistro") && shown.contains("48"));
    }

    @Test
    public void heldOrderIsResumedFromTheTickets() {
        tapProduct(mApp, "Sparkling water");
        tapProduct(mApp, "Granola bar");
        DBOrder held = mRegister.getOrder();
        mApp.activity().findViewById(R.id.putOrderOnHoldButton).performClick();
        // Holding the order makes the register start a new order, so the test waits until getOrder
        // returns a different object.
        SignedInApp.idleUntil(() -> mRegister.getOrder() != held);
        mApp.syncNow(); // the held order goes up with the sync and stays open

        mApp.open(Module.Type.ORDERS);
        SignedInApp.idleUntil(() -> mApp.find(TicketsFragment.class) != null);
        GridView tickets = field(mApp.find(TicketsFragment.class), R.id.listView);
        SignedInApp.idleUntil(() -> tickets.getCount() > 0);
        for (int i = 0; i < tickets.getCount(); i++) {
            // Each ticket is a cursor row, and the held order is found by comparing its mobileId
            // column with the held order's mobileId.
            Cursor row = (Cursor) tickets.getItemAtPosition(i);
            if (row != null && held.mobileId == row.getLong(row.getColumnIndex("mobileId"))) {
                tickets.performItemClick(tickets.getAdapter().getView(i, null, tickets), i, tickets.getItemIdAtPosition(i));
            }
        }
        // The resume button may become visible only after the details load, so the test waits for
        // both the page and the button.
        SignedInApp.idleUntil(() -> mApp.find(TicketDetailsFragment.class) != null
                && field(mApp.find(TicketDetailsFragment.class), R.id.resume_order_button).getVisibility() == View.VISIBLE);
        field(mApp.find(TicketDetailsFragment.class), R.id.resume_order_button).performClick();
        // Resuming returns to the register with the held order's mobileId as its current order.
        SignedInApp.idleUntil(() -> mRegister.isResumed() && held.mobileId.equals(mRegister.getOrder().mobileId));

        assertEquals(2, mRegister.getOrder().getItems().size());

        DBOrder resumed = mRegister.getOrder();
        RegisterCheckoutTest.charge(mApp, 1);
        RegisterCheckoutTest.pay(mApp, "", "Cash");
        RegisterCheckoutTest.complete(mApp);
        // A finalized date on the saved order shows that the resumed order went through checkout
        // to the end.
        assertNotNull(RegisterCheckoutTest.done(mApp, resumed).finalizedDate);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void shippingOrderTypeKeepsTheAddress() throws Exception {
        tapProduct(mApp, "Conditioner");
        RegisterCheckoutTest.pickCustomer(mApp, "Alice Archer");
        mApp.activity().findViewById(R.id.shippingOptionItem).performClick();
        SignedInApp.idleUntil(() -> mApp.find(OrderTypeFragment.class) != null);
        OrderTypeFragment page = mApp.find(OrderTypeFragment.class);
        // the order types are tiles the user taps by their names
        SignedInApp.idleUntil(() -> page.getView() != null && RestaurantJobsTest.findText(page.getView(), "Ship") != null);
        RestaurantJobsTest.tap(page.getView(), "Ship");
        SignedInApp.idle(300);
        mApp.screenshot("order-type-ship");
        // the address fields are titled
        String shown = SignedInApp.texts(page.getView());
        // Field titles are matched between newlines, so each label must stand as a whole line of
        // the page's text.
        assertTrue(shown, shown.contains("\nAddress\n") && shown.contains("\nCity\n") && shown.contains("\nZip"));
        TextView customer = RegisterOrderEditingTest.<TitleValueFormItem<?>>field(page, R.id.customer_picker_item).getTitleTextView();
        SignedInApp.assertShownWhole(customer);
        assertEquals("Customer", customer.getText().toString());
        // set as a picked suggestion sets it: typing it would ask the maps stand-in for suggestions
        RegisterOrderEditingTest.<TextInputFormItem>field(page, R.id.address1_item).setValue("9 Elm Street");
        type(page, R.id.city_item, "Springfield");
        type(page, R.id.zip_item, "10001");
        DeliveryJobsTest.pick(field(page, R.id.country_item), "United States");
        DeliveryJobsTest.pick(field(page, R.id.state_item), "New York");
        OptionFormItem date = field(page, R.id.shipping_date_item);
        // A synthetic ACTION_UP passed to the form item's onTouch counts as the tap that loads the
        // shipping dates.
        date.onTouch(date.getSpinner(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // a tap on the date loads the dates
        SignedInApp.idleUntil(() -> !date.getOptionModels().isEmpty());
        // The first date offered is picked.
        date.setValue(date.getOptionModels().get(0));
        TextViewFormItem fee = field(page, R.id.shipping_fee);
        // While the fee is being worked out it shows the "calculating" string. Saving before it
        // changes would happen ahead of the fee's answer.
        SignedInApp.idleUntil(() -> !page.getString(R.string.delivery_fee_calculating).equals(fee.getValue())); // the date's fee is asked first
        done(mApp, OrderTypeFragment.class);

        DBOrder order = mRegister.getOrder();
        assertEquals(Shipping.Type.Ship, order.getShippingOption());
        // The order must keep both the Ship option and the address line that was set.
        assertEquals("9 Elm Street", order.getShippingInfo().address);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void walkInCheckInGetsItsProviderAndServiceAndGoesToTheCart() throws Exception {
        // The check-in as the walk-in kiosk's sync leaves it: Alice, with no provider or service yet.
        DBWalkInCustomer checkIn = new DBWalkInCustomer();
        // The customer is loaded by a fixture id, and the check-in is saved with notification so
        // the walk-in list picks it up.
        checkIn.setCustomer(DBCustomer.findById(DBCustomer.class, 161));
        checkIn.saveAndNotifyChanges();
        TabLayout tabs = mApp.activity().findViewById(R.id.sectionTabLayout);
        // The tab index is the position of the walk-in subpage among all available subpages, so it
        // follows their order.
        tabs.getTabAt(RegisterSubPageFragment.SubPage.getAllAvailable().indexOf(RegisterSubPageFragment.SubPage.WalkIn)).select();
        SignedInApp.idleUntil(() -> mApp.find(WalkInRegisterSubpage.class) != null);
        ListView rows = field(mApp.find(WalkInRegisterSubpage.class), R.id.list_view);
        // Waits for the one check-in saved above.
        SignedInApp.idleUntil(() -> rows.getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        SignedInApp.idleUntil(() -> mApp.find(EditCheckInFragment.class) != null);
        EditCheckInFragment page = mApp.find(EditCheckInFragment.class);
        OptionFormItem provider = field(page, R.id.service_provider_item);
        // The first provider is picked, and it is compared with the saved check-in's employee id
        // at the end.
        provider.setValue(provider.getOptionModels().get(0));
        OptionFormItem service = field(page, R.id.service_item);
        for (Object option : service.getOptionModels()) {
            // The service is picked by name from the option models, which are product services.
            if ("Haircut".equals(((DBProductService) option).name)) service.setValue(option);
        }
        // a second service, on the row the add button brings
        View add = RestaurantJobsTest.findText(page.getView(), page.getString(R.string.check_in_add_service));
        assertNotNull("Add service", add);
        SignedInApp.tapWhereItShows(add);
        ViewGroup additional = field(page, R.id.additional_services_layout);
        // One tap adds exactly one additional service row.
        assertEquals(1, additional.getChildCount());
        SignedInApp.idle(100);
        SignedInApp.assertShownWhole(additional.getChildAt(0));
        OptionFormItem second = additional.getChildAt(0).findViewById(R.id.additional_service_item);
        for (Object option : second.getOptionModels()) {
            if ("Massage 60 min".equals(((DBProductService) option).name)) second.setValue(option);
        }
        SignedInApp.idle(300);
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "check-in", List.of(mApp.find(EditCheckInDialog.class).getDialog())); // without the install's prompts over it
        // Saving the check-in puts its services on the cart and records the check-in.
        done(mApp, EditCheckInFragment.class);

        List<String> names = new java.util.ArrayList<>();
        for (DBOrderItem item : mRegister.getOrder().getItems()) names.add(item.name);
        // containsAll only checks that both services are present; their order and any other items
        // are not checked.
        assertTrue(names.toString(), names.containsAll(List.of("Haircut", "Massage 60 min")));
        DBWalkInCustomer saved = DBWalkInCustomer.findByMobileId(DBWalkInCustomer.class, checkIn.mobileId);
        // The saved check-in is read back by mobileId and must be in service, with the picked
        // provider and both service ids in the order they were picked.
        assertEquals(DBWalkInCustomer.CheckInStatus.InService.getStatusId(), (int) saved.status);
        assertEquals(((DBEmployee) provider.getOptionModels().get(0)).id, saved.employeeId);
        assertEquals(List.of(135, 136), saved.getServicesIds());
    }

    /** Taps the category's tile in the register's strip, which shows whole (the strip takes item clicks only in a focused window, which the install's prompts took). */
    private void tapCategory(View categories, String name) {
        View tile = RestaurantJobsTest.findText(categories, name);
        SignedInApp.assertShownWhole(tile);
        // The adapter view's position for the tile is needed because item clicks are dispatched by
        // position.
        android.widget.AdapterView<?> strip = categories.findViewById(R.id.twoWayView);
        int position = strip.getPositionForView(tile);
        // A child's index is its position minus the first visible position. For example, position
        // 5 with position 3 first visible is child 2.
        strip.performItemClick(strip.getChildAt(position - strip.getFirstVisiblePosition()), position, strip.getItemIdAtPosition(position));
        SignedInApp.idle(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSubcategoryShowsUnderItsParentAndBackLeadsToTheTopCategories() throws Exception {
        // the back office puts the shampoo into a new category under Hair care
        mApp.serverCall("catalog/categories", "{\"inserted\":[{\"id\":125,\"name\":\"Shampoos\",\"isActive\":true,\"displayOrder\":1,\"parentCategoryId\":121,\"companyId\":1}]}");
        mApp.serverCall("catalog/products", "{\"updated\":[{\"id\":131,\"categoryId\":125}]}");
        mApp.syncNow();
        View categories = mApp.activity().findViewById(R.id.categories_container);
        tapCategory(categories, "Hair care");
        // Tapping the parent shows its subcategories in the same strip.
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(categories, "Shampoos") != null);
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "register-subcategories", List.of()); // without the install's prompts over it
        tapCategory(categories, "Shampoos");
        GridView grid = mApp.activity().findViewById(R.id.grid_view);
        // The new subcategory holds only the moved product.
        SignedInApp.idleUntil(() -> grid.getCount() == 1 && "Argan shampoo".equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title_text_view)).getText().toString()));

        // The back tile is found by the localized text of the login_back string.
        SignedInApp.tapWhereItShows(RestaurantJobsTest.findText(categories, mApp.activity().getString(R.string.login_back)));
        // Back must show the top categories again and hide the subcategory.
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(categories, "Snacks") != null && RestaurantJobsTest.findText(categories, "Shampoos") == null);
    }

    // Rules the jobs rest on

    @Test
    public void aMinorsBirthDateWithATwoDigitYearDoesNotSellAnAgeRestrictedItem() {
        DBProductService bar = new Select().from(DBProductService.class).where("name = ?", "Granola bar").executeSingle();
        // The age limit is saved before the product is tapped, so the tap opens the verification
        // popup.
        bar.ageRestriction = 21;
        bar.save();
        tapProduct(mApp, "Granola bar");
        SignedInApp.idleUntil(() -> mApp.find(AgeVerificationPopupFragment.class) != null && mApp.find(AgeVerificationPopupFragment.class).getView() != null);
        View popup = mApp.find(AgeVerificationPopupFragment.class).getView();
        ((EditText) popup.findViewById(R.id.date_of_birth_edit_text)).setText("06/15/10"); // born 2010
        // The birth date is verified through the popup's own button rather than set on the model.
        popup.findViewById(R.id.verify_button).performClick();
        SignedInApp.idle(500);

        assertTrue(mRegister.getOrder().getItems().isEmpty());
        // A failed verification adds no item and stores no verification info on the order.
        assertNull(mRegister.getOrder().getCustomAttributes().ageVerificationInfo);
    }

    @Test
    public void anEmptyCartIsNotCharged() {
        mApp.activity().findViewById(R.id.chargeButton).performClick();
        SignedInApp.idle(500);
        DrawerDialog drawer = mApp.find(DrawerDialog.class);
        // The drawer dialog appears only in some states. When it does, its open button is pressed
        // so the charge can go on.
        if (drawer != null) drawer.getView().findViewById(R.id.openDrawerButton).performClick();
        SignedInApp.idle(1500);

        assertNull(mApp.find(OrderPaymentsFragment.class));
        // No payments page opens for an empty cart, and an alert is shown instead.
        assertNotNull(SignedInApp.alert());
    }

    @Test
    public void aCashiersPriceChangeWaitsForAManagersPin() {
        // The manager signs out (the module list's last row) and the cashier takes over with her PIN.
        ListView modules = mApp.moduleList().getListView();
        // Last row index within the list. The child index used in the next line subtracts the
        // first visible position.
        int last = modules.getCount() - 1;
        modules.performItemClick(modules.getChildAt(last - modules.getFirstVisiblePosition()), last, modules.getItemIdAtPosition(last));
        SignedInApp.idleUntil(() -> mApp.find(PincodeDialog.class) != null && mApp.find(PincodeDialog.class).getView() != null);
        // The cashier signs in with her PIN, and the dialog closing shows the PIN was accepted.
        mApp.typePin("2222");
        SignedInApp.idleUntil(() -> mApp.find(PincodeDialog.class) == null);
        tapProduct(mApp, "Granola bar");
        ((PriceFormItem) field(editRow(mApp, 0), R.id.product_price)).getValueTextView().performClick();
        SignedInApp.idleUntil(() -> mApp.find(PincodeDialog.class) != null && mApp.find(PincodeDialog.class).getView() != null);
        // The numpad must not open before a manager's PIN has been given.
        assertNull(mApp.find(NumpadDialog.class));

        mApp.typePin("1111");
        // A manager's PIN opens the numpad for the new price.
        SignedInApp.idleUntil(() -> mApp.find(NumpadDialog.class) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void giftCardSalePageTitlesItsFieldsAndSaysWhenTheCodeExists() throws Exception {
        tapProduct(mApp, "Gift card"); // the gift card's item page opens for its code
        SignedInApp.idleUntil(() -> mApp.find(ProductAttributesFragment.class) != null);
        SignedInApp.idle(300);
        ProductAttributesFragment item = mApp.find(ProductAttributesFragment.class);
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "gift-card-sale", List.of()); // without the install's prompts over it
        String shown = SignedInApp.texts(item.getView());
        // The three field titles must each stand as a whole line of the page's text.
        assertTrue(shown, shown.contains("\nGift card code\n") && shown.contains("\nGift card name\n") && shown.contains("\nGift card email\n"));

        // the code of a card the server holds (the field keeps digits only), typed: the check finds it and the
        // page says so, before any Save
        SignedInApp.tapWhereItShows(RegisterOrderEditingTest.<TextInputFormItem>field(item, R.id.gift_card_code).getEditText());
        // The code is typed and the field is left, which starts the check against the server.
        type(item, R.id.gift_card_code, "5550200001");
        View exists = field(item, R.id.gift_card_exist_label);
        // The label shows once the check finds the card, before anything is saved.
        SignedInApp.idleUntil(() -> exists.getVisibility() == View.VISIBLE);
        SignedInApp.idle(300);
        SignedInApp.assertShownWhole(exists);
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "gift-card-sale-code-exists", List.of());
        assertEquals("This gift card already exists: the sale adds its amount to the card.\n", SignedInApp.texts(exists));

        // Save asks whether to add the sale's amount to that card; Yes puts the item on the order
        done(mApp, ProductAttributesFragment.class);
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        android.app.AlertDialog reload = SignedInApp.alert();
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "gift-card-reload-question", List.of(reload));
        String asked = SignedInApp.texts(reload.getWindow().getDecorView());
        // The question's title and its text must appear together.
        assertTrue(asked, asked.contains("Add to this gift card?\nThis gift card already exists. Add this sale's amount to its balance?\n"));
        // The neutral button is the one labeled Yes in this dialog.
        reload.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick(); // Yes
        View cart = mApp.activity().findViewById(R.id.orderItemsListView);
        // The cart row showing the code confirms that the item went on the order.
        SignedInApp.idleUntil(() -> SignedInApp.texts(cart).contains("Gift card code: 5550200001\n")); // saved: the cart's row shows the code
    }

}
