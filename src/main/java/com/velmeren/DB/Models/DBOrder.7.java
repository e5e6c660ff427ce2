package com.velmeren.DB.Models;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    ///region DB fields
    @Column public double total = 0;
    @Column public double subtotalExclTax = 0;
    @Column public double tax = 0;
    @Column public double discount;
    @Column public double rewardPoints;
    @Column public double earnedRewardPoints;
    @Column public boolean isPaymentsSplitted;
    @Column public boolean hasOfflinePayments;
    @Column public double balance = 0;
    @Column public Date nextPaymentDate;
    @Column public boolean isReturn;
    @Column public Integer previousOrderId;
    @Column public Long previousOrderMobileId;
    @Column public Integer orderSourceId;
    @Column public String finalizedDeviceId;
    @Column public String finalizedDeviceName;
    @Column public String finalizedRegisterName;
    @Column public Integer companyId;
    @Column public boolean isOnHold;
    @Column public Date lastPutOnHoldDate;
    @Column public Date finalizedDate;
    ///endregion

    private boolean finalizeOrder() {
        // Changes are locked before the duplicate check, so an order stays locked even when a
        // repeated finalize is rejected.
        setChangesAllowed(false);

        if (isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        // Record when and where the order was finalized
        finalizedDate = DateUtil.sqlNow();
        finalizedDeviceId = ICDevice.getDeviceId();
        finalizedDeviceName = ICDevice.getDeviceName();
        finalizedRegisterName = ICDevice.getUserDefinedName();

        // An order source that is already set is kept. Otherwise it defaults to Kiosk when
        // self-ordering is active and to NorvaTor when it is not.
        if (orderSourceId == null) {
            orderSourceId = Settings.getBool("SELF_ORDERING_ACTIVE") ?
                    OrderSource.Kiosk.getId() : OrderSource.NorvaTor.getId();
        }

        // An order that was on hold records the finalization time as its on-hold date, and its
        // put-on-hold time is cleared.
        if (isOnHold()) {
            setOnHoldDate(finalizedDate);
            lastPutOnHoldDate = null;
        }

        final DBOrder originalOrder = SyncableEntity.findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        // Pay Later entries are only promises, so they are left out of the amount actually paid.
        // The total is taken before the loops below delete them, and it later reduces the original
        // order's balance.
        double paidAmount = 0;

        // Tips taken from payments are assigned before the tips are captured below, so the
        // captured list includes them.
        assignTipsFromPayments(getPaymentsWithTips());
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                paidAmount = Money.add(paidAmount, payment.paymentAmount);
            }
        }

        // Capture order items and tips before the order is removed from cache
        List<DBOrderItem> orderItems = getItems();
        List<DBTip> currentOrderTips = getTips();

        final DBCompany.PayLaterBehavior payLaterBehavior = DBCompany.getPayLaterBehavior();
        final DBOrder originalPayLaterOrder = getOriginalPayLaterOrder(originalOrder);

        // This branch handles a payment against an earlier Pay Later order. Real payments are
        // copied onto that original order as accounts-receivable payments. Pay Later entries are
        // added to this order's balance and deleted. This order is then deleted, so later steps
        // use only the items and tips captured above.
        if (originalPayLaterOrder != null) {
            List<DBPayment> newPayments = new ArrayList<>();
            List<DBPayment> currentPayments = new ArrayList<>();

            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                    currentPayments.add(payment);

                    try {
                        DBPayment newPayment = new DBPayment();
                        Map<String, Object> properties = payment.toMapRepresentation();
                        newPayment.mapPropertyValuesFromJSON(new JSONObject(properties));
                        // The copy takes all the source payment's properties, including its
                        // identifiers. Fresh ones keep it from clashing with the payment it was
                        // copied from. A copy that fails is skipped silently.
                        newPayment.generateIdentifiers(); // generate unique identifiers
                        newPayment.setAccountReceivable(true);
                        newPayment.setOrder(originalPayLaterOrder);
                        newPayments.add(newPayment);
                    } catch (Exception ignored) {
                    }
                } else {
                    balance = Money.add(balance, payment.paymentAmount);
                    payment.deleteWithRelations();
                }
            }

            originalPayLaterOrder.getPayments().addAll(newPayments);
            getPayments().clear();
            setPayments(currentPayments);

            deleteWithRelations();
            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", originalPayLaterOrder);
        } else {
            // This branch handles a normal sale or an additional payment that is not tied to a Pay
            // Later original.
            markAsInserted();

            getCustomAttributes().accountReceivable = balance > 0;

            setCashierId(UserSession.getInstance().getCurrentUserId());

            ///region Order items processing
            List<DBOrderItem> prepaidPackageRedemption = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isPrepaidPackageRedemption();
                }
            });
            if (prepaidPackageRedemption.size() > 0) {
                for (DBOrderItem item: prepaidPackageRedemption) {
                    DBOrderPackageItem orderPackageItem = item.getOrderPackageItem();
                    if (orderPackageItem != null) {
                        // Redeeming from a prepaid package uses up the redeemed quantity of that
                        // package item.
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, item.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            if (isPaymentsSplitted) {
                // The next installment is due 10 minutes from now for PayPal merchants and one
                // month from now for everyone else.
                Calendar current = Calendar.getInstance();
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getCreditCardProvider() == DBCompany.MerchantType.PayPal) {
                    current.add(Calendar.MINUTE, 10);
                } else {
                    current.add(Calendar.MONTH, 1);
                }

                nextPaymentDate = new Date(current.getTimeInMillis());
            }

            // Reward points are counted only on the first sale, never again on an additional
            // payment.
            if (!isAdditionalPayment()) {
                earnedRewardPoints = getEstimatedRewardPoints();
                rewardPoints = getRewardPointsSpent();
            }

            List<DBPayment> currentPayments = new ArrayList<>();

            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment()) {
                        // The signed amount is used here, so negative Pay Later entries lower the
                        // balance instead of raising it.
                        balance = Money.add(balance, payment.getSignedPaymentAmount());
                    } else { // transfer payment of Pay Later type to the total
                        // On an additional payment, a Pay Later entry is taken off the total and
                        // the subtotal excluding tax is set to that same figure. For example, a
                        // total of 100 with 40 left to pay later gives 60 for both.
                        subtotalExclTax = total = Money.subtract(total, payment.paymentAmount);
                    }
                    payment.deleteWithRelations();
                } else {
                    currentPayments.add(payment);
                }

                // This runs for every payment, including the Pay Later entries just deleted.
                if (isAdditionalPayment()) {
                    payment.originalOrderId = previousOrderId;
                    payment.originalOrderMobileId = previousOrderMobileId;
                }
            }
            getPayments().clear();
            setPayments(currentPayments);

            for (DBOrderItem item : orderItems) {
                item.removeReservedDiscounts();
                item.actionsRequired = false;

                // An additional payment carries no goods of its own, so its items are removed
                // instead of being priced.
                if (isAdditionalPayment()) {
                    item.deleteWithRelations();
                } else {
                    // The price is fixed together with its attributes at finalization. Cost is
                    // recorded only for sold items, not returns.
                    item.setPrice(item.getPriceWithAttributes());
                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            for (DBOrderTax tax : getOrderTaxes()) {
                if (tax.isDeleted) {
                    tax.deleteWithRelations();
                }
            }

            for (DBOrderItem item : orderItems) {
                for (DBSignedWaiver signedWaiver : DBSignedWaiver.getForOrderItem(item, true)) {
                    if (signedWaiver.isDeleted) {
                        signedWaiver.deleteWithRelations();
                    }
                }

                // Gift card items don't update booking and addon prices
                if (!item.isGiftCard()) {
                    for (DBBooking booking: item.getBookings()) {
                        booking.price = item.getPrice();
                        booking.markAsUpdated();
                        booking.saveWithoutRelations();
                    }
                    for (DBBookingAddon bookingAddon : item.getAddons()) {
                        bookingAddon.price = item.getPrice();
                        bookingAddon.markAsUpdated();
                        bookingAddon.saveWithoutRelations();
                    }
                }
            }
            ///endregion

            splitTipsIfNeeded(orderItems, currentOrderTips);

            for (DBTip tip: currentOrderTips) {
                if (tip.isDeleted || tip.amount == 0) {
                    tip.deleteWithRelations();
                }
            }

            for (DBPayment currentPayment : getPayments()) {
                currentPayment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            hasOfflinePayments = hasOfflinePayments();

            // The order is removed from the cache only after every related record has been
            // updated.
            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        // A refund marks fixed order-level taxes as refunded on the original order. It also
        // records each employee's refunded tip as a positive amount on the first original tip for
        // that employee.
        if (isRefund() && originalOrder != null) {
            if (hasFixedOrderLevelTaxes()) {
                originalOrder.getCustomAttributes().fixedOrderTaxesRefunded = true;
                originalOrder.markAsUpdated();
                originalOrder.saveWithoutRelations();
            }

            if (!currentOrderTips.isEmpty()) {
                for (DBTip currentOrderTip : currentOrderTips) {
                    final DBTip originalOrderTip = ListHelper.firstOrDefault(originalOrder.getTips(), tip -> Objects.equals(tip.employeeId, currentOrderTip.employeeId));
                    if (originalOrderTip != null) {
                        originalOrderTip.refundedAmount = Money.roundToCents(Math.abs(currentOrderTip.amount));
                        originalOrderTip.markAsUpdated();
                        originalOrderTip.saveWithoutRelations();
                    }
                }
            }
        }

        updateShippingInfo();

        // An additional payment reduces the original order's balance by the amount actually paid,
        // for example 50 - 30 = 20. The original is always saved. Only under AddToOriginalTicket
        // is it also marked updated and this order saved as well.
        if (originalOrder != null && isAdditionalPayment()) {
            originalOrder.balance = Money.subtract(originalOrder.balance, paidAmount);
            if (payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
                originalOrder.markAsUpdated();

                clearModifiedState();

                saveWithRelations();
            }

            originalOrder.saveWithRelations();
            originalOrder.removeFromCacheWithRelations();
        }

        for (DBOrderItem item : orderItems) {
            // A booking deposit item sets the deposit on its bookings to the item price. This runs
            // in both branches.
            if (item.getItemSource() == DBOrderItem.ItemSource.BookingDeposit) {
                for (DBBooking booking: item.getBookings()) {
                    booking.depositAmount = item.getPrice();
                    booking.markAsUpdated();
                    booking.saveWithoutRelations();
                }
            }
        }

        // Finalizing closes every special order linked to this order and adds a note saying it was
        // closed.
        for (DBSpecialOrder specialOrder : getSpecialOrders()) {
            specialOrder.setStatus(DBSpecialOrder.SpecialOrderStatus.CLOSED);
            specialOrder.addNote(new DBSpecialOrder.Note(LocalizationManager.getString(R.string.special_order_closed), true));
            specialOrder.markAsUpdated();
            specialOrder.saveWithoutRelations();
        }

        return true;
    }

    /**
     * Redistributes each employee's tip across that employee's tip-eligible, non-refund items by
     * each item's share of the tip-eligible subtotal. Each item's part then goes to employees by
     * the item's splitCommission percentages, and any percentage left over goes to the item's
     * stylist. For example, a tip of 10 over items of 30 and 70 gives parts of 3 and 7; if the
     * second item splits 40% to another employee, that employee gets 2.8 and the stylist gets 4.2.
     */
    private void splitTipsIfNeeded(List<DBOrderItem> orderItems, List<DBTip> originalTips) {
        final Map<Integer, List<DBOrderItem>> employeesOrderItems =
                ListHelper.groupBy(ListHelper.filter(orderItems, orderItem ->
                isValidEntityId(orderItem.stylistId) && !orderItem.isRefund() && orderItem.isEligibleForTips()), stylist -> stylist.stylistId);
        final Map<Integer, Double> calculatedTipParts = new HashMap<>();

        for (DBTip originalTip : originalTips) {
            if (originalTip.employeeId != null) {

                if (originalTip.originalAmount == null) {
                    originalTip.originalAmount = originalTip.amount;
                }

                List<DBOrderItem> employeeItems = employeesOrderItems.get(originalTip.employeeId);
                if (employeeItems != null && !employeeItems.isEmpty()) {
                    boolean needsSplitting = ListHelper.contains(employeeItems, it -> it.getCustomAttributes().splitTips);

                    // Without any split flag on the employee's items, the whole tip stays with
                    // that employee and is added to any amount already collected for them.
                    if (!needsSplitting) {
                        calculatedTipParts.put(originalTip.employeeId, Money.add(
                                calculatedTipParts.getOrDefault(originalTip.employeeId,0D), originalTip.amount));
                        continue;
                    }

                    double tipableTotal = 0.0;
                    for (DBOrderItem item : employeeItems) {
                        tipableTotal = Money.add(tipableTotal, item.getTipEligibleSubTotal());
                    }
                    // A zero tip-eligible total would make the share below divide by zero. The tip
                    // is left as it was, and because nothing was recorded for this employee, it is
                    // carried through unchanged by the final loop.
                    if (tipableTotal == 0D) continue;

                    double totalEmployeeTip = originalTip.amount;
                    double currentTipPartsSum = 0.0;
                    double largestPortion = -1.0;
                    Integer richestEmployeeId = null;

                    for (DBOrderItem item : employeeItems) {
                        double itemShare = item.getTipEligibleSubTotal() / tipableTotal;
                        double proportionalItemTip = totalEmployeeTip * itemShare;
                        final Map<Integer, Integer> commissionMap = item.getCustomAttributes().splitCommission;
                        if (!item.getCustomAttributes().splitTips || commissionMap == null) {
                            Integer employeeId = originalTip.employeeId;
                            Double currentEmployeeTotal = calculatedTipParts.get(employeeId);
                            if (currentEmployeeTotal == null) currentEmployeeTotal = 0.0;

                            calculatedTipParts.put(employeeId, Money.add(currentEmployeeTotal, proportionalItemTip));
                            currentTipPartsSum = Money.add(currentTipPartsSum, proportionalItemTip);

                            if (proportionalItemTip > largestPortion) {
                                largestPortion = proportionalItemTip;
                                richestEmployeeId = employeeId;
                            }

                            continue;
                        }

                        int totalCommissionPercentage = 0;

                        for (Map.Entry<Integer, Integer> entry : commissionMap.entrySet()) {
                            Integer finalEmployeeId = entry.getKey();
                            Integer percentage = entry.getValue();
                            totalCommissionPercentage += percentage;

                            double tipPortion = Money.multiply(proportionalItemTip, (double) percentage / 100.0);

                            Double currentEmployeeTotal = calculatedTipParts.get(finalEmployeeId);
                            if (currentEmployeeTotal == null) {
                                currentEmployeeTotal = 0.0;
                            }

                            calculatedTipParts.put(finalEmployeeId, Money.add(currentEmployeeTotal, tipPortion));
                            currentTipPartsSum = Money.add(currentTipPartsSum, tipPortion);

                            if (tipPortion > largestPortion) {
                                largestPortion = tipPortion;
                                richestEmployeeId = finalEmployeeId;
                            }
                        }

                        double remainderPercentage = Money.subtract(100.0, totalCommissionPercentage);
                        if (remainderPercentage > 0) {
                            double mainSalespersonTipPortion = Money.multiply(proportionalItemTip, remainderPercentage / 100.0);

                            Integer mainSalespersonId = item.stylistId;
                            Double currentMainSalespersonTotal = calculatedTipParts.get(mainSalespersonId);
                            if (currentMainSalespersonTotal == null) currentMainSalespersonTotal = 0.0;

                            calculatedTipParts.put(mainSalespersonId, Money.add(currentMainSalespersonTotal, mainSalespersonTipPortion));
                            currentTipPartsSum = Money.add(currentTipPartsSum, mainSalespersonTipPortion);

                            if (mainSalespersonTipPortion > largestPortion) {
                                largestPortion = mainSalespersonTipPortion;
                                richestEmployeeId = mainSalespersonId;
                            }
                        }
                    }

                    // Cent rounding in the per-portion arithmetic can leave the parts a little off
                    // the tip. The difference goes to whoever received the single largest portion,
                    // so the parts always add back to the full tip.
                    double remainder = Money.subtract(totalEmployeeTip, currentTipPartsSum);
                    if (remainder != 0 && richestEmployeeId != null) {
                        calculatedTipParts.put(richestEmployeeId, Money.add(calculatedTipParts.get(richestEmployeeId), remainder));
                    }

                    Double newAmountForOriginal = calculatedTipParts.get(originalTip.employeeId);
                    // This is the running sum credited to this employee so far. It can include
                    // parts passed to them from other employees' split tips.
                    originalTip.amount = newAmountForOriginal == null ? 0.0 : newAmountForOriginal;
                }
            }
        }

        // Existing tips are looked up by employee. Employees who only received split parts and
        // have no tip yet get a new tip below, but only if they exist locally and their amount is
        // positive.
        final Map<Integer, DBTip> tipsByEmployeeId = ListHelper.toMap(originalTips, tip -> tip.employeeId);
        List<DBTip> finalTips = new ArrayList<>();

        for (Map.Entry<Integer, Double> entry : calculatedTipParts.entrySet()) {
            Integer employeeId = entry.getKey();
            Double calculatedAmount = entry.getValue();
            DBTip existingTip = tipsByEmployeeId.get(employeeId);

            if (existingTip != null) {
                existingTip.originalAmount = existingTip.amount;
                existingTip.amount = calculatedAmount;
                finalTips.add(existingTip);
            } else {
                DBEmployee employee = SyncableEntity.findById(DBEmployee.class, employeeId);
                if (employee != null && calculatedAmount > 0) {
                    DBTip newTip = new DBTip(this, employee, calculatedAmount);
                    newTip.originalAmount = 0.0;
                    finalTips.add(newTip);
                }
            }
        }

        // Tips that never entered the calculation are kept as they were. These are tips with no
        // employee, or with no eligible items, or with a zero eligible total.
        for (DBTip originalTip : originalTips) {
            if (!calculatedTipParts.containsKey(originalTip.employeeId)) {
                finalTips.add(originalTip);
            }
        }

        setTips(finalTips);
    }

    /**
     * For a valid, non-guest customer, this records one customer sale for each order item whose
     * product belongs to a built-in product-bundle discount. Each step returns early when nothing
     * applies.
     */
    private void generateCustomerSalesIfNeeded() {
        LogManager.log("Starting customer sales generation for order #%d", mobileId);

        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        if (orderItems.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle, DBDiscount.DiscountSource.BuiltIn);
        if (automatedDiscounts.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : automatedDiscounts) {
            StringBuilder discountLog = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            Map<Integer, DBDiscountAppliedToProductService> appliedProducts = discount.getAppliedProducts();
            if (appliedProducts.isEmpty()) {
                discountLog.append("No products - skipping");
                LogManager.log(discountLog.toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService appliedProduct : appliedProducts.values()) {
                discountLog.append(String.format("Product: %s, ", appliedProduct.productSku));

                List<DBOrderItem> affectedItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        // The applied product's productId must not be null, because equals is
                        // called on it.
                        return appliedProduct.productId.equals(item.productId);
                    }
                });
                if (affectedItems.isEmpty()) {
                    discountLog.append("no items - skipping. ");
                    continue;
                }

                discountLog.append(String.format("items found: %s. ", affectedItems.size()));

                for (DBOrderItem item : affectedItems) {
                    // An existing sale for the same item, customer and discount is skipped, so
                    // running this again never creates duplicates.
                    From from = new Select().from(DBCustomerSale.class);
                    DBCustomerSale customerSale = (DBCustomerSale) from
                            .where("orderItemMobileId = ?", item.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();
                    if (customerSale != null) {
                        discountLog.append(String.format("Item: %s - duplicate", item.mobileId));
                        continue;
                    }

                    customerSale = new DBCustomerSale();
                    customerSale.setOrder(this);
                    customerSale.setOrderItem(item);
                    customerSale.setCustomer(customer);
                    customerSale.productId = item.productId;
                    customerSale.sku = item.sku;
                    customerSale.quantity = item.quantity;
                    customerSale.companyId = companyId;
                    customerSale.discountId = discount.id;
                    customerSale.discountCode = discount.couponCode;
                    customerSale.saveWithRelations();

                    discountLog.append(String.format("Item: %s - created", item.mobileId));
                }
            }
            LogManager.log(discountLog.toString());
        }

        LogManager.log("Customer sales generation finished");
    }

    /**
     * Links the token only to membership activations that have no card token yet, by either
     * identifier. Activations that already have a token keep it.
     */
    public void applyCreditCardToken(DBCreditCardToken token) {
        for (DBOrderItem orderItem : getItems()) {
            DBMembershipActivation activation = orderItem.getMembershipActivation();
            if (activation == null ||
                    isValidEntityId(activation.creditCardTokenMobileId) ||
                    isValidEntityId(activation.creditCardTokenId)) {
                continue;
            }

            activation.creditCardTokenMobileId = token.mobileId;
            activation.creditCardTokenId = token.id;
        }
    }

    public DBOrderItem getDeliveryFeeItem() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    public DBOrderItem getCharityItem() {
        return ListHelper.firstOrDefault(getItems(), item -> item.getItemSource() == DBOrderItem.ItemSource.Charity
        );
    }

    /**
     * The booking must not be null, because its mobileId is read for the match.
     */
    public DBOrderItem getLateCheckoutFeeItem(final DBBooking booking) {
        return ListHelper.firstOrDefault(getItems(), item ->
                item.isLateCheckoutFee() && Objects.equals(item.bookingMId, booking.mobileId));
    }
}
