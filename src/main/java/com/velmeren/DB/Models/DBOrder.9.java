package com.velmeren.DB.Models;
import android.util.LongSparseArray;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Order entity that works out its own order-level discounts, taxes and automated discounts, and
 * serializes itself with its child records for sync.
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    /**
     * Per-discount choice kept in the decision map; only Pending entries are returned by
     * getDecisionPendingDiscounts.
     */
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store,
    }

    @Column public double taxes = 0d;
    @Column public double discount;
    @Column public double tips = 0d;
    @Column public boolean isTaxExempt = false;

    private boolean mTaxCalculated;
    private boolean mIsDiscountsCleared = false;
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> mapOrder = super.toMapRepresentation();

        DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            // The customer is only serialized when isValidCustomer accepts it, so an invalid
            // customer leaves no "customer" key at all.
            Map mapCustomer = customer.toMapRepresentation(true);
            mapOrder.put("customer", mapCustomer);
        }

        DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            Map mapCreditCardToken = creditCardToken.toMapRepresentation();
            mapOrder.put("creditCardToken", mapCreditCardToken);
        }

        List<Map> items = new ArrayList<>();
        for(DBOrderItem orderItem: getItems()) {
            Map mapItem = orderItem.toMapRepresentation();
            items.add(mapItem);
        }
        // Voided items go into the same "items" list, after the active ones.
        for(DBOrderItem orderItem: getVoidedItems()) {
            Map mapItem = orderItem.toMapRepresentation();
            items.add(mapItem);
        }
        mapOrder.put("items", items);

        List<Map> payments = new ArrayList<>();
        for(DBPayment payment: getPayments()) {
            Map mapPayment = payment.toMapRepresentation();
            payments.add(mapPayment);
        }
        mapOrder.put("payments", payments);

        List<Map> taxes = new ArrayList<>();
        for(DBOrderTax tax: getOrderTaxes()) {
            Map mapTax = tax.toMapRepresentation();
            taxes.add(mapTax);
        }
        mapOrder.put("orderTaxes", taxes);

        List<Map> tips = new ArrayList<>();
        for(DBTip tip: getTips()) {
            Map mapTip = tip.toMapRepresentation();
            tips.add(mapTip);
        }
        mapOrder.put("orderTips", tips);

        DBExternalMapping.appendMappingsToMapRepresentation(mapOrder, this);

        return mapOrder;
    }

    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> itemTaxes) {
        for(final DBOrderItem.ItemTaxProvider itemTax: itemTaxes) {
            DBOrderItem item = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    // Items are matched by mobileId; a tax entry whose id matches no item is
                    // ignored.
                    return item.mobileId.equals(itemTax.getId());
                }
            });
            if(item != null) {
                // A null tax counts as zero.
                item.tax = itemTax.getTax() == null ? 0d : itemTax.getTax().doubleValue();
            }
        }
        onOrderChanged();
        mTaxCalculated = true;
    }

    // region Automated Discounts
    private void recalculateDiscount() {
        if (isDisabled()) {
            return;
        }

        // Discounts change the taxable amounts, so tax is marked not calculated unless the order
        // is tax exempt; setTax marks it calculated again.
        mTaxCalculated = this.isTaxExempt();

        tryApplyAutomatedDiscounts();

        boolean anyItemChanged = false;
        final List<DBOrderItem> items = getItems();

        for(DBOrderItem item: items) {
            if ((item.isItemChanged() || item.isDiscountChanged()) || item.isDiscountAmountChanged()) {
                anyItemChanged = true;
                item.recalculateItemLevelDiscounts();
            }
        }

        if(anyItemChanged || mDiscountsToApply.size() > 0) {
            // Explicitly queued discounts take priority; otherwise the discounts already applied
            // are recalculated from scratch.
            final List<DBDiscount> discounts = mDiscountsToApply.size() == 0? getAppliedDiscounts() : mDiscountsToApply;
            // Pending discounts are cleared first because the loop below collects them again.
            setPendingDiscounts(null);

            int orderGroup = 0;
            int applyOrder = 0;
            double discountSubTotal;
            double totalDiscount;
            double discountAppliedAmount;

            LongSparseArray<Double> itemBaseSubTotals = new LongSparseArray<>();
            LongSparseArray<Double> itemUsedDiscounts = new LongSparseArray<>();
            LongSparseArray<Double> itemMaxAmounts = new LongSparseArray<>();

            for(DBOrderItem item: items) {
                discountSubTotal = item.getSubTotal();
                totalDiscount = Money.add(
                        item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                        item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem));
                double maxDiscountAmount = Money.subtract(discountSubTotal, totalDiscount);

                // Base and max start equal. Base shrinks as each discount is taken, so later
                // discounts work on what is left. Max stays fixed as the cap on the order-level
                // total for the item.
                itemBaseSubTotals.append(item.mobileId, maxDiscountAmount);
                itemMaxAmounts.append(item.mobileId, maxDiscountAmount);
                itemUsedDiscounts.append(item.mobileId, 0d);
            }

            for(DBDiscount discount: discounts) {
                // Punchh reward discounts re-apply the matching order discounts already on the items
                if(null != discount && DBLoyaltyProgram.isPunchh() && discount.pointCost != null) {

                    for(DBOrderItem item: items) {
                        final DBDiscount discountCopy = discount;
                        List<DBOrderDiscount> orderDiscounts = ListHelper.filter(item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder),
                                new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderDiscount itemDiscount) {
                                        return Objects.equals(discountCopy.couponCode, itemDiscount.code);
                                    }
                                });
                        for(DBOrderDiscount orderDiscount: orderDiscounts) {
                            item.addOrderLevelDiscountToApply(orderDiscount);
                        }
                    }

                    // Punchh rewards still take a group and apply-order slot, so the numbering of
                    // later discounts does not shift.
                    orderGroup++;
                    applyOrder++;

                    continue;
                }

                // A null discount, or one without an amount type, still takes a slot for the same
                // reason.
                if(null == discount || null == discount.getAmountType()) {
                    orderGroup++;
                    applyOrder++;
                    continue;
                }

                discountAppliedAmount = 0d;

                final DBDiscount discountCopy = discount;
                List<DBOrderItem> itemsToCalculate = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.isDiscountApplicable(discountCopy, DBOrderDiscount.AssignmentType.AssignedToOrder);
                    }
                });
                final LongSparseArray<Double> itemBaseSubTotalsCopy = itemBaseSubTotals;
                double subTotal = ListHelper.sumDouble(itemsToCalculate, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        return itemBaseSubTotalsCopy.get(item.mobileId);
                    }
                });

                // If the affected items' remaining subtotal is below the discount's required
                // subtotal, the discount becomes pending instead of being applied.
                if(discount.getSubtotalType() == DBDiscount.SubtotalType.AffectedItems && discount.subtotalAmount > subTotal) {
                    itemsToCalculate.clear();
                }

                // A pending discount does not increment orderGroup or applyOrder.
                if(itemsToCalculate.size() == 0) {
                    addPendingDiscount(discount);
                    continue;
                }

                // Every item is visited, not only the affected ones, so each item gets an order
                // discount record. Unaffected items get a zero amount.
                for(DBOrderItem item: items) {
                    double discountAmount = 0d;
                    boolean needToCalculate = ListHelper.containsLong(item.mobileId, itemsToCalculate, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                        @Override
                        public Long getItem(DBOrderItem orderItem) {
                            return orderItem.mobileId;
                        }
                    });
                    // Rebuilt for each item because the custom case replaces it with per-item
                    // details.
                    DBDiscount.DiscountAmountDetails amountDetails = new DBDiscount.DiscountAmountDetails(discount);

                    if (needToCalculate) {
                        double itemBaseSubTotal = itemBaseSubTotals.get(item.mobileId);
                        double itemMaxAmount = itemMaxAmounts.get(item.mobileId);
                        double discountUsedAmount = itemUsedDiscounts.get(item.mobileId);

                        switch (amountDetails.amountType.ordinal()) {
                            case 0: { // amount split across the affected items
                                int index = itemsToCalculate.indexOf(item);
                                boolean isLastItem = index == itemsToCalculate.size() - 1;
                                // Each item takes its share of the amount in proportion to its
                                // remaining subtotal, rounded to cents.
                                double percentTotal = subTotal == 0 ? 0 : itemBaseSubTotal / subTotal * discount.amount;
                                double roundedItemTotal = Money.roundToCents(percentTotal);
                                // The last affected item takes the remainder so the shares add up
                                // exactly. For example, 10.00 split over three items of 10.00 each
                                // gives 3.33, 3.33 and 10.00 − 6.66 = 3.34.
                                if (isLastItem) {
                                    roundedItemTotal = Money.subtract(discount.amount, discountAppliedAmount);
                                }
                                roundedItemTotal = roundedItemTotal * (discount.getAmountType() == DBDiscount.AmountType.Amount ? 1 : item.quantity);
                                discountAmount = DBDiscount.calculateDiscountAmount(roundedItemTotal, itemBaseSubTotal);
                            } break;
                            case 1: { // percentage
                                discountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, itemBaseSubTotal);
                            } break;
                            case 2: { // price override
                                // Measured items count as one unit for a price override.
                                double actualItemQuantity = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                discountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, actualItemQuantity, itemBaseSubTotal);
                            } break;
                            case 3: { // cost plus
                                double cost = item.cost == null ? 0d : item.cost;
                                discountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, cost, item.quantity, itemBaseSubTotal);
                            } break;
                            case 4: { // amount per unit
                                double itemsDiscount = Money.multiply(discount.amount, item.quantity);
                                discountAmount = DBDiscount.calculateDiscountAmount(itemsDiscount, itemBaseSubTotal);
                            } break;
                            case 5: { // custom
                                amountDetails = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, itemBaseSubTotal);
                                discountAmount = amountDetails.amount;
                            } break;
                        }

                        double adjustmentAmount = 0d;
                        // Caps the item's accumulated discount at its max. Absolute values are
                        // compared so negative amounts are capped as well. For example, with max
                        // 5.00 and 4.00 already used, a new 2.00 becomes 1.00.
                        if(Math.abs(discountUsedAmount + discountAmount) > Math.abs(itemMaxAmount)) {
                            adjustmentAmount = Money.subtract(itemMaxAmount, discountUsedAmount);
                            discountAmount = adjustmentAmount;
                        }

                        discountUsedAmount = Money.add(discountUsedAmount, discountAmount);

                        itemUsedDiscounts.append(item.mobileId, discountUsedAmount);
                        // Later discounts in the list apply to the reduced base, so the order of
                        // the discount list changes the result.
                        itemBaseSubTotal = Money.subtract(itemBaseSubTotal, discountAmount);
                        itemBaseSubTotals.append(item.mobileId, itemBaseSubTotal);
                    }

                    DBOrderDiscount orderDiscount = DBOrderDiscount.getForOrder(discount, amountDetails, discountAmount, item, this, applyOrder, orderGroup);

                    item.addOrderLevelDiscountToApply(orderDiscount);
                    discountAppliedAmount = Money.add(discountAmount, discountAppliedAmount);
                }

                orderGroup++;
                applyOrder++;
            }
        }

        boolean orderTaxFeeAvailabe = DBTax.hasOrderLevelFixedTaxes();
        for(DBOrderItem item: items) {
            // Order-level discounts are only reapplied when they were recomputed above, but totals
            // are always recalculated.
            if(anyItemChanged || mDiscountsToApply.size() > 0) {
                item.applyOrderLevelDiscounts();
            }
            item.recalculateTotal(orderTaxFeeAvailabe);
        }

        // The queue and the cleared flag are reset only after every item has been recalculated.
        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    private void tryApplyAutomatedDiscounts() {
        LogManager.log("Auto discounts calculation started for order %s", this.getDebugDescription());

        // Snapshot of which items had an active automated discount before this pass. The cleanup
        // loop at the end relies on it.
        final LongSparseArray<Map.Entry<Boolean, DBOrderDiscount>> itemAutoDiscounts = new LongSparseArray<>();

        // remember which items had an active automated discount
        for(DBOrderItem item: getItems()) {
            DBOrderDiscount autoDiscount = item.getAutomatedOrderDiscount();
            boolean hasAutoDiscount = autoDiscount != null && !autoDiscount.isDeleted;
            itemAutoDiscounts.append(item.mobileId, new KeyValueHolder<>(hasAutoDiscount, autoDiscount));
        }

        // The quantity map is reset before the discounts below run.
        setAutoDiscountsQuantityMap(null);

        // apply new discounts
        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();

            for(DBDiscount discount: discounts) {
                DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();
                if (automationSettings.type == DBDiscount.AutomationType.None) {
                    continue;
                }

                DBCustomer customer = getCustomer();
                DiscountApplyDecision decision = DiscountApplyDecision.Pending;
                // Guest customers get Apply by default; a stored decision for the discount still
                // overrides it.
                if ((customer != null) && customer.isGuest) {
                    decision = DiscountApplyDecision.Apply;
                }

                if (discountDecisions.containsKey(discount.id_2)) {
                    decision = discountDecisions.get(discount.id_2);
                }

                // A product bundle discount is only recorded when it is a 100% percentage
                // discount. Other bundles are skipped and leave their stored decision as it is.
                if (automationSettings.tryToApplyDiscount(this, decision)) {
                    if (automationSettings.type == DBDiscount.AutomationType.ProductBundle) {
                        if (!((discount.getAmountType() == DBDiscount.AmountType.Percentage)
                                && (discount.amount == 100))) {
                            continue;
                        }
                        // A stored decision can be null, so it falls back to Pending.
                        if (decision == null) decision = DiscountApplyDecision.Pending;
                        if (automationSettings instanceof DBDiscount.ProductBundleAutomationSettings) {
                            DBDiscount.ProductBundleAutomationSettings bundleAutoSettings = (DBDiscount.ProductBundleAutomationSettings) automationSettings;
                            // Without progress tracking there is nothing for the cashier to
                            // decide, so the bundle is forced to Apply.
                            if (!bundleAutoSettings.enableProgressTracking) {
                                decision = DiscountApplyDecision.Apply;
                            }
                        }

                        discountDecisions.put(discount.id_2, decision);
                    }
                    continue;
                }

                // This discount no longer applies, so it is removed from every item that held it
                // when the pass started.
                for(DBOrderItem item: getItems()) {
                    Map.Entry<Boolean, DBOrderDiscount> itemAutoDiscount = itemAutoDiscounts.get(item.mobileId);
                    if (itemAutoDiscount == null) continue;
                    if (itemAutoDiscount.getKey() && (itemAutoDiscount.getValue() != null)) {
                        DBDiscount itemAutoDiscountDiscount = itemAutoDiscount.getValue().getDiscount();
                        if ((itemAutoDiscountDiscount != null) && (itemAutoDiscountDiscount.equals(discount))) {
                            item.setAutomatedOrderDiscount(null);
                        }
                    }
                }

                // forget the decision for a discount that no longer applies
                discountDecisions.remove(discount.id_2);
            }

            setDiscountApplyDecisions(discountDecisions);
        }

        // remove discounts from items with inactive discounts
        for(DBOrderItem item: getItems()) {
            Map.Entry<Boolean, DBOrderDiscount> itemAutoDiscount = itemAutoDiscounts.get(item.mobileId);
            if (itemAutoDiscount == null) continue;
            // Items that had an active automated discount but now have none applied lose it and
            // are flagged changed. This makes recalculateDiscount redo their item-level discounts.
            if (itemAutoDiscount.getKey() && !item.isAutomatedDiscountApplied()) {
                item.setAutomatedOrderDiscount(null);
                item.onDiscountAmountChanged();
            }
        }

        LogManager.log("Auto discounts calculation finished for order %s", this.getDebugDescription());
    }
    // endregion

    // region Cart Restrictions
    private void applyCartRestrictions() {
        // Earlier restrictions are cleared first so that repeated calls do not stack them.
        clearAppliedRestrictions();

        List<DBCartRestriction> cartRestrictions = DBCartRestriction.getCartRestrictions();
        for (DBCartRestriction cartRestriction : cartRestrictions) {
            DBCartRestriction.RestrictionSettingsBase restrictionSettings = cartRestriction.getRestrictionSettings();
            if (restrictionSettings.type == DBDiscount.AutomationType.None) continue;

            restrictionSettings.applyCartRestrictions(this);
        }
    }
    // endregion

    // region Pending Discounts
    public List<DBDiscount> getDecisionPendingDiscounts() {
        List<DBDiscount> result = new ArrayList<>();

        Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();
        for (Map.Entry<Integer, DiscountApplyDecision> entry: discountDecisions.entrySet()) {
            Integer discountId = entry.getKey();
            DiscountApplyDecision decision = entry.getValue();
            if (decision == DiscountApplyDecision.Pending) {
                // Ids with no matching discount record are skipped, not returned as null.
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    result.add(discount);
                }
            }
        }

        return result;
    }

    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision decision) {
        Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();
        // Only discounts that already have a decision entry can be updated. Unknown ids change
        // nothing and trigger no recalculation.
        if (discountDecisions.containsKey(discountId)) {
            discountDecisions.put(discountId, decision);

            setDiscountApplyDecisions(discountDecisions);
            // Every item is flagged changed so that the next recalculation redoes their discounts
            // under the new decision.
            onAllItemsChanged();
            onOrderChanged();
        }
    }
    // endregion
}
