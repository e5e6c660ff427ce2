package com.velmeren.DB.Models;

import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persisted ActiveAndroid row for an order. Related rows are matched by mobileId and, once id_2 is
 * set, also by id_2, so lookups keep working both before and after id_2 is assigned.
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public double discount;

    @Column
    public Integer orderTypeId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Integer previousOrderId;

    @Column
    public double total = 0;

    @Column
    public boolean isPaymentsSplitted;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public boolean isReturn;

    @Column
    public double balance = 0;

    @Column
    public Date createdOn;

    @Column
    public Integer shippingOptionId;

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;

    private List<DBOrderItem> mAccountReceivableItems;

    private boolean mTaxCalculated;

    /**
     * Stored per discount id in the order's custom attributes.
     */
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    //region Recalculations
    public void onOrderChanged() {
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(), DeviceManager.AssertionType.OrderEditingNotAllowed);

        // Both values are captured before recalculateDiscount runs, because that call can change
        // the very discounts they describe.
        boolean anyChanceForDiscountInvalidate = willDiscountProbablyBeInvalidated();
        List<Integer> pendingDiscountsIds = getPendingDiscountsIds();
        recalculateDiscount();
        // A second pass is needed because re-evaluating items can change which discounts qualify,
        // so the discount is recalculated on the updated items.
        if (anyChanceForDiscountInvalidate || didPendingDiscountsChange(pendingDiscountsIds)) {
            // Items are re-evaluated and the discount is calculated once more
            for (DBOrderItem item : getItems()) {
                item.onItemChanged();
            }
            recalculateDiscount();
        }
        // Order matters: taxes follow discounts, totals follow taxes, and the installment and
        // obligation checks below read the fresh total.
        generateOrderTaxRecords();
        applyCartRestrictions();
        prepareTotals();
        fixPossibleInstallmentsIssue();

        adjustObligationIfNeeded();
        adjustAstroRedemptionPaymentIfNeeded();

        LogManager.log("Order changed: %s", this);
    }

    /**
     * Only a return against an order that still has a positive balance reduces that balance. A
     * single PayLater payment is reused across calls, so repeated recalculation updates one
     * payment rather than adding more.
     */
    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment obligationReducePayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                return dbPayment.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });

        if (obligationReducePayment == null) {
            obligationReducePayment = new DBPayment();
            obligationReducePayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            obligationReducePayment.setIsVoid(true);
            obligationReducePayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
            getPayments().add(obligationReducePayment);
        }

        // The reduction is the refunded amount capped by the outstanding balance, e.g. total -30
        // with balance 20 gives 20, total -10 with balance 20 gives 10, and a positive total gives
        // 0.
        double orderTotal = getTotal();
        double returnedAmount = orderTotal < 0 ? Math.abs(orderTotal) : 0;
        double obligationReduceAmount = Math.min(returnedAmount, returnedOrder.balance);
        obligationReducePayment.paymentAmount = Money.roundToCents(obligationReduceAmount);
    }

    public DBOrder getOriginalPayLaterOrder() {
        return getOriginalPayLaterOrder(null);
    }

    /**
     * A caller that already holds the previous order can pass it to skip the lookup. The result is
     * non-null only for an additional payment under the AddToOriginalTicket behavior.
     */
    public DBOrder getOriginalPayLaterOrder(DBOrder originalOrder) {
        if (originalOrder == null) {
            originalOrder = findByIdOrMobileId(DBOrder.class, this.previousOrderId, this.previousOrderMobileId);
        }

        if (this.isAdditionalPayment()
                && DBCompany.getPayLaterBehavior() == DBCompany.PayLaterBehavior.AddToOriginalTicket
                && originalOrder != null) {
            return originalOrder;
        }

        return null;
    }

    private boolean didPendingDiscountsChange(List<Integer> previousPendingDiscountsIds) {
        List<Integer> pendingDiscountsIds = getPendingDiscountsIds();
        if (previousPendingDiscountsIds.size() != pendingDiscountsIds.size()) {
            return true;
        }

        // at this point lists are guaranteed to have the same size (possibly zero)
        return pendingDiscountsIds.size() > 0 && pendingDiscountsIds.containsAll(previousPendingDiscountsIds);
    }

    /**
     * This returns false right away unless some automated discount is set to be invalidated by a
     * manual discount. Otherwise it returns true when order-level discounts are pending or
     * cleared, or when any item has item-level discount changes.
     */
    private boolean willDiscountProbablyBeInvalidated() {
        boolean anyDiscountWithManualInvalidate = ListHelper.firstOrDefault(
                DBDiscount.getAutomatedDiscounts(),
                new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount dbDiscount) {
                        return dbDiscount.getAutomationSettings().invalidateByManualDiscount;
                    }
                }) != null;
        if (!anyDiscountWithManualInvalidate) {
            return false;
        }

        boolean orderDiscountsChanged = getDiscountsToApply().size() > 0 || isDiscountsCleared();
        if (orderDiscountsChanged) {
            return true;
        }

        DBOrderItem itemChangedManualInvalidate = ListHelper.firstOrDefault(
                getItems(),
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem dbOrderItem) {
                        return dbOrderItem.isItemLevelDiscountsCleared() || dbOrderItem.anyItemLevelDiscountsToApply();
                    }
                });
        return itemChangedManualInvalidate != null;
    }

    /**
     * Splitting is cleared when there is no valid customer, when the total is zero or negative,
     * when rental or membership items are present, or when no installment items remain.
     */
    private void fixPossibleInstallmentsIssue() {
        if (isPaymentsSplitted) {
            DBCustomer customer = getCustomer();
            if (!DBCustomer.isValidCustomer(customer) || total <= 0 ||
                    anyRentalOrMembershipItems() ||
                    !anyInstallmentsItems()) {
                setPaymentSplitNumber(null);
            }
        }
    }

    public void setTaxExempt(boolean taxExempt) {
        // mTaxCalculated starts false, so the first call with true still pushes the flag to every
        // item even when isTaxExempt was already true as loaded.
        boolean hasChanges = isTaxExempt != taxExempt || mTaxCalculated != taxExempt;
        if (!hasChanges) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;

        for (DBOrderItem item : getItems()) {
            item.setTaxExempt(isTaxExempt);
            item.onItemChanged();
        }

        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled;
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }
        isDiscountsAutomationDisabled = disableAutomatedDiscounts;
        onOrderChanged();
    }
    //endregion

    //region Relations
    private String getOrderSelection() {
        String selection = String.format("orderMobileId = %s", this.mobileId);
        if (this.id_2 != null) {
            // The OR is parenthesized so that conditions the caller appends, such as isDeleted,
            // apply to both branches.
            selection = String.format("(%s OR orderId = %s)", selection, this.id_2);
        }
        return selection;
    }

    public List<DBOrderItem> getItems() {
        // The list is cached and ordered newest put-on-hold first. Callers mutate this same list;
        // reloadItems drops the cache so the next call reads from the database again.
        if (mItems == null) {
            mItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    private List<DBOrderItem> getVoidedItems() {
        if (mVoidedItems == null) {
            mVoidedItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        mItems = null;
        mVoidedItems = null;
    }

    public void resetItemsProcessing() {
        // All item updates commit together. If an exception skips setTransactionSuccessful,
        // endTransaction in the finally block rolls them back.
        ActiveAndroid.beginTransaction();
        try {
            for (DBOrderItem item : getItems()) {
                // The in-memory list can hold deleted items, for example after voidOrder merges
                // voided items back in.
                if (item.isDeleted) continue;
                item.processingEndDate = null;
                item.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public List<DBOrderItem> restoreAccountReceivableItems() {
        // The result is cached after the first call, even when it is empty.
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();

        final List<DBPayment> paymentsForPreviousOrder = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                return dbPayment.originalOrderId != null;
            }
        });

        if (!paymentsForPreviousOrder.isEmpty()) {
            Map<Integer, List<DBPayment>> groupedPayments = ListHelper.groupBy(paymentsForPreviousOrder, new ListHelper.ItemDelegate<DBPayment, Integer>() {
                @Override
                public Integer getItem(DBPayment dbPayment) {
                    return dbPayment.originalOrderId;
                }
            });

            // One synthetic item is built per originalOrderId, priced at the sum of that group's
            // payments, e.g. payments of 15 and 5 for the same order give one item priced 20.
            // These items are not added to getItems().
            for (final Map.Entry<Integer, List<DBPayment>> paymentsGroup : groupedPayments.entrySet()) {
                DBOrderItem paymentItem = new DBOrderItem();
                paymentItem.quantity = 1.0;
                paymentItem.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                paymentItem.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), paymentsGroup.getKey());
                paymentItem.setPrice(ListHelper.sumDouble(paymentsGroup.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment dbPayment) {
                        return dbPayment.paymentAmount;
                    }
                }));
                paymentItem.setTotal(paymentItem.getPrice());

                mAccountReceivableItems.add(paymentItem);
            }
        }
        return mAccountReceivableItems;
    }

    public List<DBOrderDiscount> getOrderDiscounts() {
        List<DBOrderDiscount> discounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            discounts.addAll(orderItem.getOrderDiscounts(null));
        }
        return discounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> discounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            discounts.addAll(orderItem.getActiveOrderDiscounts(null));
        }
        return discounts;
    }

    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderMobileId = ?", this.mobileId);
        if (this.id_2 != null) {
            query.or("orderId = ?", this.id_2);
        }
        return query.execute();
    }

    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", this.mobileId).and("isDeleted = 0");
        if (this.id_2 != null) {
            query.or("orderId = ?", this.id_2);
        }
        return query.execute();
    }

    public DBBooking getFirstBooking() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", this.mobileId).and("isDeleted = 0");
        if (this.id_2 != null) {
            query.or("orderId = ?", this.id_2);
        }
        return query.executeSingle();
    }

    public DBBooking getFirstDepositedBooking() {
        From query = new Select().from(DBBooking.class).where("depositOrderMId = ?", this.mobileId);
        if (this.id_2 != null) {
            query.or("depositOrderId = ?", this.id_2);
        }
        return query.executeSingle();
    }

    public List<DBBookingAddon> getAddons() {
        From query = new Select().from(DBBookingAddon.class).where("orderMId = ?", this.mobileId);
        if (this.id_2 != null) {
            query.or("orderId = ?", this.id_2);
        }
        return query.execute();
    }

    public List<DBSpecialOrder> getSpecialOrders() {
        return getSpecialOrders(true);
    }

    public List<DBSpecialOrder> getSpecialOrders(boolean onlyNotDeleted) {
        From query = new Select().from(DBSpecialOrder.class);
        if (this.id_2 != null) {
            query.where("(orderMId = ? OR orderId = ?)", this.mobileId, this.id_2);
        } else {
            query.where("orderMId = ?", this.mobileId);
        }
        if (onlyNotDeleted) {
            query.and("isDeleted = 0");
        }
        return query.execute();
    }

    public List<DBBooking> getDepositedBookings() {
        From query = new Select().from(DBBooking.class).where("depositOrderMId = ?", this.mobileId);
        if (this.id_2 != null) {
            query.or("depositOrderId = ?", this.id_2);
        }
        return query.execute();
    }

    public List<DBBooking> getLinkedBookings() {
        List<Long> bookingMobileIds = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.bookingMId != null) {
                bookingMobileIds.add(orderItem.bookingMId);
            }
        }
        return new Select().from(DBBooking.class)
                .where(DBManager.buildInClause("mobileId", bookingMobileIds.size()), bookingMobileIds.toArray())
                .execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class).where("orderMId = ?", this.mobileId);
        if (this.id_2 != null) {
            query.or("orderId = ?", this.id_2);
        }
        return query.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        return getAppliedDiscounts(true);
    }

    public List<DBDiscount> getAppliedDiscounts(boolean includingPendingDiscounts) {
        List<DBDiscount> discounts = new ArrayList<>();
        List<DBOrderDiscount> allOrderDiscounts = new ArrayList<>();

        for (DBOrderItem orderItem : getItems()) {
            // Items that disallow discounts are skipped.
            if (!orderItem.isDiscountAllowed()) continue;

            allOrderDiscounts.addAll(orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder));
        }

        Map<Integer, List<DBOrderDiscount>> orderDiscountsMap = ListHelper.groupBy(allOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
            @Override
            public Integer getItem(DBOrderDiscount orderDiscount) {
                return orderDiscount.orderGroup;
            }
        });

        // Groups are walked in ascending orderGroup order, and the first discount in each group
        // stands for the whole group.
        List<Integer> groupNumbers = new ArrayList(orderDiscountsMap.keySet());
        Collections.sort(groupNumbers);

        for (Integer groupNumber : groupNumbers) {
            DBDiscount appliedDiscount = orderDiscountsMap.get(groupNumber).get(0).getDiscount();
            if (appliedDiscount != null) {
                discounts.add(appliedDiscount);
            }
        }

        // Pending discounts always come after the applied ones.
        if (includingPendingDiscounts) {
            discounts.addAll(getPendingDiscounts());
        }
        return discounts;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        return getCustomAttributes().discountApplyDecisions;
    }

    /**
     * This returns a new map, so changing it does not touch the stored decisions.
     */
    public Map<Integer, DBOrder.DiscountApplyDecision> getDiscountApplyDecisions(final DBOrder.DiscountApplyDecision filterBy) {
        Map<Integer, DBOrder.DiscountApplyDecision> result = new HashMap<>();

        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();
        for (Map.Entry<Integer, DiscountApplyDecision> item : discountApplyDecisions.entrySet()) {
            if (item.getValue() == filterBy) {
                result.put(item.getKey(), item.getValue());
            }
        }
        return result;
    }

    public void setDiscountApplyDecisions(Map<Integer, DBOrder.DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }
    //endregion

    //region Items operations
    public void addItem(DBOrderItem orderItem) throws Exception {
        addItem(orderItem, true);
    }

    public void addItem(DBOrderItem orderItem, boolean performRecalculations) throws Exception {
        // createdOn is set only when the first item goes into an order that has not been saved
        // yet.
        if (this.getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }
        // New items go to position 0, matching the newest-first order of getItems().
        addItem(orderItem, 0, performRecalculations);
    }

    private void addItem(DBOrderItem orderItem, int position) throws Exception {
        addItem(orderItem, position, true);
    }

    public void addItem(DBOrderItem orderItem, int position, boolean performRecalculations) throws Exception {
        // The exception carries a localized message for display.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", orderItem);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        removePunchhDiscounts();

        orderItem.setOrder(this);
        getItems().add(position, orderItem);

        applyAdditionalItemSetup(orderItem);

        orderItem.onItemChanged();

        LogManager.log("Item: %s added to order %s", orderItem, this);

        DBDiscount.createSaleDiscount(orderItem);

        setAstroRewardsRequested(false);
        onItemAdded(orderItem);

        if (performRecalculations) {
            onOrderChanged();
        }
    }

    private void onItemAdded(DBOrderItem orderItem) {
        Intent intent = new Intent("ORDER_ITEM_ADDED");
        intent.putExtra("ORDER_EXTRA", this);
        intent.putExtra("ORDER_ITEM_EXTRA", orderItem);
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Items are inserted one after another right after afterItem. When afterItem is null or not in
     * the list, indexOf yields -1 and insertion starts at 0. Per-item recalculation is suppressed
     * and runs once at the end.
     */
    public void addItems(DBOrderItem afterItem, List<DBOrderItem> orderItems, boolean performRecalculations) throws Exception {
        int addAtIndex = (afterItem == null) ? -1 : getItems().indexOf(afterItem);
        for (DBOrderItem orderItem : orderItems) {
            addAtIndex = addAtIndex + 1;
            addItem(orderItem, addAtIndex, false);
        }

        if (performRecalculations) {
            onOrderChanged();
        }
    }

    public void removeItem(DBOrderItem orderItem) {
        removeItem(orderItem, true);
    }

    public void removeItem(DBOrderItem orderItem, boolean performRecalculations) {
        removePunchhDiscounts();

        List<DBOrderItem> orderItems = getItems();

        // Meal side items are deleted together with the meal.
        if (orderItem.isMeal) {
            List<DBOrderItem> sideItems = getMealSidesItems(orderItem.mealGroupNumber);
            for (DBOrderItem sideItem : sideItems) {
                sideItem.deleteWithRelations();
                orderItems.remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        if (orderItem.isService) {
            removeBookingFromItem(orderItem);
        }

        orderItem.deleteWithRelations();

        // This check runs before the item leaves the list, which is why the item itself is
        // excluded explicitly. When no discountable item remains, the applied discounts are moved
        // to pending so they are not lost.
        boolean anyItemForDiscount = false;
        for (DBOrderItem orderItemToCheck : orderItems) {
            if (orderItem != orderItemToCheck && orderItemToCheck.isDiscountAllowed()) {
                anyItemForDiscount = true;
                break;
            }
        }

        if (!anyItemForDiscount) {
            setPendingDiscounts(getAppliedDiscounts());
        }

        orderItems.remove(orderItem);

        LogManager.log("Item: %s removed from order %s", orderItem, this);

        Integer productServiceId = orderItem.getProductService() == null ? null : orderItem.getProductService().id_2;
        DBWalkInCustomer.removeCheckInFromOrder(this.mobileId, orderItem.customerId, orderItem.customerMobileId, productServiceId);

        // The remaining items are re-evaluated after the removal, since their discounts can depend
        // on the other items.
        onAllItemsChanged();

        if (orderItem.canBeProcessed() && shippingOptionId != null && shippingOptionId == orderItem.getShippingOption().id) {
            updateShippingOption(null);
        }

        if (performRecalculations) {
            onOrderChanged();
        }

        // The change is persisted only for an order that has already been saved.
        if (isSaved()) {
            saveWithRelations();
        }
    }

    private void removeBookingFromItem(DBOrderItem orderItem) {
        List<DBBooking> relatedBookings = orderItem.getBookings();
        if (relatedBookings.isEmpty()) {
            return;
        }

        for (DBBooking booking : relatedBookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.restorePreCheckoutStatus();
        }

        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    private void onAllItemsChanged() {
        List<DBOrderItem> items = getItems();
        for (DBOrderItem orderItem : items) {
            orderItem.onItemChanged();
        }
    }

    public List<DBOrderItem> voidItem(DBOrderItem orderItem, DBVoidReason voidReason, DBEmployee approvedBy) {
        List<DBOrderItem> voidItems = new ArrayList<>();
        voidItems.add(orderItem);
        // A meal is voided together with its side items.
        if (orderItem.isMeal) {
            voidItems.addAll(getMealSidesItems(orderItem.mealGroupNumber));
        }

        for (DBOrderItem item : voidItems) {
            item.voidItem();
            DBVoidReport.createForOrderItem(item, voidReason, approvedBy);
        }

        // Voided items move from the active list to the voided list before recalculation, so
        // totals exclude them.
        getVoidedItems().addAll(voidItems);
        getItems().removeAll(voidItems);
        onOrderChanged();
        saveWithRelations();
        return voidItems;
    }

    public List<DBOrderItem> voidOrder(DBVoidReason voidReason, DBEmployee approvedBy) {
        // The returned list holds only items sent to the kitchen and is captured before voided
        // items are merged back in.
        List<DBOrderItem> voidItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                return !dbOrderItem.isDeleted && dbOrderItem.isSentToKitchen();
            }
        });

        // Previously voided items rejoin the list so the loop below voids them again under this
        // order.
        getItems().addAll(getVoidedItems());

        Runnable voidAction = new Runnable() {
            @Override
            public void run() {
                // When no order type is set, the default type is used, then the first available
                // one. If neither exists, orderTypeId stays unset.
                if (getOrderType() == null) {
                    DBOrderType orderType = DBOrderType.getDefaultOrderType();
                    if (orderType == null) {
                        orderType = DBOrderType.getFirstAvailable();
                    }
                    if (orderType != null) {
                        orderTypeId = orderType.id_2;
                    }
                }

                for (DBOrderItem item : getItems()) {
                    item.setOrder(DBOrder.this);
                    item.voidItem();
                }
                markAsDeleted();
                clearOrderLevelDiscounts();
            }
        };

        forceOrderChanges(voidAction);
        finalizeAndSave();
        // The void report is created after the order has been finalized and saved.
        DBVoidReport.createForOrder(this, voidReason, approvedBy);

        return voidItems;
    }
    //endregion

}
