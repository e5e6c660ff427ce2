/*
 * Drives the order, payment, refund, drawer and upload models through Robolectric against a
 * per-company ActiveAndroid database, checking each total against hand-worked cents. The setUp
 * method seeds rows and the session's company and user before any test runs, and tearDown clears
 * the static flags, session ids and caches those tests touch. Most tests start from
 * saleWithDiscount, pay through the cash and pay helpers, and call reload to read the order back
 * from the database. Static settings such as cash rounding and the company cache are shared by
 * every test, so a test that changes one must restore it or clear the cache.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order model as the register drives it, over a company database holding what a sync leaves:
 * a company, a tax category with an 8% tax, products, a discount and the signed-in employee.
 * Expected amounts are worked out by hand from the model's rules: line discounts in cents, line
 * taxes kept to 4 decimals and summed per tax before rounding to cents.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    /**
     * Company id used both for the database connection and for the session, so the seeded rows and
     * the models' lookups meet in one database.
     */
    private static final int COMPANY = 21;
    /**
     * Tolerance for double comparisons; every expected amount is in whole cents, so 0.0001 only
     * absorbs floating-point error.
     */
    private static final double DELTA = 0.0001;

    /**
     * Seeded company row, kept so tests can flip settings such as tax-inclusive pricing or
     * business category and save it again.
     */
    private DBCompany mCompany;
    /**
     * Employee 7, the signed-in user; tests pass it as the approver when voiding.
     */
    private DBEmployee mCashier;

    @Before
    public void setUp() {
        // The company database is connected before the session id is set and before any row is
        // saved, so every save below lands in company 21's database.
        DBManager.connectToCompanyDB(COMPANY);
        UserSession.getInstance().setCurrentCompanyId(COMPANY);
        // Company, tax and tax category caches are cleared before seeding so the models read the
        // rows saved here and not ones held from an earlier test.
        DBCompany.clearCurrentCompanyCache();
        DBTax.clearCache();
        DBTaxCategory.clearCache();

        mCompany = new DBCompany();
        mCompany.id = COMPANY;
        mCompany.registerSettings = "{\"goibp\":true,\"aassp\":true}"; // grouping, cashier as salesperson
        // Saved without relations: only the flat row is needed, and the other seeds below are
        // saved the same way.
        mCompany.saveWithoutRelations();
        DBTaxCategory category = new DBTaxCategory();
        category.id = 1;
        category.saveWithoutRelations();
        DBTax tax = new DBTax();
        tax.id = 1;
        tax.name = "Sales tax";
        // A rate of 8 with isTaxPercentage set means 8%, so 10.99 is taxed 0.8792.
        tax.rate = 8;
        tax.isTaxPercentage = true;
        // Tying the tax to category 1 is what makes every product built by product() taxable,
        // since each one gets taxCategoryId 1.
        tax.taxCategoryId = 1;
        tax.saveWithoutRelations();
        mCashier = new DBEmployee();
        mCashier.id = 7;
        mCashier.saveWithoutRelations();
        // The current user id matches the saved employee, so DBEmployee.getCurrentUser() and
        // getCashier() resolve to id 7.
        UserSession.getInstance().setCurrentUserId(7);
    }

    @After
    public void tearDown() {
        // Cash rounding is a static company switch, so it is turned off here or the next test
        // would give change in five-cent steps.
        DBCompany.setCashRoundingEnabled(false);
        UserSession.getInstance().setCurrentUserId(0);
        UserSession.getInstance().setCurrentCompanyId(0);
        DBEmployee.clearCurrentUserCache();
        DBTax.clearCache();
        DBTaxCategory.clearCache();
        // Disposing ActiveAndroid closes the database, so the next setUp connects again and starts
        // from its own rows.
        ActiveAndroid.dispose();
    }

    /**
     * Saves a product under the given id with tax category 1, so every line it makes is taxed 8%
     * unless the order is tax exempt; the same id saved twice replaces the earlier row.
     */
    private static DBProductService product(int id, double price) {
        DBProductService product = new DBProductService();
        product.id = id;
        product.name = "P" + id;
        product.price = price;
        product.taxCategoryId = 1;
        product.saveWithoutRelations();
        return product;
    }

    /**
     * Saves a discount with the given id; Percentage takes amount as a percent and Amount as money
     * off, as the tests' sums show.
     */
    private static DBDiscount discount(int id, DBDiscount.AmountType type, double amount) {
        DBDiscount discount = new DBDiscount(amount, type, "D" + id, null);
        discount.id = id;
        discount.saveWithoutRelations();
        return discount;
    }

    /** 2 x 10.99 and 1 x 4.50 with 10% off the order. */
    private DBOrder saleWithDiscount() throws Exception {
        // Order built here is not saved; callers save it with saveWithRelations when they need it
        // stored.
        DBOrder order = DBOrder.createEmptyOrder();
        // The cashier is set as salesperson up front, which is why the first line's salesperson is
        // employee 7.
        order.assignSalesPerson(DBEmployee.getCurrentUser(), true); // as the register's new order
        DBProductService food = product(1, 10.99);
        DBOrderItem first = order.addProductService(food, true);
        // Adding the same product a second time is expected to raise the first line to quantity 2
        // rather than add a line, as the assertion below checks.
        order.addProductService(food, true);
        order.addProductService(product(2, 4.50), true);
        // The discount list is wrapped in a mutable ArrayList; 10% on 21.98 gives 2.198, rounded
        // to 2.20, and on 4.50 gives 0.45.
        order.applyDiscounts(new ArrayList<>(Collections.singletonList(discount(1, DBDiscount.AmountType.Percentage, 10))));
        assertEquals("the second add of a product raises the quantity of its line", 2, first.quantity, DELTA);
        return order;
    }

    /**
     * Builds a cash payment of the tendered amount, either paid or refunded; for a sale it then
     * works out change against what the order still owes at the moment of the call.
     */
    private static DBPayment cash(double tendered, DBOrder order, boolean refund) {
        DBPayment payment = PaymentMethodPageFragment.preparePayment(null, PaymentMethod.getPaymentMethodWithType(PaymentMethod.Type.Cash),
                refund ? DBPayment.PaymentStatus.REFUNDED : DBPayment.PaymentStatus.PAID, tendered, 0, tendered, 0);
        if (!refund) {
            // Change is taken from the order's current total to pay, so the helper must run before
            // the payment is set on the order: with 30 against 25.74 it gives 4.26 and leaves
            // paymentAmount at 25.74.
            payment.calculateChangeAmount(payment.paymentAmount, order.getTotalToPay());
        }
        return payment;
    }

    private static void pay(DBOrder order, DBPayment... payments) {
        // setPayments replaces the whole list, so a second call must pass the earlier payments
        // again to keep them.
        order.setPayments(new ArrayList<>(Arrays.asList(payments)));
    }

    private static DBOrder reload(DBOrder order) {
        // The order is dropped from the cache first so findByMobileId reads a new instance from
        // the database and not the object the test already holds.
        order.removeFromCacheWithRelations();
        return DBOrder.findByMobileId(DBOrder.class, order.mobileId);
    }

    @Test
    public void anOrderWithItemsADiscountAndATaxAddsUpLineByLine() throws Exception {
        DBOrder order = saleWithDiscount();

        // 10% of 21.98 = 2.198 -> 2.20 and of 4.50 = 0.45; tax 8% of 19.78 = 1.5824 and of 4.05 =
        // 0.324, summed 1.9064 -> 1.91 (rounding each line first would give 1.90).
        assertEquals(26.48, order.getSubTotalExclTax(), DELTA);
        // 2.20 plus 0.45 gives the order discount of 2.65.
        assertEquals(2.65, order.getDiscount(), DELTA);
        assertEquals(1.91, order.getTaxAmount(), DELTA);
        // 26.48 less 2.65 plus 1.91 gives 25.74.
        assertEquals(25.74, order.getTotal(), DELTA);
        assertEquals(7, (int) order.getItems().get(0).getSalesPerson().id);

        order.saveWithRelations();
        // One DBOrderTax row per tax is expected for the order, found by its mobile id; with a
        // single 8% tax, executeSingle returns it.
        DBOrderTax stored = new Select().from(DBOrderTax.class).where("orderMobileId = ?", order.mobileId).executeSingle();
        assertEquals("Sales tax", stored.name);
        assertEquals(1.91, stored.amount, DELTA);
        // The reloaded total shows the computed total is stored with the order, not only derived
        // in memory.
        assertEquals(25.74, reload(order).total, DELTA);
    }

    @Test
    public void aCashPaymentGivesChangeAndCompletesTheOrder() throws Exception {
        DBOrder order = saleWithDiscount();
        DBPayment payment = cash(30, order, false);
        // 30 tendered less 25.74 owed gives 4.26 change.
        assertEquals(4.26, payment.getChange(), DELTA);
        assertEquals("the payment keeps what was owed", 25.74, payment.paymentAmount, DELTA);

        pay(order, payment);
        // With the full total paid, the balance is exactly zero, which is what isComplete
        // requires.
        assertEquals(0, order.getTotalToPay(), DELTA);
        assertTrue(order.isComplete());
        // The order and its payment are saved before finalizing, the same order the other tests
        // follow.
        order.saveWithRelations();
        order.finalizeAndSave();

        DBOrder saved = reload(order);
        assertTrue(saved.isFinalized());
        // The cashier is the signed-in employee 7 set up in setUp.
        assertEquals(7, saved.getCashier().id.intValue());
        assertEquals(1, saved.getPayments().size());
        assertEquals(4.26, saved.getPayments().get(0).getChange(), DELTA);
        assertEquals(0, saved.getTotalToPay(), DELTA);
        // Adding to a finalized order is expected to throw; the catch then checks the total did
        // not move.
        try {
            order.addProductService(product(2, 4.50), true);
            fail("a finalized order takes no more items");
        } catch (Exception expected) {
            assertEquals(25.74, order.getTotal(), DELTA);
        }
    }

    @Test
    public void cashRoundingGivesChangeInFiveCentStepsAndBooksTheRest() throws Exception {
        // Turned on for this test only; tearDown turns it off again.
        DBCompany.setCashRoundingEnabled(true);
        // Each saleWithDiscount call saves its products and discount again under the same ids and
        // builds a new unsaved order.
        DBPayment payment = cash(30, saleWithDiscount(), false);
        // 4.26 to give: nearest 5 cents is 4.25, the remaining cent is rounding.
        assertEquals(4.25, payment.getChange(), DELTA);
        assertEquals(0.01, payment.getRoundingAmount(), DELTA);

        // Two cents short are written off as rounding and the payment covers the order.
        DBOrder order = saleWithDiscount();
        // 25.69 is 0.05 under 25.74; a full five-cent gap is left owing, so no rounding amount is
        // booked.
        assertEquals("five cents short is not rounding", 0, cash(25.69, order, false).getRoundingAmount(), DELTA);
        DBPayment shortBy2 = cash(25.72, order, false);
        // 25.72 is 0.02 under 25.74; rounding to the nearest five cents covers it, so the
        // shortfall is booked as -0.02 rounding.
        assertEquals(-0.02, shortBy2.getRoundingAmount(), DELTA);
        pay(order, shortBy2);
        // Booked rounding counts toward the payment, so the order reads as complete although 25.72
        // was tendered.
        assertTrue(order.isComplete());

        // Nearest rounding is switched off only around this one payment and switched back at once,
        // since tearDown resets cash rounding but not this flag.
        DBCompany.setCashRoundingToNearestEnabled(false);
        DBPayment roundedUp = cash(30, saleWithDiscount(), false);
        DBCompany.setCashRoundingToNearestEnabled(true);
        // Without nearest rounding, 4.26 goes up to the next step, 4.30, and the extra 0.04 is
        // booked as negative rounding.
        assertEquals(4.30, roundedUp.getChange(), DELTA);
        assertEquals(-0.04, roundedUp.getRoundingAmount(), DELTA);
    }

    @Test
    public void splitPaymentsLeaveTheRemainingBalanceAndOverPaymentDoesNotComplete() throws Exception {
        DBOrder order = saleWithDiscount();
        DBPayment first = cash(10, order, false);
        pay(order, first);
        // 25.74 owed less the 10 cash payment leaves 15.74.
        assertEquals(15.74, order.getTotalToPay(), DELTA);
        assertFalse(order.isComplete());

        // The change is worked out against the 15.74 still owed after the first payment, so paying
        // exactly that gives no change.
        DBPayment second = cash(15.74, order, false);
        // Both payments are passed because pay replaces the list.
        pay(order, first, second);
        assertEquals(0, second.getChange(), DELTA);
        assertTrue(order.isComplete());
        order.saveWithRelations();
        // Removing the payment from the saved order is expected to persist, since the reloaded
        // order owes 15.74 again.
        order.removePayment(second);
        assertEquals("a voided payment is owed again", 15.74, reload(order).getTotalToPay(), DELTA);

        // Made with preparePayment directly rather than the cash helper, so no change is worked
        // out and the whole 30 counts as paid.
        DBPayment over = PaymentMethodPageFragment.preparePayment(null, PaymentMethod.getPaymentMethodWithType(PaymentMethod.Type.CheckMoneyOrder),
                DBPayment.PaymentStatus.PAID, 30, 0, 30, 0);
        pay(order, over);
        // Only the 30 check is in the new list, so 25.74 less 30 leaves -4.26.
        assertEquals(-4.26, order.getTotalToPay(), DELTA);
        assertFalse("only an exact balance completes", order.isComplete());

        order.setPaymentSplitNumber(4);
        // 25.74 over 4 is 6.435, which is rounded to 6.44.
        assertEquals("a quarter of 25.74, in cents", 6.44, order.getChargeTotal(), DELTA);
        // Setting the split number back to null clears the four-way split before the three-way
        // totals are asked for.
        order.setPaymentSplitNumber(null);
        // 25.74 over 3 is exactly 8.58, so all three shares are equal.
        assertEquals(Arrays.asList(8.58, 8.58, 8.58), order.getSplitTotals(3));

        DBOrder small = DBOrder.createEmptyOrder();
        small.setTaxExempt(true);
        small.addProductService(product(3, 1.15), true);
        // 1.15 over 2 is 0.575; the shares are 0.57 and 0.58 so they add back to 1.15.
        assertEquals("the cents add back up", Arrays.asList(0.57, 0.58), small.getSplitTotals(2));

        // A check split in three bills: the first bill takes the odd cent.
        DBOrder check = DBOrder.createEmptyOrder();
        // Tax exempt keeps the check at an even 10.00 before the split.
        check.setTaxExempt(true);
        check.addProductService(product(4, 10), true);
        check.isSplit = true;
        check.setCheckSplitCount(3);
        // 10.00 over 3 is 3.333; bill 0 takes 3.34 and bill 2 takes 3.33, which adds to 10.00 with
        // the remaining bill.
        assertEquals(3.34, check.createBillInfo(0).chargeTotal, DELTA);
        assertEquals(3.33, check.createBillInfo(2).chargeTotal, DELTA);
    }

    @Test
    public void anEmptyOrderIsNotCompleteAndDoesNotValidate() {
        DBOrder order = DBOrder.createEmptyOrder();
        // Recalculating an order with no items gives a total of zero, not an error.
        order.onOrderChanged();
        assertEquals(0, order.getTotal(), DELTA);
        assertFalse(order.isComplete());
        try {
            // validate signals the problem through OrderInvalidException, whose type names the
            // reason.
            order.validate();
            fail("an empty cart does not validate");
        } catch (DBOrder.OrderInvalidException e) {
            assertEquals(DBOrder.OrderInvalidException.Type.CartIsEmpty, e.getType());
        }
    }

    @Test
    public void quantityAndPriceChangesOfALineAreRecalculated() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem item = order.addProductService(product(1, 10.99), true);
        // 10.99 plus its 0.8792 tax is 11.8692, shown as 11.87.
        assertEquals(11.87, order.getTotal(), DELTA); // 10.99 + 0.8792

        item.quantity = 3;
        // The line is recalculated before the order, so the order sums the line's new quantity;
        // changing the quantity alone leaves the totals as they were.
        item.onItemChanged();
        order.onOrderChanged();
        assertEquals(32.97, order.getSubTotalExclTax(), DELTA);
        assertEquals(2.64, order.getTaxAmount(), DELTA); // 2.6376
        // 32.97 plus 2.64 tax gives 35.61.
        assertEquals(35.61, order.getTotal(), DELTA);

        // The new price again needs both the line and the order recalculated before the totals
        // show it.
        item.setPrice(9.99, true);
        item.onItemChanged();
        order.onOrderChanged();
        assertEquals(29.97, order.getSubTotalExclTax(), DELTA);
        // 3 times 9.99 is 29.97, tax 2.3976 rounds to 2.40, total 32.37.
        assertEquals(32.37, order.getTotal(), DELTA); // tax 2.3976

        // Removing the only line brings the order back to zero.
        order.removeItem(item);
        assertEquals(0, order.getTotal(), DELTA);
    }

    @Test
    public void anItemDiscountComesOffBeforeTheOrderDiscountAndAmountsSplitByShare() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem discounted = order.addProductService(product(1, 10), true);
        discounted.quantity = 2;
        // An Amount discount of 5 comes off the line's 20.00, leaving 15.00 for the order discount
        // to work on.
        discounted.setItemLevelDiscountsToApply(new ArrayList<>(Collections.singletonList(discount(2, DBDiscount.AmountType.Amount, 5))));
        // The line is recalculated so the item discount is in place before the order discount is
        // applied.
        discounted.onItemChanged();
        DBOrderItem plain = order.addProductService(product(2, 10), true);
        order.applyDiscounts(new ArrayList<>(Collections.singletonList(discount(1, DBDiscount.AmountType.Percentage, 10))));

        // 20.00 - 5.00 = 15.00, 10% of it 1.50; 10% of 10.00 is 1.00; tax 8% of 13.50 + 9.00.
        assertEquals(6.50, discounted.getDiscountAmount(), DELTA);
        assertEquals(1.00, plain.getDiscountAmount(), DELTA);
        // Taxable amounts are 13.50 and 9.00; 8% of 22.50 is 1.80.
        assertEquals(1.80, order.getTaxAmount(), DELTA);
        // 30.00 less 7.50 of discounts plus 1.80 tax gives 24.30.
        assertEquals(24.30, order.getTotal(), DELTA);

        // A 10.00 order amount over three equal lines: 3.33, 3.33 and the rest, 3.34.
        DBOrder split = DBOrder.createEmptyOrder();
        for (int id = 3; id <= 5; id++) {
            split.addProductService(product(id, 10), true);
        }
        // A 10.00 discount spread over three 10.00 lines by share gives each 3.333; rounding
        // leaves one cent for the last share.
        split.applyDiscounts(new ArrayList<>(Collections.singletonList(discount(3, DBDiscount.AmountType.Amount, 10))));
        List<Double> shares = new ArrayList<>();
        for (DBOrderItem item : split.getItems()) {
            shares.add(item.getDiscountAmount());
        }
        // Shares are sorted so the check does not depend on which line takes the odd cent.
        Collections.sort(shares);
        assertEquals(Arrays.asList(3.33, 3.33, 3.34), shares);
        // 30.00 less 10.00 is 20.00, plus 8% tax of 1.60 gives 21.60.
        assertEquals(21.60, split.getTotal(), DELTA);

        // A product closed to manual discounts leaves the whole amount to the other line.
        DBProductService closed = product(6, 10);
        // The flag is set after product() has saved the row, so it is saved again here for the
        // order to see it.
        closed.isAffectedByManualDiscounts = false;
        closed.saveWithoutRelations();
        DBOrder mixed = DBOrder.createEmptyOrder();
        DBOrderItem full = mixed.addProductService(closed, true);
        DBOrderItem open = mixed.addProductService(product(7, 10), true);
        mixed.applyDiscounts(new ArrayList<>(Collections.singletonList(discount(4, DBDiscount.AmountType.Amount, 4))));
        // The closed line takes no share, so the other line takes the full 4.00.
        assertEquals(0, full.getDiscountAmount(), DELTA);
        assertEquals(4, open.getDiscountAmount(), DELTA);
    }

    @Test
    public void anAutomatedQuantityDiscountComesAndGoesWithTheQuantity() throws Exception {
        // A 10% discount that is meant to apply itself once the quantity condition in its settings
        // holds; the settings string's fields are read by the discount model.
        DBDiscount threeOrMore = discount(5, DBDiscount.AmountType.Percentage, 10);
        threeOrMore.isAutomationEnabled = true;
        threeOrMore.availableOnRegister = true;
        threeOrMore.automationType = DBDiscount.AutomationType.QuantityBased.getValue();
        threeOrMore.automationSettings = "{\"type\":1,\"minQuantity\":3,\"conditionCheckMode\":3}";
        threeOrMore.saveWithoutRelations();
        DBOrder order = DBOrder.createEmptyOrder();
        // Tax exempt so the totals are whole amounts: 10, 27, 20.
        order.setTaxExempt(true);
        DBOrderItem item = order.addProductService(product(1, 10), true);
        assertEquals(10, order.getTotal(), DELTA);

        item.quantity = 3;
        item.onItemChanged();
        order.onOrderChanged();
        // At quantity 3 the automatic 10% applies, 3.00 off 30.00, leaving 27.
        assertEquals(3, item.getDiscountAmount(), DELTA);
        assertEquals(27, order.getTotal(), DELTA);

        item.quantity = 2;
        item.onItemChanged();
        order.onOrderChanged();
        // Dropping back to 2 removes the automatic discount again on the next recalculation.
        assertEquals(0, item.getDiscountAmount(), DELTA);
        assertEquals(20, order.getTotal(), DELTA);
    }

    @Test
    public void taxExemptOrdersAndTaxInclusivePricesTakeNoTaxOnTop() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(product(1, 10.99), true);
        // Exemption is set after the line is added and still takes the tax off the existing line.
        order.setTaxExempt(true);
        assertEquals(0, order.getTaxAmount(), DELTA);
        assertEquals(10.99, order.getTotal(), DELTA);
        order.setTaxExempt(false);
        // Lifting the exemption brings back 10.99 times 1.08, 11.8692, shown as 11.87.
        assertEquals(11.87, order.getTotal(), DELTA);

        // The cache is cleared after saving so the next order sees the tax-inclusive setting.
        mCompany.isPriceIncludeTax = true;
        mCompany.saveWithoutRelations();
        DBCompany.clearCurrentCompanyCache();
        DBOrder inclusive = DBOrder.createEmptyOrder();
        inclusive.addProductService(product(2, 10.80), true);
        // 10.80 divided by 1.08 is 10.00, so 0.80 of the price is tax and the total stays at
        // 10.80.
        assertEquals("10.80 holds 10.00 and 8% of it", 0.80, inclusive.getTaxAmount(), DELTA);
        assertEquals(10.80, inclusive.getTotal(), DELTA);
    }

    @Test
    public void feesComeFirstAndAreTaxedWithTheItem() throws Exception {
        DBTax bagFee = new DBTax();
        bagFee.id = 2;
        // Without isTaxPercentage the rate is money per unit: 0.10 on 3 units gives 0.30.
        bagFee.rate = 0.10; // per unit
        bagFee.taxCategoryId = 1;
        bagFee.taxType = DBTax.Type.Fee.getValue();
        bagFee.saveWithoutRelations();
        DBTax serviceFee = new DBTax();
        serviceFee.id = 3;
        // With isTaxPercentage set, 2% of 30.00 gives 0.60.
        serviceFee.rate = 2;
        serviceFee.isTaxPercentage = true;
        serviceFee.taxCategoryId = 1;
        serviceFee.taxType = DBTax.Type.Fee.getValue();
        serviceFee.saveWithoutRelations();
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem item = order.addProductService(product(1, 10), true);
        item.quantity = 3;
        item.onItemChanged();
        order.onOrderChanged();
        // fees 0.30 + 0.60, then 8% of 30.90 = 2.472
        assertEquals(3.37, order.getTaxAmount(), DELTA);
        assertEquals(33.37, order.getTotal(), DELTA);
        // One order tax row each for the two fees and the sales tax.
        assertEquals(3, order.getOrderTaxes().size());
    }

    @Test
    public void aRestaurantOrderIsTaxedByItsOrderType() throws Exception {
        // Switching the company to a full-service restaurant is what makes the order type decide
        // the tax category; the cache is cleared so new orders see it.
        mCompany.businessCategoryId = DBCompany.BusinessType.FullServiceRestaurant.getTypeId();
        mCompany.saveWithoutRelations();
        DBCompany.clearCurrentCompanyCache();
        DBTaxCategory takeoutCategory = new DBTaxCategory();
        takeoutCategory.id = 2;
        takeoutCategory.saveWithoutRelations();
        DBTax takeoutTax = new DBTax();
        takeoutTax.id = 5;
        takeoutTax.rate = 5;
        takeoutTax.isTaxPercentage = true;
        takeoutTax.taxCategoryId = 2;
        takeoutTax.saveWithoutRelations();
        DBOrderType dineIn = new DBOrderType();
        dineIn.id = 1;
        dineIn.isDefault = true;
        dineIn.availableOnRegister = true;
        dineIn.saveWithoutRelations();
        DBOrderType takeOut = new DBOrderType();
        takeOut.id = 2;
        takeOut.availableOnRegister = true;
        takeOut.saveWithoutRelations();
        // Maps product 2 to tax category 1 under dine-in and to category 2 under take-out, the
        // loop index serving as both ids.
        for (int type = 1; type <= 2; type++) {
            DBProductTaxCategoryMap map = new DBProductTaxCategoryMap();
            map.productId = 2;
            map.orderTypeId = type;
            map.taxCategoryId = type;
            map.saveWithoutRelations();
        }
        // The restaurant order picks the default order type, dine-in, id 1.
        DBOrder meal = DBOrder.createEmptyRestaurantOrder();
        assertEquals(1, meal.orderTypeId.intValue());
        meal.addProductService(product(2, 10), true);
        // Dine-in uses category 1 at 8%: 10.00 becomes 10.80.
        assertEquals(10.80, meal.getTotal(), DELTA);
        meal.setOrderType(takeOut);
        // Take-out switches to category 2 at 5%: the same 10.00 becomes 10.50.
        assertEquals(10.50, meal.getTotal(), DELTA);
        takeOut.saveWithoutRelations(); // drops the cached order types before other tests
    }

    @Test
    public void voidingALineAndThenTheOrderRecordsWhatWasVoided() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem kept = order.addProductService(product(1, 10), true);
        DBOrderItem voided = order.addProductService(product(2, 5), true);
        // Saved first so the void reports and the deleted flags below refer to stored rows.
        order.saveWithRelations();
        DBVoidReason reason = new DBVoidReason();
        reason.id = 4;
        reason.name = "Wrong item";

        // Voiding removes the line from the order's items and records who voided it and why.
        order.voidItem(voided, reason, mCashier);
        assertEquals(Collections.singletonList(kept), order.getItems());
        // Only the 10.00 line is left, plus 8% gives 10.80.
        assertEquals(10.80, order.getTotal(), DELTA);
        DBVoidReport lineReport = DBVoidReport.getAllWithEntityMobileId(1, voided.mobileId).get(0);
        assertEquals(1, lineReport.quantity, DELTA);
        assertEquals("Wrong item", lineReport.voidReasonName);
        // The voided line stays in the database, flagged as deleted rather than removed.
        assertTrue(DBOrderItem.findByMobileId(DBOrderItem.class, voided.mobileId).isDeleted);

        // Voiding the whole order marks it deleted and finalized and flags its remaining line
        // deleted too.
        order.voidOrder(reason, mCashier);
        DBOrder saved = reload(order);
        assertTrue(saved.isDeleted);
        assertTrue(saved.isFinalized());
        assertTrue(DBOrderItem.findByMobileId(DBOrderItem.class, kept.mobileId).isDeleted);
        DBVoidReport orderReport = DBVoidReport.getAllWithEntityMobileId(0, order.mobileId).get(0);
        // The order's void report carries the 10.80 left on the order at the time.
        assertEquals(10.80, orderReport.amount, DELTA);
        assertEquals(7, orderReport.approvedByEmployeeId.intValue());
    }

    @Test
    public void aRefundOrderReturnsThePaidAmountsAndClosesTheOriginalForRefunds() throws Exception {
        DBOrder sale = saleWithDiscount();
        // Paying exactly 25.74 leaves no change, so the refund below returns the full paid total.
        pay(sale, cash(25.74, sale, false));
        sale.saveWithRelations();
        sale.finalizeAndSave();
        DBOrder original = reload(sale);
        // Only a finalized, reloaded order is checked for refundability.
        assertTrue(original.isRefundable());

        // The line is picked by quantity, so the test does not depend on the order of items after
        // reload.
        DBOrderItem twoOf = original.getItems().get(0).quantity == 2 ? original.getItems().get(0) : original.getItems().get(1);
        // Refunding one chosen line copies only that line into the refund order.
        DBOrder partial = original.createRefundOrder(Collections.singletonList(twoOf), null, null, false, false);
        assertEquals(1, partial.getItems().size());
        DBOrderItem oneBack = partial.getItems().get(0);
        // Returning one of two units: the refund line's quantity is negative.
        oneBack.quantity = -1;
        oneBack.onItemChanged();
        partial.onOrderChanged();
        // half of the line's 2.20 discount and of its 1.5824 tax
        assertEquals(-1.10, partial.getDiscount(), DELTA);
        assertEquals(-0.79, partial.getTaxAmount(), DELTA);
        // -10.99 plus 1.10 less 0.79 gives -10.68.
        assertEquals(-10.68, partial.getTotal(), DELTA);

        // With no item list, every line of the original is taken into the refund.
        DBOrder refund = original.createRefundOrder(null, null, null, false, false);
        assertTrue(refund.isReturn && refund.isRefund());
        // The refund points back to the original by its mobile id.
        assertEquals(original.mobileId, refund.previousOrderMobileId);
        assertEquals(-26.48, refund.getSubTotalExclTax(), DELTA);
        assertEquals(-2.65, refund.getDiscount(), DELTA);
        assertEquals(-1.91, refund.getTaxAmount(), DELTA);
        assertEquals(-25.74, refund.getTotal(), DELTA);
        for (DBOrderItem item : refund.getItems()) {
            assertNotNull(item.getReturnItem());
            // Each refund line returns the whole quantity of its original line, as a negative
            // quantity.
            assertEquals(-item.getReturnItem().quantity, item.quantity, DELTA);
        }

        // A refunded cash payment skips the change step in the helper.
        pay(refund, cash(25.74, refund, true));
        refund.saveWithRelations();
        refund.finalizeAndSave();
        DBOrder savedRefund = reload(refund);
        // The refund payment is stored as a negative amount.
        assertEquals(-25.74, savedRefund.getPayments().get(0).paymentAmount, DELTA);

        assertEquals(DBOrder.OrderStatus.Refunded, DBOrder.OrderStatus.fromOrder(savedRefund));
        DBOrder after = reload(original);
        // The original stays Complete after the refund; its refund state shows in isRefundable and
        // getReturns.
        assertEquals(DBOrder.OrderStatus.Complete, DBOrder.OrderStatus.fromOrder(after));
        assertFalse("everything was returned", after.isRefundable());
        assertEquals(1, after.getReturns().size());
        for (DBOrderItem item : after.getItems()) {
            // Every original line reports its whole quantity as refunded, so nothing is left to
            // return.
            assertEquals(item.quantity, item.getRefundedQuantity(), DELTA);
        }
    }

    @Test
    public void theDrawerReportAddsUpTheRegistersSalesReturnsAndCash() throws Exception {
        DBCashRegister register = new DBCashRegister();
        // The 100 start-up cash is not part of the expected cash figure asserted below.
        register.startUpCash = 100;
        register.saveWithoutRelations();
        DBOrder sale = saleWithDiscount();
        pay(sale, cash(30, sale, false));
        sale.saveWithRelations();
        sale.finalizeAndSave();

        DBOrder original = reload(sale);
        // The 4.50 line is picked by price, whatever its position after reload.
        DBOrderItem small = original.getItems().get(0).price == 4.50 ? original.getItems().get(0) : original.getItems().get(1);
        DBOrder refund = original.createRefundOrder(Collections.singletonList(small), null, null, false, false);
        // -4.50 less its 0.45 discount, tax -0.324: -4.37
        assertEquals(-4.37, refund.getTotal(), DELTA);
        // The refund pays back exactly the 4.37 refund total.
        pay(refund, cash(4.37, refund, true));
        refund.saveWithRelations();
        refund.finalizeAndSave();
        DBDrawerEntry payout = new DBDrawerEntry();
        // A negative drawer entry counts as a payout of 10.
        payout.amount = -10;
        payout.saveWithoutRelations();

        register.generateCloseDrawerReport();
        // The sale and the refund are both counted as orders.
        assertEquals(2, register.getOrdersCount());
        assertEquals(26.48, register.getSalesSubTotal(), DELTA);
        assertEquals(4.50, register.getReturnsSubTotal(), DELTA);
        // The sale's 2.65 discount less the refund's 0.45 gives 2.20.
        assertEquals(2.20, register.getOrdersDiscount(), DELTA);
        // 1.91 less the refund's 0.324 tax gives 1.59.
        assertEquals(1.59, register.getOrdersTax(), DELTA);
        // Cash taken is 25.74 paid less 4.37 returned, 21.37; the 4.26 change given from 30 is not
        // counted.
        assertEquals(21.37, register.getTotalCashSales(), DELTA);
        assertEquals(4.37, register.getCashReturns(), DELTA);
        assertEquals(10, register.getPayouts(), DELTA);
        // 21.37 less the 10 payout gives 11.37.
        assertEquals("cash taken less the payout", 11.37, register.getExpectedCash(), DELTA);
        assertEquals(21.37, register.getTotalTendered(), DELTA);
    }

    @Test
    public void aFinishedSaleUploadsWithItsChildrenAndTakesTheServerIdIntoThem() throws Exception {
        DBOrder sale = saleWithDiscount();
        pay(sale, cash(30, sale, false));
        sale.saveWithRelations();
        sale.finalizeAndSave();
        DBOrder saved = reload(sale);

        // The upload map carries the children as lists under items, payments and orderTaxes: two
        // lines, one payment and one tax.
        java.util.Map<String, Object> upload = saved.toMapRepresentation();
        assertEquals(2, ((List<?>) upload.get("items")).size());
        assertEquals(1, ((List<?>) upload.get("payments")).size());
        assertEquals(1, ((List<?>) upload.get("orderTaxes")).size());

        // Assigning the server id 500 is expected to reach the stored order and each of its child
        // rows.
        saved.assignPrimaryKey(500);
        assertEquals(500, reload(saved).id.intValue());
        for (Class<? extends com.velmeren.DB.Models.Derivatives.OrderChildObject> child
                : Arrays.asList(DBOrderItem.class, DBPayment.class, DBOrderTax.class)) {
            // Child rows are found by the order's mobile id, so they are checked whether or not
            // they already held a server id.
            List<com.velmeren.DB.Models.Derivatives.OrderChildObject> rows = new Select().from(child).where("orderMobileId = ?", sale.mobileId).execute();
            assertFalse(rows.isEmpty());
            for (com.velmeren.DB.Models.Derivatives.OrderChildObject row : rows) {
                assertEquals(child.getSimpleName(), 500, row.orderId.intValue());
            }
        }
    }

    @Test
    public void aPayLaterBalanceIsPaidOffByAnAdditionalPaymentOnTheOriginalTicket() throws Exception {
        DBOrder sale = saleWithDiscount();
        DBPayment later = PaymentMethodPageFragment.preparePayment(null, PaymentMethod.getPaymentMethodWithType(PaymentMethod.Type.PayLater),
                DBPayment.PaymentStatus.PAID, 15.74, 0, 15.74, 0);
        pay(sale, cash(10, sale, false), later);
        assertTrue(sale.isComplete());
        sale.saveWithRelations();
        // The order is saved on hold first and then resumed before it is finalized.
        sale.saveAsOnHoldAndNotify();
        assertEquals(DBOrder.OrderStatus.OnHold, DBOrder.OrderStatus.fromOrder(reload(sale)));
        DBOrder resumed = reload(sale);
        resumed.resume();
        resumed.finalizeAndSave();
        DBOrder original = reload(sale);
        assertEquals("the promise is the balance, not a payment", 15.74, original.balance, DELTA);
        // Only the cash payment is stored; the 15.74 pay-later amount becomes the balance.
        assertEquals(1, original.getPayments().size());
        assertEquals(DBOrder.OrderStatus.WithBalance, DBOrder.OrderStatus.fromOrder(original));

        // The register's "resume ticket with balance": one unpaid-balance line on a disabled order.
        DBOrder balance = DBOrder.createEmptyOrder();
        balance.setIsAdditionalPayment(true);
        balance.setIsDisabled(true);
        // The balance order is linked to the original through its mobile id.
        balance.previousOrderMobileId = original.mobileId;
        balance.setTaxExempt(true);
        // The line is made without adding it to the order, then given the unpaid-balance source
        // and its price before addItem puts it on the order.
        DBOrderItem line = balance.addProductService(product(3, 1), false, false);
        line.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
        line.setPrice(original.balance);
        balance.addItem(line);
        // Tax exempt, so the 15.74 balance line is the whole amount to pay.
        assertEquals(15.74, balance.getTotalToPay(), DELTA);
        // 20 against 15.74 owed gives 4.26 change.
        pay(balance, cash(20, balance, false));
        balance.saveWithRelations();
        balance.finalizeAndSave();

        DBOrder paidOff = reload(original);
        assertEquals(0, paidOff.balance, DELTA);
        // 10 cash plus the 15.74 taken by the balance order gives 25.74 on the original.
        assertEquals("the payment moves onto the original ticket", 25.74, paidOff.getPaidTotal(), DELTA);
        assertEquals(DBOrder.OrderStatus.Complete, DBOrder.OrderStatus.fromOrder(paidOff));
        // After finalizing, the balance order remains as a row flagged deleted.
        assertTrue(DBOrder.findByMobileId(DBOrder.class, balance.mobileId).isDeleted);
    }

    @Test
    public void aKitSpreadsItsPriceOverFreeComponentsByQuantity() throws Exception {
        DBProductService kit = product(10, 30);
        // The kit flag is set after product() has saved the row, so it is saved again.
        kit.isKit = true;
        kit.saveWithoutRelations();
        DBOrder order = DBOrder.createEmptyOrder();
        order.setTaxExempt(true);
        for (int id = 11; id <= 12; id++) {
            product(id, 0);
            DBKitProductItem link = new DBKitProductItem();
            link.id = id;
            link.kitProductId = 10;
            link.productId = id;
            // The link quantity is the id less 10: product 11 once, product 12 twice.
            link.quantity = id - 10;
            link.saveWithoutRelations();
        }
        // As the register adds a kit: each component with its kit price and quantity.
        for (DBProductService component : kit.getKitProducts()) {
            order.addProductService(component, true);
            component.clearKitValues();
        }
        // 30.00 over 1 + 2 units is 10.00 a unit.
        assertEquals(2, order.getItems().size());
        // 30.00 over 3 units is 10.00 a unit, so the two lines total 30.00.
        assertEquals(30, order.getTotal(), DELTA);
    }

    @Test
    public void aLowestPriceQuantityDiscountTakesTheCheapestLine() throws Exception {
        DBDiscount halfOffCheapest = discount(6, DBDiscount.AmountType.Percentage, 50);
        halfOffCheapest.isAutomationEnabled = true;
        halfOffCheapest.availableOnRegister = true;
        halfOffCheapest.automationType = DBDiscount.AutomationType.QuantityBased.getValue();
        halfOffCheapest.automationSettings = "{\"type\":1,\"minQuantity\":2,\"conditionCheckMode\":2,\"target\":1,\"numberOfItemsToDiscount\":1}";
        halfOffCheapest.saveWithoutRelations();
        DBOrder order = DBOrder.createEmptyOrder();
        order.setTaxExempt(true);
        DBOrderItem dearer = order.addProductService(product(1, 5.50), true);
        // Two lines meet the two-item condition, and of the two only the cheaper 5.00 line is
        // discounted.
        DBOrderItem cheaper = order.addProductService(product(2, 5.00), true);
        assertEquals(0, dearer.getDiscountAmount(), DELTA);
        assertEquals(2.50, cheaper.getDiscountAmount(), DELTA);
        // 5.50 plus 5.00 less 2.50 gives 8.00.
        assertEquals(8.00, order.getTotal(), DELTA);
    }

    @Test
    public void aCashRefundShowsTheWholeAmountToReturnWithoutCashRounding() throws Exception {
        // Cash rounding is off here, so the full 25.74 refunded must show in the details with no
        // five-cent step.
        DBPayment refund = cash(25.74, saleWithDiscount(), true);
        String details = refund.getPaymentDetails(false);
        assertTrue(details, details.contains("Return to customer: 25.74"));
    }
}
