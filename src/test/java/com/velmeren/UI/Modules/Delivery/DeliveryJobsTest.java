package com.velmeren.UI.Modules.Delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDeliveryInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Pickup.PickupFragment;
import com.velmeren.UI.Modules.Restaurant.OrderType.BaseOrderTypesFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment;
import com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment.StatusFilter;
import com.velmeren.UserSession;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.isskit.Helpers.DateUtil;

import java.text.DateFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pickup and delivery orders on the bistro's register, and the delivery driver's screens (the "delivery" config). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class DeliveryJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    /** The cart's options: the order type page, once its form is shown. */
    private OrderTypeFragment openOrderTypePage() {
        mApp.activity().findViewById(R.id.additionalOrderSubpagesButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null
                && RestaurantJobsTest.findText(SignedInApp.alert().getWindow().getDecorView(), "Order type") != null);
        RestaurantJobsTest.tap(SignedInApp.alert().getWindow().getDecorView(), "Order type");
        SignedInApp.idleUntil(() -> mApp.find(OrderTypeFragment.class) != null && mApp.find(OrderTypeFragment.class).getView() != null);
        return mApp.find(OrderTypeFragment.class);
    }

    /** A delivery order of Tomato soup to the street in Springfield for the signed-in driver, saved on the device. */
    private static DBOrder soupForTheDriver(Shipping.Status status, String street) throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(new Select().from(DBProductService.class).where("name = ?", "Tomato soup").executeSingle(), true);
        Shipping.Info info = order.getShippingInfo();
        info.address = street;
        info.city = "Springfield";
        order.setShippingInfo(info);
        order.deliveryEmployeeId = UserSession.getInstance().getCurrentUserId();
        order.shippingStatusId = status.getId();
        order.saveWithRelations();
        return order;
    }

    /** The pickup module's column of the status. */
    private static AdapterView<?> column(FragmentManager manager, StatusFilter status) {
        for (Fragment page : manager.getFragments()) {
            if (page instanceof PickupFragment.PickupTicketsFragment && ((PickupFragment.PickupTicketsFragment) page).getStatusFilter() == status) {
                return page.getView() == null ? null : page.getView().findViewById(R.id.listView);
            }
            AdapterView<?> found = page.isAdded() ? column(page.getChildFragmentManager(), status) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AdapterView<?> column(StatusFilter status) {
        return column(mApp.activity().getSupportFragmentManager(), status);
    }

    private static int rowOf(AdapterView<?> list, DBOrder order) {
        for (int row = 0; list != null && row < list.getCount(); row++) {
            Object item = list.getItemAtPosition(row);
            if (item instanceof Cursor && order.mobileId == ((Cursor) item).getLong(((Cursor) item).getColumnIndex("mobileId"))) {
                return row;
            }
        }
        return -1;
    }

    /** Waits for the order in the column and taps its next-status (or back) button. */
    private void tapStatusButton(StatusFilter status, DBOrder order, int button) {
        SignedInApp.idleUntil(() -> rowOf(column(status), order) >= 0);
        AdapterView<?> list = column(status);
        list.getAdapter().getView(rowOf(list, order), null, list).findViewById(button).performClick();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPickupOrderIsPreparedAndMadeReadyFromThePickupColumns() throws Exception {
        // At the register: a Caesar salad for Dan Diner to pick up; Charge asks for the pickup slot.
        View screen = orderAtTheRegister("Caesar salad", "Pickup", "Dan Diner");
        DBOrder order = mApp.find(RestaurantFragment.class).getOrder();
        charge(screen);
        SignedInApp.idleUntil(() -> mApp.find(OrderTypeFragment.class) != null && SignedInApp.alert() != null);
        SignedInApp.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OrderTypeFragment form = mApp.find(OrderTypeFragment.class);
        OptionFormItem date = form.getView().findViewById(R.id.shipping_date_item);
        OptionFormItem time = form.getView().findViewById(R.id.shipping_time_item);
        SignedInApp.idleUntil(() -> time.getValue() != null); // the first day and slot, picked when the dates arrive
        // The options read as a day and a time; the day's last slot is picked.
        GetAvailableDeliveryDatesTask.DeliveryDate day = (GetAvailableDeliveryDatesTask.DeliveryDate) date.getValue();
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.date), ((TextView) date.getSpinner().getSelectedView()).getText().toString());
        GetAvailableDeliveryDatesTask.DeliveryTime slot = day.times.get(day.times.size() - 1);
        pick(time, DateUtil.formatTime(slot.pickupTime));
        form.getNavigationItem().getRightButton().performClick();
        payInCash(screen, order);
        assertEquals(slot.pickupTime, new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().getShippingInfo().date);

        mApp.open(Module.Type.DELIVERY_PICKUP_ORDERS);
        showUnfulfilledOrders(); // the slot may be another day's
        // the new orders' rows have the height the columns give them, and the column's title counts them
        SignedInApp.idleUntil(() -> rowOf(column(StatusFilter.NotPrepared), order) >= 0 && column(StatusFilter.NotPrepared).getChildCount() > 0);
        SignedInApp.idle(500);
        mApp.screenshot("pickup");
        AdapterView<?> fresh = column(StatusFilter.NotPrepared);
        assertTrue(fresh.getChildAt(0).getHeight() >= 145);
        long orders = java.util.stream.IntStream.range(0, fresh.getCount()).filter(row -> fresh.getItemAtPosition(row) instanceof Cursor).count();
        assertTrue(RestaurantJobsTest.findText(mApp.activity().getWindow().getDecorView(), "New (" + orders + ")") != null);
        tapStatusButton(StatusFilter.NotPrepared, order, R.id.order_status_button);
        tapStatusButton(StatusFilter.Preparing, order, R.id.order_status_button);
        SignedInApp.idleUntil(() -> rowOf(column(StatusFilter.ReadyToPickup), order) >= 0);
        assertEquals(Shipping.Status.ReadyToDeliver.getId(), new Select().from(DBOrder.class)
                .where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().shippingStatusId.intValue());

        // A step back returns it to the kitchen's column.
        tapStatusButton(StatusFilter.ReadyToPickup, order, R.id.previous_stage_icon);
        SignedInApp.idleUntil(() -> rowOf(column(StatusFilter.Preparing), order) >= 0);
    }

    @Test
    public void aDeliveryOrderTurnedToPickupLosesItsDeliveryFee() throws Exception {
        // A delivery order with its slot and delivery fee, as the order type page leaves it when a fee is quoted.
        orderAtTheRegister("Caesar salad", "Delivery", "Dan Diner");
        DBOrder order = mApp.find(RestaurantFragment.class).getOrder();
        java.sql.Date slot = new java.sql.Date(System.currentTimeMillis() + 3600 * 1000);
        order.setShippingDates(slot, slot, slot);
        DBOrder.DeliveryFeeInfo fee = new DBOrder.DeliveryFeeInfo();
        fee.amount = 4;
        fee.name = "Delivery fee";
        fee.sku = "DR-01";
        order.applyDeliveryFee(fee);
        assertNotNull(order.getDeliveryFeeItem());

        // The cart's options: the order type.
        OrderTypeFragment form = openOrderTypePage();
        OptionFormItem date = form.getView().findViewById(R.id.shipping_date_item);
        OptionFormItem time = form.getView().findViewById(R.id.shipping_time_item);
        SignedInApp.idleUntil(() -> time.getValue() != null);
        // The time list is looked at and left with no time taken; then Pickup, its first day and time.
        time.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        SignedInApp.idle(500);
        RestaurantJobsTest.tap(form.getView(), "Pickup");
        pick(date, true);
        pick(time, true);
        form.getNavigationItem().getRightButton().performClick();
        SignedInApp.idleUntil(() -> "Pickup".equals(String.valueOf(order.getOrderType())));

        assertNull(order.getDeliveryFeeItem());
    }

    @Test
    public void aSlotsFeeThatComesBackWhileTheCustomerListIsOpenDoesNotKeepLaterFeesWaiting() throws Exception {
        // A delivery order's order type page: its first day and time are picked, and that slot's fee is quoted.
        orderAtTheRegister("Caesar salad", "Delivery", "Dan Diner");
        OrderTypeFragment form = openOrderTypePage();
        OptionFormItem time = form.getView().findViewById(R.id.shipping_time_item);
        TextViewFormItem fee = form.getView().findViewById(R.id.shipping_fee);
        String calculating = mApp.activity().getString(R.string.delivery_fee_calculating);
        String notCalculated = mApp.activity().getString(R.string.delivery_fee_not_calculated);
        SignedInApp.idleUntil(() -> time.getValue() != null && !calculating.equals(fee.getValue()));

        // The time is taken again and, before its fee comes back, the customer row opens the customer list over the page.
        Object slot = time.getValue();
        time.setValue(null);
        time.setValue(slot);
        assertEquals(calculating, fee.getValue());
        form.getView().findViewById(R.id.customer_picker_item).performClick();
        form.getParentFragmentManager().executePendingTransactions();
        assertNull(form.getView());
        Fragment customers = form.getNavigationFragment().getTopFragment();
        assertTrue(customers instanceof CustomerListFragment);
        SignedInApp.idleUntil(() -> customers.getView() != null);
        SignedInApp.idle(3000); // the fee comes back meanwhile

        // Back on the page, a day and time are picked: their fee is asked and quoted.
        ((CustomerListFragment) customers).getNavigationItem().getLeftButton().performClick();
        SignedInApp.idleUntil(() -> form.getView() != null);
        OptionFormItem newDate = form.getView().findViewById(R.id.shipping_date_item);
        OptionFormItem newTime = form.getView().findViewById(R.id.shipping_time_item);
        TextViewFormItem newFee = form.getView().findViewById(R.id.shipping_fee);
        pick(newDate, true);
        pick(newTime, true);
        SignedInApp.idleUntil(() -> !calculating.equals(newFee.getValue()) && !notCalculated.equals(newFee.getValue()));
    }

    @Test
    public void aDeliveryOrderIsTakenAtTheRegisterAndSentToTheKitchen() throws Exception {
        View screen = lemonadeForDelivery();
        mApp.activity().findViewById(R.id.sendOrderToKitchenButton).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("isOnHold = 1").exists());

        DBOrder order = new Select().from(DBOrder.class).where("isOnHold = 1").executeSingle();
        assertEquals(Shipping.Type.Deliver, order.getShippingOption());
        assertEquals("Delivery", order.getOrderType().toString());
        assertEquals("Lemonade", order.getItems().get(0).name);
    }

    /** At the bistro's register: a lemonade, the order type Delivery; the screen. */
    private View lemonadeForDelivery() {
        mApp.syncNow();
        RestaurantJobsTest.openModule(mApp, "Register");
        View screen = mApp.activity().getWindow().getDecorView();
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(screen, "Lemonade") != null);
        RestaurantJobsTest.tap(screen, "Lemonade");
        mApp.activity().findViewById(R.id.orderTypeItem).performClick();
        SignedInApp.idleUntil(() -> mApp.find(BaseOrderTypesFragment.class) != null);
        ListView types = mApp.find(BaseOrderTypesFragment.class).getView().findViewById(R.id.list_view);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).toString().equals("Delivery")) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
            }
        }
        return screen;
    }

    /** At the bistro's register: the product, the order type and the customer (the cart's customer row opens the customer list); the screen. */
    private View orderAtTheRegister(String product, String orderType, String customer) {
        mApp.syncNow();
        RestaurantJobsTest.openModule(mApp, "Register");
        View screen = mApp.activity().getWindow().getDecorView();
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(screen, product) != null);
        RestaurantJobsTest.tap(screen, product);
        DBOrder order = mApp.find(RestaurantFragment.class).getOrder();
        mApp.activity().findViewById(R.id.orderTypeItem).performClick();
        SignedInApp.idleUntil(() -> mApp.find(BaseOrderTypesFragment.class) != null);
        ListView types = mApp.find(BaseOrderTypesFragment.class).getView().findViewById(R.id.list_view);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).toString().equals(orderType)) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
            }
        }
        pickCustomer(order, customer);
        return screen;
    }

    /** The cart's customer row opens the customer list; the customer is picked for the order. */
    private void pickCustomer(DBOrder order, String customer) {
        ListView cart = mApp.find(ShoppingCartFragment.class).getView().findViewById(R.id.list_view);
        cart.performItemClick(cart.getAdapter().getView(0, null, cart), 0, 0);
        SignedInApp.idleUntil(() -> mApp.find(CustomerListFragment.class) != null
                && ((ListView) mApp.find(CustomerListFragment.class).getView().findViewById(R.id.listView)).getCount() > 1);
        ListView customers = mApp.find(CustomerListFragment.class).getView().findViewById(R.id.listView);
        for (int i = 0; i < customers.getCount(); i++) {
            Cursor row = (Cursor) customers.getItemAtPosition(i);
            if (customer.equals(row.getString(row.getColumnIndex("fullName")))) {
                customers.performItemClick(customers.getAdapter().getView(i, null, customers), i, customers.getItemIdAtPosition(i));
                break;
            }
        }
        SignedInApp.idleUntil(() -> order.getCustomer() != null && customer.equals(order.getCustomer().fullName));
    }

    /** Charge; at the day's first sale the drawer is opened on no cash. */
    private void charge(View screen) {
        RestaurantJobsTest.tap(screen, mApp.activity().getString(R.string.register_charge));
        SignedInApp.idleUntil(() -> mApp.find(DrawerDialog.class) != null);
        mApp.find(DrawerDialog.class).getView().findViewById(R.id.openDrawerButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /** Charge, paid in cash, and the order finished. */
    private void payInCash(View screen, DBOrder order) {
        RestaurantJobsTest.tap(screen, mApp.activity().getString(R.string.register_charge));
        SignedInApp.idleUntil(() -> mApp.find(OrderPaymentsFragment.class) != null);
        View page = mApp.find(OrderPaymentsFragment.class).getView();
        GridView methods = page.findViewById(R.id.paymentMethodsGridView);
        for (int i = 0; i < methods.getCount(); i++) {
            if (methods.getItemAtPosition(i).toString().startsWith("Cash@")) {
                methods.performItemClick(methods.getAdapter().getView(i, null, methods), i, i);
            }
        }
        page.findViewById(R.id.paymentCompleteButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(OrderFinalizeFragment.class) != null);
        mApp.find(OrderFinalizeFragment.class).getView().findViewById(R.id.orderCompleteButton).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ? AND balance = 0 AND isOnHold = 0", order.mobileId).exists());
    }

    /** The pickup module's "show unfulfilled" (orders of any date). */
    private void showUnfulfilledOrders() {
        CheckBox unfulfilled = mApp.activity().findViewById(R.id.show_unfulfilled_check_box);
        if (!unfulfilled.isChecked()) {
            unfulfilled.performClick();
        }
    }

    /**
     * The back office assigns the order to the signed-in driver (no screen of the app assigns one):
     * the stand-in's shipping call, as UpdateShippingDetailsTask makes it.
     */
    private void assignToTheSignedInDriver(DBOrder order) throws Exception {
        assertTrue(mApp.serverCall("pos/order/shipping", "{\"orderMobileId\": " + order.mobileId + ", \"deliveryEmployeeId\": "
                + UserSession.getInstance().getCurrentUserId() + "}").startsWith("{\"isSuccess\": true"));
    }

    /** Picks the first option of the list (a tap on the field first, when asked). */
    private static void pick(OptionFormItem field, boolean tap) {
        if (tap) {
            field.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        SignedInApp.idleUntil(() -> !field.getOptionModels().isEmpty());
        field.setValue(field.getOptionModels().get(0));
    }

    /** Opens the option list and taps the option with this text. */
    /** Types into an address item and taps the maps stand-in's first suggestion, which reads suggestion. */
    public static void pickAddressSuggestion(TextInputFormItem street, String typed, String suggestion) {
        // its window has the focus, as on a device once the dialogs over it are gone (here none gets it back)
        ReflectionHelpers.callInstanceMethod(street.getRootView().getParent(), "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        SignedInApp.tapWhereItShows(street.getEditText());
        street.getEditText().setText(typed);
        AutoCompleteTextView field = (AutoCompleteTextView) street.getEditText();
        SignedInApp.idleUntil(field::isPopupShowing);
        ListView suggestions = ReflectionHelpers.<ListPopupWindow>getField(field, "mPopup").getListView();
        SignedInApp.idleUntil(() -> suggestions.getChildCount() > 1);
        assertEquals(suggestion, ((TextView) suggestions.getChildAt(0)).getText().toString());
        SignedInApp.tapWhereItShows(suggestions.getChildAt(0));
    }

    public static void pick(OptionFormItem field, String text) {
        field.open();
        Spinner spinner = field.getSpinner();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), i, spinner.getItemIdAtPosition(i));
            }
        }
        assertEquals(text, String.valueOf(field.getValue()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDeliveryOrderPaidAtTheRegisterShowsInTheDeliveryColumn() throws Exception {
        View screen = lemonadeForDelivery();
        RestaurantJobsTest.tap(screen, "Mushroom risotto");
        DBOrder order = mApp.find(RestaurantFragment.class).getOrder();
        // The customer: the cart's customer row opens the customer list.
        pickCustomer(order, "Dan Diner");

        // Charge: at the day's first sale the drawer is opened on no cash; then the delivery's address is asked.
        charge(screen);
        SignedInApp.idleUntil(() -> mApp.find(OrderTypeFragment.class) != null && SignedInApp.alert() != null);
        SignedInApp.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OrderTypeFragment form = mApp.find(OrderTypeFragment.class);
        SignedInApp.idleUntil(() -> ((OptionFormItem) form.getView().findViewById(R.id.shipping_time_item)).getValue() != null);
        // The street typed: the maps stand-in's suggestions show under it; the one tapped fills the street, city, zip, state and country.
        TextInputFormItem street = form.getView().findViewById(R.id.address1_item);
        pickAddressSuggestion(street, "12 Harb", "12 Harbour Road, Springfield, NY 10002, US");
        TextInputFormItem zip = form.getView().findViewById(R.id.zip_item);
        SignedInApp.idleUntil(() -> "10002".equals(zip.getValue()));
        assertEquals("12 Harbour Road", street.getValue());
        assertEquals("Springfield", form.getView().<TextInputFormItem>findViewById(R.id.city_item).getValue());
        assertEquals("New York", String.valueOf(form.getView().<OptionFormItem>findViewById(R.id.state_item).getValue()));
        assertEquals("United States", String.valueOf(form.getView().<OptionFormItem>findViewById(R.id.country_item).getValue()));
        // Get ETA, tapped where it shows beside the address: the time and distance from the bistro (the stand-in's 1054 m at 40 km/h)
        mApp.screenshot("delivery-address");
        SignedInApp.tapWhereItShows(form.getView().findViewById(R.id.get_eta_button));
        TextView eta = form.getView().findViewById(R.id.eta_info_text_view);
        SignedInApp.idleUntil(() -> eta.isShown() && eta.getText().toString().equals("1 minute  | 0.7 mi"));
        Rect shown = new Rect(); // under the address, in the window as it is
        assertTrue(eta.getGlobalVisibleRect(shown) && shown.height() == eta.getHeight());
        mApp.screenshot("delivery-eta");
        // A new address clears the delivery slot: the first date and time are picked again.
        pick(form.getView().findViewById(R.id.shipping_date_item), true);
        pick(form.getView().findViewById(R.id.shipping_time_item), true);
        // Done is refused while the slot's fee is asked from the server: tapped again until it closes.
        SignedInApp.idleUntil(() -> form.getNavigationItem().getRightButton().performClick() && "12 Harbour Road".equals(order.getShippingInfo().address));

        // Charge again, paid in cash.
        payInCash(screen, order);

        // The kitchen's column of new orders holds it (unfulfilled orders of any date are shown).
        mApp.open(Module.Type.DELIVERY_PICKUP_ORDERS);
        showUnfulfilledOrders();
        SignedInApp.idleUntil(() -> rowOf(column(StatusFilter.NotPrepared), order) >= 0);
        assertEquals(Shipping.Type.Deliver, new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().getShippingOption());
        SignedInApp.idleUntil(() -> column(StatusFilter.NotPrepared).getHeight() > 0); // the column shows its rows

        // The kitchen starts it and makes it ready; the register's sync sends that on.
        tapStatusButton(StatusFilter.NotPrepared, order, R.id.order_status_button);
        tapStatusButton(StatusFilter.Preparing, order, R.id.order_status_button);
        SignedInApp.idleUntil(() -> rowOf(column(StatusFilter.ReadyToPickup), order) >= 0);
        mApp.syncNow();
        // Assigned to its driver; the pickup module's reload brings the assignment.
        assignToTheSignedInDriver(order);
        mApp.activity().findViewById(R.id.reload_button).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ? AND deliveryEmployeeId IS NOT NULL", order.mobileId).exists());

        // The driver's screens (the "delivery" config): the row's button takes it out, en route and delivered, each confirmed.
        // (The device's location is off: en route goes without an arrival estimate, after a warning.)
        LocationManager location = (LocationManager) mApp.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DeliveryModuleFragment driver = new DeliveryModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, driver).commitNow();
        ListView list = driver.getDeliveryOrdersFragment().getView().findViewById(R.id.listView);
        for (Shipping.Status status : new Shipping.Status[]{Shipping.Status.Delivering, Shipping.Status.EnRoute, Shipping.Status.Delivered}) {
            SignedInApp.idleUntil(() -> list.getChildCount() == 1);
            if (status == Shipping.Status.Delivering) { // not tapped yet: the row shows no highlight
                assertNull(list.getChildAt(0).getBackground().getCurrent());
            }
            if (status == Shipping.Status.Delivered) { // en route: the row and its page offer Navigate
                list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
                SignedInApp.idle(500);
                mApp.screenshot("delivery_driver");
                assertNotNull(RestaurantJobsTest.findText(list.getChildAt(0), "Navigate"));
                // the tapped row shows the en route highlight
                assertEquals(0xFFC8E6C9, ((GradientDrawable) list.getChildAt(0).getBackground().getCurrent()).getColor().getDefaultColor());
            }
            RestaurantJobsTest.tap(list.getChildAt(0), status.getActionName(Shipping.Type.Deliver));
            SignedInApp.idleUntil(() -> SignedInApp.alert() != null && SignedInApp.alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0);
            confirmStatus(order, status.getId());
        }
        SignedInApp.idleUntil(() -> list.getCount() == 0); // delivered: among the completed ones
    }

    /** Taps the order's row in the driver's list, then the menu and its entry of that text. */
    private void menuOfRow(ListView list, String entry) {
        SignedInApp.idleUntil(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        SignedInApp.idle(300);
        menu(entry);
    }

    /** Taps the driver's menu (⋮) and its entry of that text. */
    private void menu(String entry) {
        ((ViewGroup) mApp.activity().findViewById(R.id.moduleRootActionsLayout)).getChildAt(0).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        ShadowAlertDialog menu = shadowOf(SignedInApp.alert());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(entry));
        SignedInApp.idle(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void optimizeRoutePutsTheDeliveriesInTheMapsOrder() throws Exception {
        soupForTheDriver(Shipping.Status.EnRoute, "12 Harbour Road"); // the driver is on the way there: the route starts there
        soupForTheDriver(Shipping.Status.Delivering, "77 Oak Avenue");
        soupForTheDriver(Shipping.Status.Delivering, "9 Elm Street");
        soupForTheDriver(Shipping.Status.Delivering, "3 Lake Drive");
        mApp.syncNow();
        DeliveryModuleFragment driver = new DeliveryModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, driver).commitNow();
        ListView list = driver.getDeliveryOrdersFragment().getView().findViewById(R.id.listView);
        SignedInApp.idleUntil(() -> list.getChildCount() == 4);
        SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // the register's database service notice, read

        // ⋮ > Optimize route, to the destination offered (the bistro): the stand-in orders the stops nearest first from 12 Harbour Road.
        menu(mApp.activity().getString(R.string.optimize_route));
        SignedInApp.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> new Select().from(DBOrderDeliveryInfo.class).count() == 3);
        SignedInApp.idle(500);
        mApp.screenshot("delivery-route");
        String[] stops = new String[4];
        for (int i = 0; i < 4; i++) {
            stops[i] = ((TextView) list.getChildAt(i).findViewById(R.id.order_address_text_view)).getText().toString();
        }
        assertEquals(Arrays.asList("12 Harbour Road", "9 Elm Street", "3 Lake Drive", "77 Oak Avenue"), Arrays.asList(stops));
        // the route line runs from the first stop to the last: none above the first, none below the last
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.route_line_top).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.route_line_bottom).getVisibility());
    }

    @Test
    public void theDriverMarksAnUndeliverableOrderDelivered() throws Exception {
        DBOrder order = soupForTheDriver(Shipping.Status.Delivering, "5 Elm Street");
        mApp.syncNow();
        DeliveryModuleFragment driver = new DeliveryModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, driver).commitNow();
        ListView list = driver.getDeliveryOrdersFragment().getView().findViewById(R.id.listView);

        // Undeliverable asks for a reason; the order then leaves the open orders.
        menuOfRow(list, Shipping.Status.Undeliverable.toString());
        AlertDialog reason = SignedInApp.alert();
        ((EditText) shadowOf(reason).getView()).setText("Nobody at home");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> list.getCount() == 0);

        // Among the completed ones its menu offers Delivered.
        pick(driver.getDeliveryOrdersFragment().getView().findViewById(R.id.order_status_option_item), mApp.activity().getString(R.string.completed));
        menuOfRow(list, Shipping.Status.Delivered.toString());
        confirmStatus(order, 4);
        JSONArray orders = new JSONObject(mApp.serverData("orders?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
        Object onServer = null;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optLong("mobileId") == order.mobileId) onServer = orders.getJSONObject(i).get("shippingStatusId");
        }
        assertEquals(4, onServer);
    }

    @Test
    public void enRouteGoesOnWithoutAnEstimateWhenTheDriverDeniesTheLocation() throws Exception {
        DBOrder order = soupForTheDriver(Shipping.Status.Delivering, "5 Elm Street");
        mApp.syncNow();
        // The device's location is on, but the app may not read it yet.
        LocationManager location = (LocationManager) mApp.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(mApp.activity().getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        DeliveryModuleFragment driver = new DeliveryModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, driver).commitNow();
        ListView list = driver.getDeliveryOrdersFragment().getView().findViewById(R.id.listView);
        SignedInApp.idleUntil(() -> list.getChildCount() == 1);

        // En route, confirmed; the app asks for the location and the driver denies it.
        RestaurantJobsTest.tap(list.getChildAt(0), Shipping.Status.EnRoute.getActionName(Shipping.Type.Deliver));
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && SignedInApp.alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0);
        AlertDialog confirm = SignedInApp.alert();
        confirm.getButton(mApp.activity().getString(R.string.app_general_confirm).contentEquals(confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText())
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        SignedInApp.idleUntil(() -> shadowOf(mApp.activity()).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(mApp.activity()).getLastRequestedPermission();
        mApp.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});

        // The status still goes on, only without an arrival estimate.
        SignedInApp.idleUntil(() -> Integer.valueOf(Shipping.Status.EnRoute.getId()).equals(new Select().from(DBOrder.class)
                .where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().shippingStatusId));
    }

    /** Taps Confirm on the alert (on either side of it) and waits for the order's shipping status. */
    private void confirmStatus(DBOrder order, int shippingStatusId) {
        AlertDialog confirm = SignedInApp.alert();
        int button = mApp.activity().getString(R.string.app_general_confirm).contentEquals(confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText())
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        confirm.getButton(button).performClick();
        SignedInApp.idleUntil(() -> Integer.valueOf(shippingStatusId).equals(new Select().from(DBOrder.class)
                .where("mobileId = ?", order.mobileId).<DBOrder>executeSingle().shippingStatusId));
    }
}
