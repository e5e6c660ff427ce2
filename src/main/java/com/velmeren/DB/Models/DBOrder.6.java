package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Date createdOn;

    @Column
    public Date finalizedDate;

    @Column
    public Date shippingDate;

    @Column
    public Date processingStartDate;

    @Column
    public Date processingEndDate;

    @Column
    public String shippingDetailsData;

    @Column
    public Integer checkSplitCount;

    @Column
    public Integer assignedSalesPersonId;

    @Column
    public Integer salesPersonId;

    @Column
    public Integer deliveryEmployeeId;

    @Column
    public Integer deliveryProviderId;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public boolean shouldApplyTaxCategoryToAllItems;

    @Column
    public boolean isPaymentsSplitted;

    @Column
    public double total = 0.0;

    @Column
    public double subtotalExclTax = 0.0;

    @Column
    public boolean isPriceIncludeTax;

    @Column
    public Integer kioskDeviceId;

    /* Tax total from order taxes; tax holds the Avalara tax total */
    @Column
    public double taxes = 0.0;

    @Column
    public double tax = 0.0;

    @Column
    public double discount;

    @Column
    public double tips = 0.0;

    private DBEmployee mSalesperson;

    /**
     * Missing processing dates fall back to the shipping date. The final loop runs after
     * setShippingInfo and overwrites every item's date, including items that already had one.
     */
    public void setShippingDates(Date shippingDate, Date processingStartDate, Date processingEndDate) {
        Shipping.Info shippingInfo = getShippingInfo();

        this.shippingDate = shippingDate;
        this.processingStartDate = processingStartDate != null ? processingStartDate : shippingDate;
        this.processingEndDate = processingEndDate != null ? processingEndDate : shippingDate;

        shippingInfo.date = this.shippingDate;
        shippingInfo.processingStartDate = this.processingStartDate;
        shippingInfo.processingEndDate = this.processingEndDate;
        setShippingInfo(shippingInfo);

        for (DBOrderItem item : getItems()) {
            item.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    public void setShippingInfo(Shipping.Info info) {
        // Info with no date and empty JSON counts as no shipping at all, so the order and all item
        // dates are cleared.
        if (info != null && info.date == null && JsonParser.isEmptyJson(info.toString())) {
            info = null;
        }

        if (info == null) {
            this.shippingDetailsData = null;
            this.processingStartDate = null;
            this.processingEndDate = null;
            this.shippingDate = null;

            // Unset shipping date for order items
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(null);
            }
            return;
        }

        // The dates are copied, so later changes to the passed info do not reach this order.
        this.processingStartDate = info.processingStartDate != null ? new Date(info.processingStartDate.getTime()) : null;
        this.processingEndDate = info.processingEndDate != null ? new Date(info.processingEndDate.getTime()) : null;
        this.shippingDate = info.date != null ? new Date(info.date.getTime()) : null;

        // Update shipping date in order items
        for (DBOrderItem item : getItems()) {
            // With a date, only items without their own shipping date take it. Without a date,
            // every item's date is cleared.
            if (info.date != null) {
                if (item.shippingDate == null) {
                    item.setShippingDate(new Date(info.date.getTime()));
                }
            } else {
                item.setShippingDate(null);
            }
        }

        String shippingDetailsDataString = info.toString();
        // Empty JSON is stored as null, not as an empty object string.
        this.shippingDetailsData = JsonParser.isEmptyJson(shippingDetailsDataString) ? null : shippingDetailsDataString;
    }

    public boolean shouldApplySalespersonToAllItems() {
        return shouldApplySalespersonToAllItems;
    }

    public boolean shouldApplyTaxCategoryToAllItems() {
        return shouldApplyTaxCategoryToAllItems;
    }

    public int getCheckSplitCount() {
        // Null, zero or negative counts read as 1, so callers can always divide by the result.
        return this.checkSplitCount != null && this.checkSplitCount > 0 ? this.checkSplitCount : 1;
    }

    public void setCheckSplitCount(int checkSplitCount) {
        this.checkSplitCount = checkSplitCount;
    }

    public DBEmployee getDefaultSalesperson() {
        DBCustomer customer = getCustomer();

        // The order salesperson is only the default when it applies to all items. Otherwise the
        // customer's preferred service provider is used.
        DBEmployee result = shouldApplySalespersonToAllItems() ? getSalesperson() : null;
        if (result == null && customer != null) {
            result = customer.getPreferredServiceProvider();
        }

        return result;
    }

    public void setCashierId(int cashierId) {
        this.salesPersonId = cashierId;
    }

    public DBEmployee getCashier() {
        // The cashier is read from salesPersonId, which is separate from the assigned salesperson
        // in assignedSalesPersonId.
        return this.salesPersonId != null ? new Select().from(DBEmployee.class).where("id = ?", salesPersonId).executeSingle() : null;
    }

    public DBEmployee getSalesperson() {
        // The cache is only replaced by setSalesperson. Changing assignedSalesPersonId directly
        // does not refresh it.
        if (mSalesperson != null) {
            return mSalesperson;
        }

        if (assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }

        return mSalesperson;
    }

    public void setSalesperson(DBEmployee salesperson, boolean applyToAllItems) {
        shouldApplySalespersonToAllItems = applyToAllItems;
        // Passing false clears the order salesperson, whatever salesperson was given.
        setSalesperson(applyToAllItems ? salesperson : null);
    }

    public void setSalesperson(DBEmployee salesperson) {
        mSalesperson = salesperson;
        assignedSalesPersonId = salesperson != null ? salesperson.id : null;

        assignSalespersonToItemsIfNeeded();
    }

    public void assignSalesPerson(DBEmployee salesPerson, boolean forceAssign) {
        DBCompany currentCompany = DBCompany.currentCompany();
        // This only runs when the current company auto-assigns salespeople.
        if (currentCompany == null || !currentCompany.shouldAutoAssignSalesPerson()) {
            return;
        }

        // An existing all-items salesperson is kept unless forceAssign is set.
        if (shouldApplySalespersonToAllItems() && !forceAssign) {
            return;
        }

        setSalesperson(salesPerson, true);
    }

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : provider.getId());
    }

    public void setDeliveryProviderId(Integer deliveryProviderId){
        this.deliveryProviderId = deliveryProviderId;
    }

    private DBEmployee mDeliveryEmployee;
    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee != null) {
            return mDeliveryEmployee;
        }

        if (deliveryEmployeeId != null) {
            mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId);
        }

        return mDeliveryEmployee;
    }

    public void setDeliveryEmployee(DBEmployee employee) {
        // The id setter clears the cache, so the cache must be set after it. Reversing the two
        // lines would leave it empty.
        setDeliveryEmployeeId(employee == null ? null : employee.id);
        mDeliveryEmployee = employee;
    }

    public void setDeliveryEmployeeId(Integer deliveryEmployeeId) {
        mDeliveryEmployee = null; // Reset cached delivery employee
        this.deliveryEmployeeId = deliveryEmployeeId;
    }

    private double getPreparedTaxTotal() {
        // Only one of tax and taxes is expected to be non-zero, chosen by the shipping option.
        return DBCompany.isAvalaraTaxApplicable(getShippingOption()) ? tax : taxes;
    }

    private void setPreparedTaxTotal(Double preparedTax) {
        // The other field is zeroed, so getTotal can add both without counting tax twice.
        if (DBCompany.isAvalaraTaxApplicable(getShippingOption())) {
            taxes = 0;
            tax = preparedTax;
        } else {
            tax = 0;
            taxes = preparedTax;
        }
    }

    private void setPreparedTipTotal(double tips) {
        // An unchanged tip skips the recalculation. The total is rebuilt from the stored fields,
        // not from the items.
        if (this.tips == tips)
            return;

        this.tips = tips;
        // When prices include tax, tax is not added again. Example: subtotal 100, discount 10, tax
        // 8, tips 5 gives 103.00, or 95.00 with tax-inclusive prices.
        double preparedTax = isPriceIncludeTax() ? 0 : getPreparedTaxTotal();
        this.total = Money.roundToCents(this.subtotalExclTax - this.discount + preparedTax + this.tips);
    }

    public double getSubTotalExclTax() {
        return getSubTotalExclTax(false);
    }

    public double getSubTotalExclTax(boolean excludeSystemItems) {
        double subtotal = 0;
        for (DBOrderItem item : getItems()) {
            // When excludeSystemItems is true, items whose source is a system source are skipped.
            if (!excludeSystemItems || !item.getItemSource().isSystem()) {
                subtotal = Money.add(subtotal, item.getSubTotal());
            }
        }
        return Money.roundToCents(subtotal);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(this.getSubTotalExclTax(), this.getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double subtotal = 0;
        for (DBOrderItem item : getItems()) {
            subtotal = Money.add(subtotal, item.getTipEligibleSubTotal());
        }
        return Money.roundToCents(subtotal);
    }

    public double getAmountPayableByLoyalty() {
        double amount = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isPayableByLoyalty()) {
                // Negative item subtotals count as 0, so they cannot reduce the loyalty amount.
                double itemAmount = Math.max(item.getDiscountedSubtotal(), 0);
                amount = Money.add(amount, itemAmount);
            }
        }
        return Money.roundToCents(amount);
    }

    public double getLoyaltyEligibleTotal() {
        double eligibleTotal = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                double itemAmount = Math.max(item.getDiscountedSubtotal(), 0);
                eligibleTotal = Money.add(eligibleTotal, itemAmount);
            }
        }
        return Money.roundToCents(eligibleTotal);
    }

    public double getDiscount() {
        double discount = 0;
        for (DBOrderItem item : getItems()) {
            discount = Money.add(discount, item.getDiscountAmount());
        }
        return Money.roundToCents(discount);
    }

    public double getTaxAmount() {
        if (DBCompany.isAvalaraTaxApplicable(getShippingOption())) {
            // Sum of item taxes
            double tax = 0;
            for (DBOrderItem item : getItems()) {
                // Item taxes are summed without rounding and only the sum is rounded.
                tax += item.getTaxAmount();
            }
            return Money.roundToCents(tax);
        } else {
            // Calculating order taxes
            double tax = ListHelper.sumDouble(getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Double>() {
                @Override
                public Double getItem(DBOrderTax orderTax) {
                    // Deleted order taxes stay in the list but count as zero.
                    return orderTax.isDeleted ? 0d : orderTax.amount;
                }
            });
            return Money.roundToCents(tax);
        }
    }

    public double getPendingTipAmount() {
        double tips = 0;

        // Payment tips count only while no tip records exist. This keeps a tip from being counted
        // twice once it is recorded.
        if (getTipAmount() == 0) {
            tips = ListHelper.sumDouble(getPaymentsWithTips(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment payment) {
                    return payment.getTipAmount();
                }
            });
        }

        return tips;
    }

    public double getTipAmount() {
        List<DBTip> tips = getTips();
        return sumTips(tips);
    }

    public static double sumTips(List<DBTip> tips) {
        double amount = 0;

        for (DBTip tip : tips) {
            amount = Money.add(amount, tip.amount);
        }

        return Money.roundToCents(amount);
    }

    public boolean hasFixedOrderLevelTaxes() {
        // Only a positive fixed amount counts, so zero or negative means none.
        return getFixedOrderLevelTaxAmount() > 0;
    }

    public double getFixedOrderLevelTaxAmount() {
        OrderCustomAttributes attributes = getCustomAttributes();
        return attributes.fixedOrderTaxesAmount;
    }

    public void setFixedOrderLevelTaxAmount(double taxAmount) {
        OrderCustomAttributes attributes = getCustomAttributes();
        attributes.fixedOrderTaxesAmount = taxAmount;
    }

    public double getTotal() {
        return this.total;
    }

    public double getCustomerTotal() {
        return Money.add(Money.add(getTotal(), getPendingTipAmount()), getCharityAmount());
    }

    public double getChargeTotal() {
        double total = getCustomerTotal();
        if (isPaymentsSplitted) {
            // Each share is rounded on its own. Example: 100.00 split 3 ways gives 33.33 per
            // share, and the shares sum to 99.99.
            total = Money.roundToCents(total / getPaymentSplitNumber());
        }
        return total;
    }

    public void prepareTotals() {
        LogManager.log("Start prepare totals: %s", this);
        LogManager.log("Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s, charity:%s",
                this.total, this.subtotalExclTax, this.discount, getPreparedTaxTotal(), this.tips, getCharityAmount());

        // Subtotal and discount must be stored before calculateTotal, because getTotal reads the
        // fields rather than the items.
        this.subtotalExclTax = getSubTotalExclTax();
        this.discount = getDiscount();
        this.total = calculateTotal(true);

        LogManager.log("Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s, charity:%s",
                this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips, getCharityAmount());
        LogManager.log("End prepare totals: %s", this);
    }

    /**
     * Recalculates the tax total and returns the order total
     *
     * @param includeTips whether tips are added to the total
     * @return new total value
     */
    private double calculateTotal(boolean includeTips) {
        // Setting the tax fields first makes the total below use the fresh tax.
        setPreparedTaxTotal(getTaxAmount());
        return getTotal(includeTips);
    }

    /**
     * Calculate total value of order
     *
     * @param includeTips whether tips are added to the total
     * @return total value
     */
    public double getTotal(boolean includeTips) {
        boolean includesTax = isPriceIncludeTax();
        // Adds both tax fields, relying on setPreparedTaxTotal to have zeroed one of them.
        double preparedTax = includesTax ? 0 : this.tax + this.taxes;
        return Money.roundToCents(this.subtotalExclTax - this.discount + preparedTax + (includeTips ? this.tips : 0));
    }

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    public boolean isComplete() {
        // A zero balance alone is not enough: at least one payment is needed, and no gift card may
        // be unprocessed.
        return this.isFinalized() || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    public boolean isFinalized() {
        // An order counts as finalized once it has a finalized date or a valid entity id.
        return finalizedDate != null || isValidEntityId(id);
    }

    private void saveNewCustomerInfoIfNeeded() {
        DBCustomer customer = getCustomer();
        // Info is derived only when there is no valid customer and no customer info yet.
        if (DBCustomer.isValidCustomer(customer)) {
            // Do nothing if a valid customer is set
            return;
        }

        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null) {
            // Keep customer info that is already set
            return;
        }

        List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        List<DBPayment> payments = getIntegratedCardPayments();

        if (emailReceipts.isEmpty() && smsReceipts.isEmpty() && payments.isEmpty()) {
            // Do nothing if an order has no email / SMS receipts and credit card payments
            return;
        }

        boolean shouldSaveInfo = false;
        customerInfo = new OrderCustomerInfo();

        if (!emailReceipts.isEmpty()) {
            // Only the first email and the first SMS receipt are used.
            DBOrderEmailReceipt emailReceiptInfo = emailReceipts.get(0);
            customerInfo.email = emailReceiptInfo.toEmail;
            shouldSaveInfo = true;
        }

        if (!smsReceipts.isEmpty()) {
            DBOrderSmsReceipt smsReceiptInfo = getOrderSmsReceipts().get(0);
            customerInfo.cellPhone = smsReceiptInfo.phoneNumber;
            shouldSaveInfo = true;
        }

        // The card holder name is used only when there is exactly one integrated card payment.
        if (payments.size() == 1) {
            TransactionInfo transactionInfo = payments.get(0).getPaymentTransactionInfo();
            String cardHolderName = transactionInfo.mCardHolderName;
            if (!TextUtils.isEmpty(cardHolderName)) {
                // Card holder names come as "LAST/FIRST"
                String[] cardHolderNameParts = cardHolderName.split("/");
                // "DOE/JOHN" gives first name JOHN and last name DOE. Any parts after the second
                // are ignored, and a name without "/" becomes the first name.
                if (cardHolderNameParts.length > 1) {
                    customerInfo.firstName = cardHolderNameParts[1];
                    customerInfo.lastName = cardHolderNameParts[0];
                    shouldSaveInfo = true;
                } else {
                    customerInfo.firstName = cardHolderName;
                    shouldSaveInfo = true;
                }
            }
        }

        if (shouldSaveInfo) {
            setCustomerInfo(customerInfo);
        }
    }

    public void finalizeAndSave() {
        // The charity item is added before finalizing. If finalizeOrder fails, nothing is saved.
        addCharityItemIfNeeded();

        if (!finalizeOrder()) return;
        setOnHold(false, false);

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        // A new register is created when self ordering is active and the active register is
        // missing or was not opened today.
        if (Settings.getBool("SELF_ORDERING_ACTIVE") && (cashRegister == null || !DateUtil.isOnTheSameDay(cashRegister.openDateTime, DateUtil.now()))) {
            // Self ordering needs a register opened today
            cashRegister = new DBCashRegister();
            cashRegister.saveWithoutRelations();
        }

        setCashRegister(cashRegister);

        List<DBPayment> payments = getPayments();
        for (DBPayment payment: payments) {
            if (payment.isRefund()) {
                // Refund amounts are stored as negative values
                if (payment.paymentAmount > 0) {
                    payment.paymentAmount = Money.roundToCents(payment.paymentAmount * (-1));
                }
                if (payment.overPaymentAmount > 0) {
                    payment.overPaymentAmount = Money.roundToCents(payment.overPaymentAmount * (-1));
                }
            }
        }

        // Creation time is the first payment's time, or the finalized date when there are no
        // payments.
        this.createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        this.saveWithRelations();
    }
}
