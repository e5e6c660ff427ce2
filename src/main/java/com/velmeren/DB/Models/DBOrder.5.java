package com.velmeren.DB.Models;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Long cashRegisterMobileId;

    @Column
    public Integer cashRegisterId;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public Integer creditCardTokenId;

    @Column
    public double tips = 0;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isMemberPriceEligible = false;

    @Column
    public String temporaryOrderId;

    private List<DBPayment> mPayments;
    private List<DBOrderTax> mOrderTaxes;
    private List<DBTip> mTips;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Integer shippingOptionId;

    // Resets customer groups when all items share the same group
    public void pruneCustomerGroups() {
        if (getItems().isEmpty()) {
            return;
        }

        boolean allItemsInSameGroup = true;
        for(DBOrderItem item : getItems()) {
            if (!Objects.equals(item.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                allItemsInSameGroup = false;
                break;
            }
        }

        if (allItemsInSameGroup) {
            for(DBOrderItem item : getItems()) {
                item.customerGroupNumber = 0;
            }
        }
    }

    private DBCustomer mCustomer;
    public DBCustomer getCustomer() {
        if (mCustomer == null) {
            mCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
        }
        return mCustomer;
    }

    private DBCreditCardToken mCreditCardToken;

    public DBCreditCardToken getCreditCardToken() {
        if (mCreditCardToken == null && creditCardTokenId != null) {
            mCreditCardToken = DBCreditCardToken.findById(DBCreditCardToken.class, creditCardTokenId);
        }
        return mCreditCardToken;
    }

    /**
     * Keeps the stored id and the cached token in step. Passing null clears both.
     */
    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        creditCardTokenId = creditCardToken == null ? null : creditCardToken.id;
        mCreditCardToken = creditCardToken;
    }

    /**
     * A cell phone in the order's customer info takes precedence over the customer record. Never
     * returns null; returns an empty string when neither has a phone.
     */
    public String getCustomerRewardsNumber() {
        String customerRewardsNumber = null;
        DBCustomer customer = getCustomer();
        OrderCustomerInfo customerInfo = getCustomerInfo();

        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            customerRewardsNumber = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            customerRewardsNumber = customer.cellPhone;
        }

        return customerRewardsNumber != null ? customerRewardsNumber : "";
    }

    /**
     * A null register leaves both ids unchanged.
     */
    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            cashRegisterId = cashRegister.id;
            cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    /**
     * Every payment is linked to this order before the tips are reassigned from the payments that
     * carry a tip.
     */
    public void setPayments(List<DBPayment> payments) {
        for(DBPayment payment : payments) {
            payment.setOrder(this);
        }
        mPayments = payments;
        assignTipsFromPayments(getPaymentsWithTips());
    }

    /**
     * Integrated card payments are saved with the deleted flag instead of being removed. Unsaved
     * payments (null id) are only dropped from the list. Tips linked to this payment go with it.
     */
    public void removePayment(final DBPayment payment) {
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        final List<DBTip> unaffectedTips = new ArrayList<>();
        for(DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                unaffectedTips.add(tip);
            }
        }

        // Removing a payment must work even when the order is locked against changes, so it runs
        // through forceOrderChanges.
        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(unaffectedTips);
                removePaymentDiscount(payment);
            }
        });

        // Once the EBT payment is gone, EBT items fall back to the order's own tax exemption and
        // are recalculated.
        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    for (DBOrderItem item : getEbtItems()) {
                        item.setTaxExempt(isTaxExempt());
                        item.recalculateTotal(true);
                    }
                    onOrderChanged();
                }
            });
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    public void forceOrderChanges(Runnable action) {
        forceOrderChanges(action, true);
    }

    /**
     * The previous changes-allowed flag is restored even if the action throws, so nested calls are
     * safe. If the action throws, the exception propagates and no ORDER_UPDATED broadcast is sent.
     */
    public void forceOrderChanges(Runnable action, boolean rebroadcastOrderUpdated) {
        boolean modificationsAllowed = isChangesAllowed();
        setChangesAllowed(true);
        try {
            action.run();
        } finally {
            setChangesAllowed(modificationsAllowed);
        }
        if (rebroadcastOrderUpdated) {
            broadcastEvent("ORDER_UPDATED");
        }
    }

    /**
     * Matches returns by server id when the order has one, and by mobileId either way. An unsaved
     * order only matches through mobileId.
     */
    public List<DBOrder> getReturns() {
        String selection = "";

        if (id != null) {
            selection = "previousOrderId = " + id.toString() + " OR ";
        }

        List<DBOrder> result = new Select()
                .from(DBOrder.class)
                .where(selection + "previousOrderMobileId = ?", mobileId)
                .execute();

        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    private DBOrder mReturnOrder;
    /**
     * Prefers the server id over mobileId. Only a found order is cached, so a missing one is
     * looked up again on the next call.
     */
    public DBOrder getReturnedOrder() {
        if ((previousOrderId == null) && (previousOrderMobileId == null)) {
            return null;
        }

        if (mReturnOrder != null) {
            return mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (previousOrderId != null) {
            query.where("id == ?", previousOrderId);
        } else {
            query.where("mobileId == ?", previousOrderMobileId);
        }
        mReturnOrder = query.executeSingle();

        return mReturnOrder;
    }

    private DBOrderRequest mOrderRequest;
    /**
     * No temporaryOrderId means there is no request. A request that is not found is not cached and
     * is looked up again.
     */
    public DBOrderRequest getOrderRequest() {
        if (TextUtils.isEmpty(this.temporaryOrderId)) {
            return null;
        }

        if (mOrderRequest == null) {
            mOrderRequest = DBOrderRequest.findByUuid(this.temporaryOrderId);
        }

        return mOrderRequest;
    }

    /**
     * Caps the order total by the request's reward points: a 25.00 total with 10 points allows 10.
     */
    public double getAllowedRewardAmount(double orderTotal) {
        DBOrderRequest orderRequest = getOrderRequest();
        if (orderRequest != null) {
            return Math.min(orderTotal, orderRequest.getRewardPoints());
        }

        return orderTotal;
    }

    /**
     * The result is cached, and callers such as removePayment modify this same list. Only payments
     * that are neither deleted nor void are loaded.
     */
    public List<DBPayment> getPayments() {
        if (this.mPayments != null) {
            return this.mPayments;
        }

        this.mPayments = new ArrayList<>();
        String selection = getOrderSelection() + " AND isDeleted = 0 AND isVoid = 0";
        List<DBPayment> payments = new Select().from(DBPayment.class).where(selection).execute();
        for(DBPayment payment : payments) {
            PaymentMethod.Type type = payment.getPaymentType();
            // LevelUp credit card provider
            Integer levelUpProviderId = 30;
            if (levelUpProviderId.equals(payment.creditCardProviderId) &&
                    (type == PaymentMethod.Type.GiftCard || type == PaymentMethod.Type.OutsidePayment ||
                            type == PaymentMethod.Type.RewardPoints)) {
                // Matching rows are replaced by the subclass instance with the same mobileId. The
                // base row is dropped from the cache before that lookup.
                payment.removeFromCache();
                this.mPayments.add(DBLevelUpPayment.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
            } else if (payment.getCustomAttributes().devicePaymentMethodId == 9) {
                // Account payment device method
                payment.removeFromCache();
                this.mPayments.add(DBAccountPayment.findByMobileId(DBAccountPayment.class, payment.mobileId));
            } else {
                this.mPayments.add(payment);
            }
        }
        return this.mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard();
            }
        });
    }

    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard()
                        && !item.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
            }
        });
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(getPayments(), payment -> payment != null && payment.getTipAmount() > 0);
    }

    public DBPayment getPaymentWithSignature() {
        for (DBPayment dbPayment : getPayments()) {
            if (!TextUtils.isEmpty(dbPayment.signature)) return dbPayment;
        }

        return null;
    }

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !TextUtils.isEmpty(item.getGiftCardCode()) && !item.isPrepaidAccount();
            }
        });
    }

    /**
     * Web payments to void are derived from payments, so both caches are cleared together.
     */
    public void reloadPayments() {
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    /**
     * Payments cache their own tips, so those are reloaded too.
     */
    public void reloadTips() {
        mTips = null;
        for(DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    public List<DBOrderTax> getOrderTaxes() {
        if (this.mOrderTaxes != null) {
            return this.mOrderTaxes;
        }

        String selection = "";

        if (id != null) {
            selection = "orderId = " + id.toString() + " OR ";
        }

        this.mOrderTaxes = new Select()
                .from(DBOrderTax.class)
                .where(selection + "orderMobileId = ?", mobileId)
                .execute();

        if (this.mOrderTaxes == null) {
            this.mOrderTaxes = new ArrayList<>();
        }

        return this.mOrderTaxes;
    }

    /**
     * Receipts are matched by mobileId, and also by server id once the order has one.
     */
    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From selection = new Select().from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            selection.or("orderId == ?", id);
        }

        return selection.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From selection = new Select().from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            selection.or("orderId == ?", id);
        }

        return selection.execute();
    }

    public List<DBTip> getTips() {
        if (this.mTips == null) {
            this.mTips = new Select().from(DBTip.class).where(getOrderSelection()).execute();
        }

        return this.mTips;
    }

    public boolean isMemberPriceEligible() {
        return isMemberPriceEligible;
    }
    /**
     * Does nothing when the value is unchanged, so member prices are not re-applied needlessly.
     */
    public void setIsMemberPriceEligible(boolean value) {
        if (isMemberPriceEligible == value) return;

        isMemberPriceEligible = value;
        for(DBOrderItem item : getItems()) {
            item.applyMemberPrice(isMemberPriceEligible);
        }
    }

    private void updateEmployeeTotalEntry(DBOrderItem item, HashMap<DBEmployee, Double> employeeTotals) {
        if (!item.isEligibleForTips()) return;

        DBEmployee employee = item.getSalesPerson();
        Double total = employeeTotals.get(employee);
        if (total == null) {
            total = 0d;
        }
        total = Money.add(total, item.getTipEligibleSubTotal());
        employeeTotals.put(employee, total);
    }

    /**
     * Builds the tip-eligible subtotal per employee. Duplicate employees collapse into one map
     * key. A zero subtotal makes the caller split the tip equally.
     */
    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        // Excludes refunded items
        final HashMap<DBEmployee, Double> result = new HashMap<>();

        // Selects tips that are not linked to any payment. If any exist, only their employees are
        // returned, each with 0, which forces an equal split.
        List<DBTip> paymentTips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip tip) {
                return tip.paymentMobileId == null;
            }
        });

        if (!paymentTips.isEmpty()) {
            for(DBTip tip : paymentTips) {
                DBEmployee employee = tip.getEmployee();
                if (employee != null) {
                    result.put(employee, 0d);
                }
            }
            return result;
        }

        // For service businesses, service items take precedence: if any service item has a
        // salesperson, only those totals are used.
        boolean isService = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;
        HashMap<DBEmployee, Double> serviceResult = new HashMap<>();

        for(DBOrderItem item : getItems()) {
            if ((item.getSalesPerson() == null) || item.isRefund()) continue;

            if (isService && item.isService) {
                updateEmployeeTotalEntry(item, serviceResult);
            }
            updateEmployeeTotalEntry(item, result);
        }

        if (!serviceResult.isEmpty()) {
            return serviceResult;
        }

        if (!result.isEmpty()) {
            return result;
        }

        // If there are no tip-eligible order items, fall back to the sales person or current user
        DBEmployee employee = getSalesperson() != null ? getSalesperson() : DBEmployee.getCurrentUser();
        if (employee != null) {
            result.put(employee, 0d);
        }

        return result;
    }

    /**
     * An empty list is a no-op, so existing tips stay untouched. Tips of other payments are kept.
     * A listed payment with a zero tip loses its existing tips. A tipped payment keeps its
     * existing linked tips, or gets newly distributed ones if it has none.
     */
    public void assignTipsFromPayments(List<DBPayment> payments) {
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> currentTips = getTips();
        final List<DBTip> finalTips = new ArrayList<>();

        for(final DBTip tip : currentTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment item) {
                    return item.mobileId;
                }
            })) {
                finalTips.add(tip);
            }
        }

        List<DBTip> tipsToApply = new ArrayList<>();

        for(final DBPayment payment : payments) {
            final double tipAmount = payment.getTipAmount();

            if (tipAmount == 0) continue;

            List<DBTip> paymentTips = ListHelper.filter(currentTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip tip) {
                    return payment.mobileId.equals(tip.paymentMobileId);
                }
            });

            if (!paymentTips.isEmpty()) {
                finalTips.addAll(paymentTips);
            } else {
                tipsToApply.addAll(distributeTipsAmongEmployees(tipAmount, payment));
            }
        }

        tipsToApply.addAll(finalTips);
        setTips(tipsToApply);
    }

    public List<DBTip> distributeTipsAmongEmployees(double maxTipAmount) {
        return distributeTipsAmongEmployees(maxTipAmount, null);
    }

    /**
     * Splits a tip among the employees from getTipEligibleSubTotalByEmployeeMap. A single employee
     * gets the whole amount. If any subtotal is zero, every employee gets an equal share.
     * Otherwise each share is proportional to the employee's subtotal: subtotals 30 and 70 with a
     * 5.00 tip give 1.50 and 3.50. An empty map yields no tips, so the amount is not assigned to
     * anyone.
     */
    public List<DBTip> distributeTipsAmongEmployees(double maxTipAmount, DBPayment payment) {
        List<DBTip> result = new ArrayList<>();
        double orderItemsTotal = 0;
        double distributedTipAmount = 0;
        DBTip maxTip = null;
        HashMap<DBEmployee, Double> employeeTotals = getTipEligibleSubTotalByEmployeeMap();

        for(Double employeeTotal : employeeTotals.values()) {
            orderItemsTotal = Money.add(orderItemsTotal, employeeTotal);
        }

        boolean hasSeveralEmployees = employeeTotals.size() > 1;
        boolean divideEqually = ListHelper.firstOrDefault(new ArrayList<Double>(employeeTotals.values()), employeeSubTotal -> employeeSubTotal == 0d) != null;

        for(Map.Entry<DBEmployee, Double> entry : employeeTotals.entrySet()) {
            DBEmployee employee = entry.getKey();
            Double subTotal = entry.getValue();

            double tipPart = Money.roundToCents(maxTipAmount);
            if (divideEqually) {
                tipPart = Money.roundToCents(maxTipAmount / employeeTotals.size());
            } else if (hasSeveralEmployees && (orderItemsTotal > 0)) {
                tipPart = Money.roundToCents((subTotal / orderItemsTotal) * maxTipAmount);
            }

            DBTip tip = new DBTip(this, employee, tipPart);

            if (payment != null) {
                tip.paymentMobileId = payment.mobileId;
                tip.splitBillNumber = payment.splitBillNumber;
            }

            result.add(tip);
            distributedTipAmount = Money.add(distributedTipAmount, tipPart);
            if ((maxTip == null) || (maxTip.amount < tipPart)) {
                maxTip = tip;
            }
        }

        // Rounded shares may not add up to the total. For example, 10.00 split three ways gives
        // 3.33 each, which is 9.99. The 0.01 left over goes to the largest tip, which is the first
        // largest in HashMap iteration order, so the sum always matches maxTipAmount.
        double roundingError = Money.subtract(maxTipAmount, distributedTipAmount);
        if (roundingError != 0 && maxTip != null) {
            // Add or subtract the remaining amount from the max tip entry to avoid
            // mismatches with the total amount due to residual discrepancies
            maxTip.amount = Money.add(maxTip.amount, roundingError);
        }

        return result;
    }

    /**
     * Only previously loaded tips that are missing from the new list are deleted, compared with
     * equals. If tips were never loaded, nothing is deleted. Payments reload their tips afterwards
     * so they see the new list.
     */
    public void setTips(List<DBTip> tips) {
        if (this.mTips != null) {
            for (DBTip otherTip : this.mTips) {
                if (tips.contains(otherTip)) {
                    continue;
                }
                otherTip.deleteWithRelations();
            }
        }

        this.mTips = tips;

        setPreparedTipTotal(getTipAmount());

        for(DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    /**
     * Only items that can be processed count. The method returns as soon as a second distinct
     * option appears.
     */
    public boolean hasItemsWithMixedShippingOptions() {
        // Check if all items have the same shipping option
        HashSet<Shipping.Type> uniqueShippingOptions = new HashSet<>();
        for(DBOrderItem item : getItems()) {
            if (item.canBeProcessed()) {
                uniqueShippingOptions.add(item.getShippingOption());
            }
            if (uniqueShippingOptions.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        for(DBOrderItem orderItem : getItems()) {
            if (DBGiftCard.isPrepaidAccount(orderItem.getGiftCard())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRecurringItems() {
        for(DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnprocessedGiftCards() {
        for(DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard != null && !giftCard.isProcessed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for empty orders, restaurants, companies without order processing, or a
     * confirmed shipping method. Items are never empty when maxInt runs.
     */
    public void updateShippingOption(Shipping.Type defaultOptionType) {
        DBCompany company = DBCompany.currentCompany();
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        if (getCustomAttributes().confirmedShippingMethodId != null) {
            // shipping method is already confirmed, do not overwrite it
            return;
        }

        if (defaultOptionType == null) {
            int maxType = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.shippingOptionId;
                }
            });

            defaultOptionType = Shipping.Type.withId(maxType);
        }

        setShippingOption(defaultOptionType);
    }

    /**
     * Finalized, synced or untyped orders report the stored option. Otherwise the option follows
     * the order type.
     */
    public Shipping.Type getShippingOption() {
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType orderType = getOrderType();

        if (orderType != null) {
            return Shipping.Type.fromOrderType(orderType);
        } else {
            return Shipping.Type.None;
        }
    }

    /**
     * Changing the option clears the shipping dates. Setting the same id keeps them.
     */
    public void setShippingOption(Shipping.Type shippingType) {
        if (!Objects.equals(shippingOptionId, shippingType.id)) {
            setShippingDates(null, null, null);
        }
        shippingOptionId = shippingType.id;
    }

    /**
     * Items only take the option if it is among their applicable shipping types.
     */
    public void setShippingOption(Shipping.Type shippingType, boolean updateItems) {
        setShippingOption(shippingType);

        if (updateItems) {
            for (DBOrderItem item : getItems()) {
                if (item.getApplicableShippingTypes().contains(shippingType)) {
                    item.setShippingOption(shippingType);
                }
            }
        }
    }

}
