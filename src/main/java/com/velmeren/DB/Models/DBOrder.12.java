package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.text.format.DateUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    @Column
    public String customAttributes;

    @Column
    public boolean isOnHold;

    @Column
    public Date lastPutOnHoldDate;

    @Column
    public double discount;

    @Column
    public boolean isReturn;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Integer companyId;

    @Column
    public boolean hasOfflinePayments;

    @Column
    public Date createdOn;

    @Column
    public double earnedRewardPoints;

    public void setAstroRewardsRequested(boolean requested) {
        getCustomAttributes().astroRewardsRequested = requested;
    }

    public boolean isPrepaidPackagesRequested() {
        return getCustomAttributes().prepaidPackagesRequested;
    }

    public void setPrepaidPackagesRequested(boolean requested) {
        getCustomAttributes().prepaidPackagesRequested = requested;
    }

    public boolean hasAstroRedeemedOffers() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.hasAstroRedeemedOffers()) {
                return true;
            }
        }
        return false;
    }

    public Double getAvailableDepositAmount() {
        return getCustomAttributes().availableDepositAmount;
    }

    public void setAvailableDepositAmount(Double deposit) {
        getCustomAttributes().availableDepositAmount = deposit;
    }

    public Double getAvailableStoreCreditAmount() {
        return getCustomAttributes().availableStoreCreditAmount;
    }

    public void setAvailableStoreCreditAmount(Double storeCredit) {
        getCustomAttributes().availableStoreCreditAmount = storeCredit;
    }

    public String getExternalCustomerId() {
        return getCustomAttributes().externalUserId;
    }

    public OrderCustomerInfo getCustomerInfo() {
        OrderCustomAttributes attributes = getCustomAttributes();
        if (attributes.customerInfo == null) {
            attributes.customerInfo = OrderCustomerInfo.fromJson(this.customAttributes);
        }
        return attributes.customerInfo;
    }

    public void setCustomerInfo(OrderCustomerInfo customerInfo) {
        OrderCustomAttributes attributes = getCustomAttributes();

        // For a saved order, stored customer info is replaced by an empty one instead of being dropped
        if (isSaved() && customerInfo == null) {
            // Clearing the cached value first makes getCustomerInfo parse the persisted
            // customAttributes again. An empty object is then stored only if that parse yields
            // customer info, otherwise null.
            attributes.customerInfo = null;
            customerInfo = getCustomerInfo() != null ? new OrderCustomerInfo() : null;
        }

        attributes.customerInfo = customerInfo;
    }

    /**
     * Returns null unless CDP discount mode is on. Refunds have the fee added to their total and
     * sales have it subtracted.
     */
    public Double getCashTotal() {
        if (!DBCompany.isCdpDiscount()) {
            return null;
        }

        double serviceFee = getEstimatedServiceFee(!isLinkedRefund());

        if (isRefund()) {
            return Money.add(getTotalToPay(), serviceFee);
        }
        return Money.subtract(getTotalToPay(), serviceFee);
    }

    public double getEstimatedServiceFee() {
        return getEstimatedServiceFee(false);
    }

    /**
     * Takes the largest fee over every payment type, starting from 0, so the result is never
     * negative.
     */
    public double getEstimatedServiceFee(boolean includeRefund) {
        double maxServiceFee = 0.0;
        for (PaymentMethod.Type type : PaymentMethod.Type.values()) {
            double serviceFee = getEstimatedServiceFee(type, includeRefund);
            if (serviceFee > maxServiceFee) {
                maxServiceFee = serviceFee;
            }
        }
        return maxServiceFee;
    }

    public double getEstimatedServiceFee(PaymentMethod paymentMethod) {
        return calculateServiceFee(paymentMethod, getTotalToPay());
    }

    public double getEstimatedServiceFee(PaymentMethod.Type type, boolean includeRefund) {
        boolean isCdpDiscount = DBCompany.isCdpDiscount();
        return calculateServiceFee(isCdpEnabled(type), type.isServiceFeeSupported(isCdpDiscount), getTotalToPay(), includeRefund);
    }

    public double calculateServiceFee(PaymentMethod paymentMethod, double paymentAmount) {
        boolean isCdpDiscount = DBCompany.isCdpDiscount();
        // The refund flag is set only in CDP discount mode and only when the refund is not linked
        // to a previous order.
        return calculateServiceFee(isCdpEnabled(paymentMethod), paymentMethod.isServiceFeeSupported(isCdpDiscount),
                paymentAmount, isCdpDiscount && !isLinkedRefund());
    }

    /**
     * Checks run in order: an unsupported method, no current company, or CDP not applying each
     * give 0. After that only a positive amount reaches the company fee calculation.
     */
    public double calculateServiceFee(boolean isCdpEnabled, boolean isServiceFeeSupported, double paymentAmount, boolean includeRefund) {
        double serviceFee = 0.0;

        if (!isServiceFeeSupported) {
            return serviceFee;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean isDiscount = DBCompany.isCdpDiscount();
        boolean shouldApplyCdp = isCdpEnabled || (isDiscount && includeRefund);

        if (company == null || !shouldApplyCdp) {
            return serviceFee;
        }

        // Refund amounts are negative; the fee is calculated on their absolute value
        if (isDiscount && includeRefund && paymentAmount < 0.0) {
            paymentAmount *= -1.0;
        }

        // Negative amounts that were not flipped above, such as refunds outside discount mode,
        // give a fee of 0.
        if (paymentAmount <= 0.0) {
            return serviceFee;
        }

        return DBCompany.CdpSettings.calculateServiceFee(paymentAmount, isDiscount);
    }

    /**
     * The first time an order goes on hold, createdOn is overwritten with the hold date. Each item
     * keeps its first hold date, while its copy of the order's last hold date is refreshed every
     * time.
     */
    private void setOnHoldDate(Date date) {
        if (lastPutOnHoldDate == null) {
            this.createdOn = date;
        }
        this.lastPutOnHoldDate = date;

        for (DBOrderItem orderItem : getItems()) {
            orderItem.orderLastPutOnHoldDate = this.lastPutOnHoldDate;
            if (orderItem.itemPutOnHoldDate == null) {
                orderItem.itemPutOnHoldDate = this.lastPutOnHoldDate;
            }
        }
    }

    public boolean isOnHold() {
        return isOnHold;
    }

    /**
     * Saving comes before the broadcast, so other devices receive the persisted on-hold state and
     * dates.
     */
    public void saveAsOnHoldAndNotify() {
        setOnHold(true, true);

        saveWithRelations();

        LocalSyncManager.getInstance().broadcastEntity(DBOrder.this);
    }

    /**
     * Finalized orders cannot be put on hold. Releasing an order that is not on hold does nothing,
     * so it skips the payment cleanup and cache eviction.
     */
    public void setOnHold(boolean isOnHold, boolean updateOnHoldDate) {
        if (isOnHold && isFinalized()) {
            return;
        }
        if (!isOnHold && !this.isOnHold) {
            return;
        }

        this.isOnHold = isOnHold;

        if (isOnHold && updateOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", isOnHold, getDebugDescription());
        // Evicting the order and its children makes later reads load the updated state instead of
        // cached objects.
        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean showYear) {
        // Held orders show the last time they were put on hold. Otherwise, or when no hold date
        // exists, createdOn is shown.
        Date receiptDate = isOnHold() && lastPutOnHoldDate != null ? lastPutOnHoldDate : createdOn;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
        if (showYear) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return LocalizationManager.formatDate(receiptDate, flags);
    }

    public boolean isFromCurrentCompany() {
        // Returns false when there is no current company.
        DBCompany company = DBCompany.currentCompany();
        return company != null && Objects.equals(company.id, companyId);
    }

    @Override
    public void removeFromCacheWithRelations() {
        super.removeFromCacheWithRelations();

        removeChildEntitiesFromCache(getItems());
        removeChildEntitiesFromCache(getPayments());
        removeChildEntitiesFromCache(getOrderDiscounts());
        removeChildEntitiesFromCache(getOrderTaxes());
        removeChildEntitiesFromCache(getTips());
        removeChildEntitiesFromCache(getOrderEmailReceipts());
        removeChildEntitiesFromCache(getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> entities) {
        for (SyncableEntity entity : entities) {
            entity.removeFromCacheWithRelations();
        }
    }

    public ArrayList<Double> getSplitTotals(int splitCount) {
        double total = this.getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<Double>();
        // A split count below 2, including zero or negative, returns the whole charge total as the
        // only entry.
        if (splitCount < 2) {
            splitTotals.add(total);
            return splitTotals;
        }

        // The split works on the absolute amount and reapplies the sign, so refund splits are
        // negative and round the same way as sales.
        int sign = total >= 0 ? 1 : -1;

        // Worked example: a total of 10.00 split 3 ways is 1000 cents, remainder 1 and dividable
        // 999, so part is 3.33. Two entries of 3.33 and one of 3.34 are returned, which add back
        // to 10.00.
        int totalInCents = (int)(Money.roundToCents(Math.abs(total)) * 100);
        int remainder = totalInCents % splitCount;
        int dividable = totalInCents - remainder;
        Double part = dividable / (splitCount*100.0);
        for (int i = 0; i < splitCount - remainder; ++i) {
            splitTotals.add(Money.roundToCents(part * sign));
        }
        // The leftover cents go one each to the last entries, so no two parts differ by more than
        // one cent.
        int diff = remainder;
        while (diff > 0) {
            splitTotals.add(Money.roundToCents((part + 0.01) * sign));
            --diff;
        }
        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        List<DBOrderItem> items = getItems();
        DBOrderItem sentItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.isSentToKitchen();
            }
        });

        return sentItem != null;
    }

    public boolean hasItemsNeededToBeSentToKitchen() {
        List<DBOrderItem> items = getItems();
        DBOrderItem sentItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.isPrintableToKitchen(true) && !orderItem.isSentToKitchen();
            }
        });

        return sentItem != null;
    }

    public boolean mustBeVoided() {
        return hasItemsSentToKitchen() || !getVoidedItems().isEmpty();
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLevelUpReturn() {
        return isReturn && isRefund() && isLevelUpTransactionAttached();
    }

    /**
     * Any negative charge total is treated as a refund, whether or not isReturn is set.
     */
    public boolean isRefund() {
        return getChargeTotal() < 0;
    }

    /**
     * A refund counts as linked when either the server id or the mobile id of the original order
     * is set.
     */
    public boolean isLinkedRefund() {
        return isRefund() && (previousOrderId != null || previousOrderMobileId != null);
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public void setOrderStarted(boolean value) {
        getCustomAttributes().orderStarted = value;
    }

    public boolean hasEbtPayments() {
        return !getPaymentsOfType(PaymentMethod.Type.Ebt).isEmpty();
    }

    public List<DBPayment> getPaymentsOfType(final PaymentMethod.Type type) {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.getPaymentType() == type;
            }
        });
    }

    public List<DBPayment> getCreditCardPayments() {
        return ListHelper.filter(getPayments(), payment -> {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            return paymentMethod != null && paymentMethod.isCreditCardMethod();
        });
    }

    public double getTotalCreditCardPaymentsAmount() {
        List<DBPayment> creditCardPayments = getCreditCardPayments();
        return ListHelper.sumDouble(creditCardPayments, payment -> Money.add(payment.getApprovedAmount(), payment.overPaymentAmount));
    }

    /**
     * When no payments are loaded they are reloaded once. An order that really has no payments
     * therefore reloads on every call.
     */
    public boolean anyDepositPayment() {
        List<DBPayment> payments = getPayments();
        if (payments.isEmpty()) {
            reloadPayments();
            payments = getPayments();
        }
        // 9 is the id of the deposit payment method
        return ListHelper.contains(payments, payment -> {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            return paymentMethod != null && paymentMethod.getId() == 9;
        });
    }

    /**
     * Orders paid partly with reward points never qualify. Neither do orders that already hold
     * synergy info, or whose loyalty-eligible total is 0 or less.
     */
    public boolean qualifiesForSynergyRewards() {
        if (!DBLoyaltyProgram.isSynergy()) {
            return false;
        }

        if (hasRewardPointsPayments()) {
            return false;
        }

        return !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return  DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    /**
     * Only items with positive quantity count, so returned lines do not raise the restriction.
     * Returns 0 when no item has one.
     */
    public int getMaxAgeRestriction() {
        int result = 0;
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (orderItem.quantity > 0 && productService != null) {
                result = Math.max(result, productService.getAgeRestriction());
            }
        }
        return result;
    }

    /**
     * A restriction of 0 or less never requires verification. A recorded age passes only if it is
     * at least the restriction.
     */
    public boolean isAgeVerificationRequired(int restrictedAge) {
        AgeVerificationInfo ageVerificationInfo = getCustomAttributes().ageVerificationInfo;
        return restrictedAge > 0
                && (ageVerificationInfo == null || ageVerificationInfo.verifiedAge == null || ageVerificationInfo.verifiedAge < restrictedAge);
    }

    /**
     * Plain gift cards are skipped when the company uses an external gift card provider. The list
     * is empty when there is no current company.
     */
    public List<DBOrderItem> findGiftCardsToActivate() {
        List<DBOrderItem> resultList = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return resultList;
        }

        for (DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard == null || (giftCard.type == DBGiftCard.Type.GiftCard.ordinal() && company.getGiftCardProvider() == DBCompany.GiftCardProvider.External)) {
                continue;
            }
            resultList.add(orderItem);
        }
        return resultList;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        List<DBOrderItem> resultList = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            if ((orderItem.isPrepaidPackage() || orderItem.isPrepaidPackageRedemption()) && !orderItem.isOrderPackageItemProcessed()) {
                resultList.add(orderItem);
            }
        }
        return resultList;
    }

    /**
     * Only active discounts with an id present in the Store decision map and not yet processed are
     * returned.
     */
    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        List<DBOrderDiscount> resultList = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.discountId != null && discountApplyDecisions.containsKey(orderDiscount.discountId) && !orderDiscount.isOrderPackageItemProcessed()) {
                resultList.add(orderDiscount);
            }
        }
        return resultList;
    }

    /**
     * When shipping is unsupported, the option, status and info are all reset. A non-preparable
     * option also clears the shipping info.
     */
    private void updateShippingInfo() {
        Shipping.Type shippingOption = Shipping.Type.None;
        Shipping.Status shippingStatus = Shipping.Status.ShippingNotRequired;

        if (!isShippingInfoSupported()) {
            setShippingOption(shippingOption);
            setShippingStatus(shippingStatus);
            setShippingInfo(null);
            return;
        }

        shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();


        // Restaurant orders with a preparable option and a set date copy that date onto every
        // item.
        if (DBCompany.getCurrentBusinessType().isRestaurant() && shippingOption.isPreparable() && shippingInfo.date != null) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.setShippingDate(new java.sql.Date(shippingInfo.date.getTime()));
            }
        }

        if (shippingOption.isPreparable()) {
            shippingStatus = Shipping.Status.NotYetShipped;
            // The order's customer is replaced only when the shipping info yields a customer.
            DBCustomer customer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), shippingInfo);
            if (customer != null) {
                setCustomer(customer, false);
            }
            shippingInfo.updateForType(shippingOption);
        } else {
            setShippingInfo(null);
        }

        setShippingOption(shippingOption);
        setShippingStatus(shippingStatus);
    }

    /**
     * Punchh uses the stored earnedRewardPoints value rounded to 2 places, without local
     * calculation.
     */
    public double getEstimatedRewardPoints() {
        if (DBLoyaltyProgram.isPunchh()) {
            return Money.round(earnedRewardPoints, 2);
        }

        double points = 0;
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        if (!DBLoyaltyProgram.requiresPointsCalculation(loyaltyProgram)) {
            return points;
        }

        DBCustomer customer = getCustomer();
        boolean hasValidCustomer = DBCustomer.isValidCustomer(customer);

        if (!hasValidCustomer && DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) {
            return points;
        }

        // For Sumup, an order without a valid customer still earns points if the customer info has
        // a cell phone.
        if (!hasValidCustomer && DBLoyaltyProgram.isSumup(loyaltyProgram)) {
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo == null || TextUtils.isEmpty(customerInfo.cellPhone)) {
                return points;
            }
        }

        // A null pointsForPurchase makes this 0, which skips the point loop and returns 0.
        double dollarsPerPoint = loyaltyProgram.dollarsForPurchase * (loyaltyProgram.pointsForPurchase == null ? 0.0 : loyaltyProgram.pointsForPurchase);
        double loyaltyRate = getLoyaltyRate();

        if (Double.compare(loyaltyRate, 0) != 0 && Double.compare(dollarsPerPoint, 0) != 0 && !Double.isNaN(dollarsPerPoint) && !Double.isInfinite(dollarsPerPoint)) {
            for (DBOrderItem orderItem : getItems()) {
                if (!orderItem.isLoyaltyEligible()) continue;

                DBProductService productService = orderItem.getProductService();
                Integer valueCategoryChecksum = null;
                Integer valueBrandId = null;
                Integer valueRewardPoints = null;
                String valueLeadSourceGroupHash = null;

                if (productService != null) {
                    valueCategoryChecksum = productService.getCategory() == null ? null : productService.getCategory().checksum;
                    valueBrandId = productService.brandId;
                    valueRewardPoints = productService.rewardPoint;
                }

                if (customer != null && customer.getLeadSource() != null) {
                    valueLeadSourceGroupHash = customer.getLeadSource().getGroupKey();
                }

                double rate = loyaltyProgram.getExchangeRate(valueCategoryChecksum, valueBrandId, valueLeadSourceGroupHash);
                double itemDollars = orderItem.total;
                // Worked example: dollarsPerPoint 1, item total 25, exchange rate 1 and loyalty
                // rate 0.6 give 15 points.
                double itemPoints = itemDollars / dollarsPerPoint;

                if (Double.isInfinite(itemPoints) || Double.isNaN(itemPoints)) {
                    continue;
                }

                // Memberships with a reward point value add that fixed amount, ignoring price,
                // exchange rate and loyalty rate.
                if (orderItem.isMembership && valueRewardPoints != null) {
                    points += valueRewardPoints;
                } else {
                    points += rate * loyaltyRate * itemPoints;
                }
            }

            return Money.round(points, 2);
        }

        return points;
    }

    /**
     * Non-zero only for a built-in point-based discount program. It sums the point cost of the
     * applied discounts.
     */
    public double getRewardPointsSpent() {
        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        boolean isBuiltInPointBasedDiscount = DBLoyaltyProgram.isBuiltIn(program) && DBLoyaltyProgram.isPointBasedDiscount(program);

        if (!isBuiltInPointBasedDiscount) {
            return 0;
        }

        return ListHelper.sumInt(getAppliedDiscounts(false), new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.pointCost;
            }
        });
    }

    /**
     * The share of the order total paid by loyalty-eligible payments. For example, 60 eligible of
     * a 100 total gives 0.6, and a total of 0 gives 0.
     */
    private double getLoyaltyRate() {
        double totalPayments = 0.0;
        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            if (payment.isLoyaltyEligible()) {
                totalPayments += payment.paymentAmount;
            }
        }

        double orderTotal = getTotal();
        double loyaltyRate = Double.compare(orderTotal, 0) != 0 ? (totalPayments / orderTotal) : 0;

        return loyaltyRate;
    }
}
