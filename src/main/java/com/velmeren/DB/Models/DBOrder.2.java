package com.velmeren.DB.Models;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Object that holds Order data
 */

@SuppressWarnings("unused")
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column public double tips = 0;
    @Column public double discount;// Absolute order discount
    @Column public double total = 0;

    @Column public boolean isPriceIncludeTax;// Defines if taxes were added to entered price or included in it
    @Column public String customAttributes;
    @Column public Integer orderSourceId;
    @Column public String temporaryOrderId;
    @Column public boolean isPaymentsSplitted;//True if payments should be splitted
    @Column public Integer paymentsSplitNumber; // Number of payments that this order should be divided to
    @Column public Date nextPaymentDate; // Date of the next payment due
    @Column public Boolean isPaymentsSplitFinished; // Within the current split, if there are no more payments due
    @Column public Boolean changesAllowed; // Whether the order may still be changed; null means allowed
    @Column public Integer shippingOptionId; // Order shipping option
    @Column public Integer shippingStatusId; // Status of the whole order shipment

    private OrderCustomAttributes mCustomAttributesCache;
    private List<DBPayment> mPayments;
    private List<DBTip> mTips;
    private List<DBOrder> mDepositOrders; // Other orders with related deposit payments
    private List<DBOrderItem> mItems;
    private List<DBOrderTax> mOrderTaxes;
    private boolean mTaxCalculated; // Whether order taxes were calculated
    /**
     * Starts with every bit except the sign bit set. The methods below clear or set individual
     * bits of this mask.
     */
    private int mCurrentOrderValidationParam = Integer.MAX_VALUE;
    private boolean mIsRainCheckRefund; // Whenever the order triggers rain check
    private boolean mIsHstRebateEligible; // Whenever the order can get HST rebate
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>(); // Applied cart restrictions
    private List<DBDiscount> mPendingDiscounts; // Pending discounts, their ids are kept in custom attributes
    private boolean mIsDiscountsCleared = false; // Order-level discounts were cleared
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>(); // Discounts queued to be applied to the order
    public static class BillInfo {
        public double chargeTotal;
        public double tipsAmount;
        public final int billNumber;
        public List<DBOrderItem> orderItems;
        public List<DBOrderTax> orderTaxes;
        public List<DBPayment> payments;
        public List<DBTip> tips;
        public DBOrder billTempOrder;

        public BillInfo(int billNumber) {
            this.billNumber = billNumber;
        }
    }

    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> discounts = getPendingDiscounts();
        discounts.add(discount);
        setPendingDiscounts(discounts);
    }

    private void setPendingDiscounts(List<DBDiscount> discounts) {
        mPendingDiscounts = discounts;

        List<Integer> ids = null;
        if (discounts != null && !discounts.isEmpty()) {
            ids = ListHelper.select(discounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                @Override
                public Integer getItem(DBDiscount discount) {
                    return discount.id;
                }
            });
        }

        // An empty or null list stores null instead of an empty id list.
        getCustomAttributes().pendingDiscounts = ids;
    }

    public void seDepositOrders(List<DBOrder> orders) {
        mDepositOrders = orders;
    }

    public List<DBOrder> getDepositOrders() {
        return mDepositOrders;
    }

    public Map<Integer, Integer> getAutoDiscountsQuantity() {
        Map<Integer, Integer> quantities = getCustomAttributes().autoDiscountsQuantity;
        // The fresh empty map is not stored here. It lands in the custom attributes only once it
        // is passed to setAutoDiscountsQuantityMap.
        if (quantities == null) {
            return new HashMap<>();
        }

        return quantities;
    }

    public void setAutoDiscountQuantity(DBDiscount discount, Integer quantity) {
        Map<Integer, Integer> quantities = getAutoDiscountsQuantity();
        // A discount with a null id is stored under key 0, so all id-less discounts share one
        // quantity entry.
        int discountId = discount.id == null ? 0 : discount.id;
        quantities.put(discountId, quantity);
        setAutoDiscountsQuantityMap(quantities);
    }

    public void setAutoDiscountsQuantityMap(Map<Integer, Integer> quantities) {
        getCustomAttributes().autoDiscountsQuantity = quantities;
    }

    public void setPrinceIncludeTax(boolean value) {
        isPriceIncludeTax = value;
    }

    public boolean isPriceIncludeTax() {
        return isPriceIncludeTax;
    }

    public void applyRestriction(DBCartRestriction restriction, List<DBOrderItem> affectedItems) {
        // Applying the same restriction again replaces its recorded item list, but items from the
        // earlier call keep the restriction.
        mAppliedRestrictions.put(restriction, affectedItems);

        for (DBOrderItem item : affectedItems) {
            item.applyRestriction(restriction);
        }
    }

    public Map<DBCartRestriction, List<DBOrderItem>> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        // Clears restrictions on every current item, not only the items recorded in the map.
        for (DBOrderItem item : getItems()) {
            item.clearAppliedRestrictions();
        }
    }

    public boolean addAndApplyDiscounts(List<String> codes, boolean allowDuplicates) {
        return addAndApplyDiscounts(codes, getAppliedDiscounts(), allowDuplicates, true);
    }

    public boolean addAndApplyDiscounts(List<String> codes, List<DBDiscount> appliedDiscounts, boolean allowDuplicates, boolean recalculateTotals) {
        boolean discountWasFound = false;
        // With no codes nothing is applied and false is returned. With any codes, applyDiscounts
        // runs even if none of them matched.
        if (codes.isEmpty()) {
            return discountWasFound;
        }

        for (String code : codes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(code);
            if (discount == null) { continue; }

            if (!allowDuplicates) {
                DBDiscount existingDiscount = ListHelper.firstOrDefault(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        // Duplicates are matched by id, and two discounts with null ids count as
                        // the same.
                        return Objects.equals(item.id, discount.id);
                    }
                });

                if (existingDiscount != null) {
                    continue;
                }
            }

            // The caller's list is changed in place.
            appliedDiscounts.add(discount);
            discountWasFound = true;
        }

        applyDiscounts(appliedDiscounts, recalculateTotals);
        return discountWasFound;
    }

    public void applyDiscounts(List<DBDiscount> discounts) {
        applyDiscounts(discounts, true);
    }

    public void applyDiscounts(List<DBDiscount> discounts, boolean recalculateTotals) {
        // Pending discounts are cleared whenever discounts are applied, whether or not the list is
        // empty.
        setPendingDiscounts(null);

        // An empty list clears the queue and order-assigned item discounts. A non-empty list is
        // added to the queue without removing what is already queued.
        if (discounts.isEmpty()) {
            clearOrderLevelDiscounts();
        } else {
            mDiscountsToApply.addAll(discounts);
        }

        if (recalculateTotals) {
            onOrderChanged();
        }
    }

    public void addToAppliedDiscounts(DBDiscount discount) {
        // The applied list is extended and then reapplied, which also clears pending discounts and
        // recalculates totals.
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    private void removeDiscountsWithPredicate(ListHelper.ItemDelegate<DBDiscount, Boolean> predicate) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        // Only the first matching discount is removed.
        DBDiscount discountToRemove = ListHelper.firstOrDefault(appliedDiscounts, predicate);

        if (discountToRemove == null) {
            return;
        }

        appliedDiscounts.remove(discountToRemove);
        applyDiscounts(appliedDiscounts);
    }

    public List<DBDiscount> getDiscountsToApply() {
        return mDiscountsToApply;
    }

    private void clearOrderLevelDiscounts() {
        mIsDiscountsCleared = true;
        mDiscountsToApply.clear();

        for (DBOrderItem item : getItems()) {
            // Only discounts assigned to the order are removed from items. Item-level discounts
            // stay.
            item.clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        }
    }

    public boolean isDiscountsCleared() {
        return mIsDiscountsCleared;
    }

    public int getValidationParam() {
        return mCurrentOrderValidationParam;
    }

    public void setValidationParam(int validationParam) {
        mCurrentOrderValidationParam = validationParam;
    }

    public void excludeFromValidationParam(int param) {
        // Clears only the bits in param. For example, 0b1111 & ~0b0100 leaves 0b1011.
        mCurrentOrderValidationParam &= ~param;
    }

    public void addToValidationParam(int param) {
        mCurrentOrderValidationParam |= param;
    }

    public boolean isRainCheckRefund() { return mIsRainCheckRefund; }

    public void setIsRainCheckRefund(boolean value) {
        mIsRainCheckRefund = value;
    }

    public boolean isHstRebateEligible() {
        return mIsHstRebateEligible;
    }

    public void setHstRebateEligible(boolean value) {
        mIsHstRebateEligible = value;
    }

    public boolean isEligibleForTips() {
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        // Tips are offered only once per order. The exact zero check means any tips amount already
        // set disqualifies the order, as do tipped payments, split payments or an additional
        // payment.
        return tipSettings.tipsEnabled &&
                getPaymentsWithTips().isEmpty() &&
                !isPaymentsSplitted &&
                !isAdditionalPayment() &&
                getTotalToPay() > 0 &&
                getTipEligibleSubTotal() > 0 &&
                tips == 0;
    }

    /**
     * Create a bill for specified split {@code billNumber}
     * @param billNumber - order split bill number
     * @return BillInfo for given {@code billNumber}
     */
    public BillInfo createBillInfo(final int billNumber) {
        BillInfo info = new BillInfo(billNumber);

        info.orderItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            // Items with no split bill number belong to every bill. Tips and payments below are
            // filtered the same way.
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return
                        orderItem.splitBillNumber == null ||
                                Objects.equals(orderItem.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem orderItem : info.orderItems) {
            orderItem.recalculateTotal(true);
        }

        info.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return
                        item.splitBillNumber == null ||
                                Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        info.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return
                        item.splitBillNumber == null ||
                                Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        info.orderTaxes = generateItemsTaxes(info.orderItems, null);
        info.tipsAmount = sumTips(info.tips);

        // This throwaway order holds only this bill's items, tips, payments and taxes so that
        // prepareTotals works out bill-level totals. It shares the raw customAttributes string but
        // has its own empty attribute cache.
        DBOrder billTempOrder = new DBOrder();
        billTempOrder.customAttributes = this.customAttributes;
        billTempOrder.mItems = info.orderItems;
        billTempOrder.mTips = info.tips;
        billTempOrder.mPayments = info.payments;
        billTempOrder.mOrderTaxes = info.orderTaxes;
        billTempOrder.tips = info.tipsAmount;
        billTempOrder.prepareTotals();

        int numberOfSplits = getCheckSplitCount();

        // With a single split the charge total comes straight from the bill's temporary order.
        // With several splits the untipped total is rounded to cents, divided by the payment split
        // number when payments are split, passed through roundToEven, and only then are the bill's
        // tips added. For example, an untipped 30.00 with a payment split of 4 becomes 7.50 before
        // roundToEven.
        if (numberOfSplits == 1) {
            info.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            double notTippedTotalToPay = Money.roundToCents(billTempOrder.calculateTotal(false));
            if (isPaymentsSplitted) {
                notTippedTotalToPay = Money.roundToCents(notTippedTotalToPay / getPaymentSplitNumber());
            }

            // The last argument is true only for bill 0, so the first bill is rounded differently
            // from the others.
            notTippedTotalToPay = Money.roundToEven(notTippedTotalToPay, numberOfSplits, billNumber == 0);
            double notTippedChargeTotal = notTippedTotalToPay;

            info.chargeTotal = Money.add(notTippedChargeTotal, info.tipsAmount);
        }

        info.billTempOrder = billTempOrder;

        return info;
    }

    public OrderCustomAttributes getCustomAttributes() {
        // Parsed once and cached. Changes made through the cache are not written back to the
        // customAttributes string here, and reloadCustomAttributes drops the cache so the next
        // call parses the string again.
        if (mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }

        return mCustomAttributesCache;
    }

    public void reloadCustomAttributes() {
        mCustomAttributesCache = null;
    }

    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts != null) {
            // A payment method with no recorded attempt counts as 0.
            Integer attempt = transactionAttempts.get(paymentMethod.getId());
            if (attempt != null) {
                return attempt;
            }
        }

        return 0;
    }

    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
        }

        Integer paymentMethodId = paymentMethod.getId();
        Integer attempt = transactionAttempts.get(paymentMethodId);
        if (attempt == null) {
            attempt = 0;
        }

        attempt++;
        transactionAttempts.put(paymentMethodId, attempt);
        // Stored back so that a newly created map is kept in the cached attributes.
        getCustomAttributes().transactionAttempts = transactionAttempts;
        return attempt;
    }

    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem orderItem) {
                // Contributes nothing for items that are not prepaid package redemptions, that
                // belong to another package item, or that are the item identified by itemId
                // itself. orderPackageItemId and each item's mobileId must be non-null.
                if (!orderItem.isPrepaidPackageRedemption() ||
                        !orderPackageItemId.equals(orderItem.orderPackageItemId) ||
                        orderItem.mobileId.equals(itemId)) {
                    return 0d;
                }
                return orderItem.redemptionQuantity;
            }
        });
    }

    public boolean hasMemberships() {
        return ListHelper.contains(getItems(), item -> item.getMembershipActivation() != null);
    }

    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }

    public boolean isOnline() {
        return isOnline(orderSourceId);
    }

    public static boolean isUnfulfilled(Integer shippingOptionId, Integer shippingStatusId) {
        int notShippingOptionId = Shipping.Type.None.id;
        List<Integer> notUnfulfilledStatusIds = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId());

        // Unfulfilled only when a real shipping option above None is set and the status is known
        // and not one of the finished statuses listed above.
        return (shippingOptionId != null) &&
                (shippingOptionId > notShippingOptionId) &&
                (shippingStatusId != null) &&
                (!notUnfulfilledStatusIds.contains(shippingStatusId));
    }

    public static boolean isOnline(Integer orderSourceId) {
        // An order with no source is never online.
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    public boolean containsDiscountsWithLimitations() {
        List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts();
        DBOrderDiscount orderDiscount = ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                DBDiscount discount = orderDiscount.getDiscount();
                return discount != null &&
                        discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        });

        return orderDiscount != null;
    }

    public boolean anyDataForHistoricalBasedDiscounts(boolean checkSpecificItems) {
        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            return false;
        }

        final List<DBOrderItem> orderItems = getItems();
        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts();

        for (final DBDiscount discount : automatedDiscounts) {
            DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();
            // Only automated product-bundle discounts count. With checkSpecificItems set, some
            // order item must match the discount's SKU; otherwise any applied product is enough.
            if (automationSettings.type == DBDiscount.AutomationType.ProductBundle) {
                if (checkSpecificItems) {
                    DBOrderItem matchingOrderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return discount.isProductWithSkuApplicable(orderItem.getProductService());
                        }
                    });

                    if (matchingOrderItem != null) {
                        return true;
                    }
                } else {
                    if (!discount.getAppliedProducts().isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    public boolean isChangesAllowed() {
        // Null counts as allowed, so changes are blocked only when the flag is explicitly false.
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean isAllowed) {
        changesAllowed = isAllowed;
    }

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    public void setShippingStatus(Shipping.Status shippingStatus) {
        shippingStatusId = shippingStatus.getId();
        for (DBOrderItem orderItem : getItems()) {
            orderItem.setShippingStatus(shippingStatus);
        }
    }

    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> result = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            if (item.hasEztProCheckIns()) {
                result.add(item);
            }
        }

        return result;
    }

    public static String getNextDefaultOrderNumber() {
        java.util.Date startOfToday = DateUtil.beginningOfDay(DateUtil.now());
        String whereCondition = "createdOn >= ? AND deviceName = ?";
        // createdOn is compared against the start of today in milliseconds, counted only for this
        // device.
        String[] whereConditionParams = new String[] {
                String.format("%s", startOfToday.getTime()),
                ICDevice.getDeviceName()
        };

        int dailyOrderStartCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);

        // Start count plus one plus today's orders on this device. For example, a start count of
        // 100 with 4 orders today gives "105".
        return String.valueOf(dailyOrderStartCount + 1 +
                DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "DBOrder", whereCondition, whereConditionParams)
        );
    }

    public static long getNotProcessedOnlineOrdersCount() {
        // Counts active, not-on-hold e-commerce orders that ship and are not yet shipped.
        From ordersQuery = new Select().from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(String.format("orderSourceId IN (%s)",
                        OrderSource.DisplayOrderSource.eCommerce.getIdsCommaSeparated())
                );

        return ordersQuery.count();
    }

    public static void finalizeCompletedOrdersIfNeeded() {
        // finalizes orders that are complete but failed to finalize

        List<DBOrder> onHoldOrders = new Select().from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        for (DBOrder order : onHoldOrders) {
            // The current transaction id is re-read for each order. Every on-hold order's
            // temporaryOrderId must be non-null for the comparison below.
            String currentTransactionId = Settings.getString("CURRENT_TRANSACTION_ID");

            // skip the order of the current transaction to make sure we don't finalize the active order
            if (!order.temporaryOrderId.equals(currentTransactionId)) {
                // if order is complete, we can try to finalize it
                if (order.isComplete()) {
                    LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                    order.finalizeAndSave();
                }
            }
        }
    }

    public static DBOrder createEmptyOrder() {
        DBOrder order = new DBOrder();

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            // The tax-inclusion mode is taken from the company at creation and is left false when
            // there is no company.
            order.setPrinceIncludeTax(company.isPriceIncludeTax);
        }

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            order.setCustomer(guestCustomer);
        }

        // Orders created while self-ordering is active are tagged as kiosk orders.
        order.orderSourceId = Settings.getBool("SELF_ORDERING_ACTIVE")
                ? OrderSource.Kiosk.getId()
                : OrderSource.NorvaTor.getId();
        return order;
    }

    public static DBOrder createEmptyRestaurantOrder() {
        DBOrder order = createEmptyOrder();

        DBOrderType defaultOrderType = DBOrderType.getDefaultOrderType();
        order.setOrderType(defaultOrderType);

        // Restaurant orders get the default order type before a reference is generated.
        order.generateOrderReferenceIfNeeded();
        return order;
    }

    public void setPaymentSplitNumber(Integer paymentsSplitNumber) {
        // Null, 1 or less means no split and stores null. Any change also resets the finished flag
        // and the next payment date. For example, passing 1 leaves isPaymentsSplitted false.
        if (paymentsSplitNumber != null && paymentsSplitNumber > 1) {
            this.paymentsSplitNumber = paymentsSplitNumber;
        } else {
            this.paymentsSplitNumber = null;
        }
        isPaymentsSplitted = this.paymentsSplitNumber != null;
        isPaymentsSplitFinished = false;
        nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return paymentsSplitNumber;
    }

    /**
     * False when installments are disabled for the company, there is no valid customer, the total
     * is zero or negative, or any rental or membership item is present. Otherwise true only if at
     * least one item qualifies for installments.
     */
    public Boolean isInstallmentsAllowed() {
        DBCompany company = DBCompany.currentCompany();
        boolean isInstallmentsEnabled = company != null && company.isInstallmentsAllowed;
        if (!isInstallmentsEnabled) {
            return false;
        }

        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return false;
        }

        if (total <= 0) {
            return false;
        }

        boolean hasMemberships = anyRentalOrMembershipItems();
        boolean hasInstallmentsItems = anyInstallmentsItems();

        return !hasMemberships && hasInstallmentsItems;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getProductService() != null && orderItem.getProductService().qualifiedForInstallment) {
                return true;
            }
        }

        return false;
    }

    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getProductService() != null && (
                    orderItem.getProductService().rmptProductTypeId != null &&
                    orderItem.getProductService().rmptProductTypeId > 0)) {
                return true;
            }
        }

        return false;
    }
}
