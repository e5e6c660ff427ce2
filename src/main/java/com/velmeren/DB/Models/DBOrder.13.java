package com.velmeren.DB.Models;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Integer cashRegisterId;

    @Column
    public double discount;

    @Column(name = "tableNumber")
    public String customReference;

    @Column
    public boolean isPriceIncludeTax;

    @Column
    public boolean isReturn;

    @Column
    public boolean isTipAdjusted;

    @Column
    public Integer orderSourceId;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Date processingEndDate;

    @Column
    public Date processingStartDate;

    @Column
    public Date shippingDate;

    @Column
    public double total = 0.0;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public double balance = 0.0;

    private DBOrder mPreviousOrder;

    /**
     * Builds one flat list in which each customer group starts with a customer header row,
     * followed by that group's non-deleted items. With no current company the list is empty.
     */
    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {

        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> combinedItems = new ArrayList<>();

        if (company == null) {
            return combinedItems;
        }

        final Map<Integer, List<DBOrderItem.RestaurantOrderItem>> groupedItems = new HashMap<>();

        List<DBOrderItem> items = getItems();
        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        DBCustomer orderCustomer = getCustomer();
        // Items are attached to the order's customer, or to the guest customer when the order has
        // none.
        final DBCustomer customer = orderCustomer == null ? guestCustomer : orderCustomer;

        // Group 0 always exists and always has a header, even when the order has no items.
        groupedItems.put(0, new ArrayList<DBOrderItem.RestaurantOrderItem>());
        groupedItems.get(0).add(new DBOrderItem.RestaurantOrderItem(0, customer));

        for (DBOrderItem item : items) {

            if (item.isDeleted) {
                continue;
            }

            // customerGroupNumber is unboxed by the == 0 test below, so it must not be null.
            Integer groupNumber = item.customerGroupNumber;
            boolean customerIsAssigned = item.customerId != null || item.customerMobileId != null;

            // Items in the default group or without their own customer belong to the order's customer
            if (groupNumber == 0 || !customerIsAssigned) {
                // This changes the item itself, not just the list, so later calls to getCustomer
                // on the item see this customer.
                item.setCustomer(customer);
            }

            DBCustomer itemCustomer = item.getCustomer();

            // A new group gets a header only if its first item has a customer, so a group can
            // appear with items but no header row.
            if (!groupedItems.containsKey(groupNumber)) {
                groupedItems.put(groupNumber, new ArrayList<DBOrderItem.RestaurantOrderItem>());
                if (itemCustomer != null) {
                    groupedItems.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, itemCustomer));
                }
            }

            groupedItems.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, item));
        }

        // Groups come out in HashMap iteration order; within a group the header comes first, then
        // items in getItems order.
        for (List<DBOrderItem.RestaurantOrderItem> group : groupedItems.values()) {
            combinedItems.addAll(group);
        }

        return combinedItems;
    }

    @Override
    public String toString() {
        // ":f" marks a finalized order and ":cna" marks one where changes are not allowed.
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f":"",
                isChangesAllowed() ? "":":cna",
                String.valueOf(getOrderReference()),
                String.valueOf(cashRegisterId),
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    /**
     * Puts the computed totals next to sums of the stored, non-deleted tax and discount rows, so
     * the two can be compared in logs.
     */
    public String getDebugDescription() {
        double taxTotal = 0, discountTotal = 0;
        for (DBOrderTax tax : getOrderTaxes()) {
            if (!tax.isDeleted) {
                taxTotal = Money.add(taxTotal, tax.amount);
            }
        }
        for (DBOrderDiscount discount : getOrderDiscounts()) {
            if (!discount.isDeleted) {
                discountTotal = Money.add(discountTotal, discount.amount);
            }
        }
        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                taxTotal,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                discountTotal);
    }

    /**
     * Lines are joined with CRLF and the trailing separator is trimmed, so an order with no items
     * gives an empty string.
     */
    public String getLineItemsDescription(int charactersPerLine) {
        StringBuilder builder = new StringBuilder();

        for (DBOrderItem item : getItems()) {
            String lineItemDescription = item.toString(charactersPerLine);
            builder.append(lineItemDescription).append("\r\n");
        }

        return builder.toString().trim();
    }

    public String getTotalsDescription(int charactersPerLine) {
        StringBuilder builder = new StringBuilder();

        for (OrderTotal total : getOrderTotals()) {
            String lineItemDescription = total.toString(charactersPerLine);
            builder.append(lineItemDescription).append("\r\n");
        }

        return builder.toString().trim();
    }

    /**
     * An item with display units counts as 1. Otherwise its absolute quantity is counted,
     * truncated to an int, so quantity -2.5 counts as 2.
     */
    public int getItemsAbsCount() {
        return ListHelper.sumInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem item) {
                return item.getDisplayUnits().isEmpty() ? (int)Math.abs(item.quantity) : 1;
            }
        });
    }

    @Column
    public String firstSalesPersonName;

    /**
     * Takes the first service item that has a sales person. If there is none, the field keeps its
     * previous value rather than being cleared.
     */
    private void updateFirstSalesPersonName() {
        for (DBOrderItem item : getItems()) {
            if (!item.isService) continue;

            DBEmployee salesPerson = item.getSalesPerson();
            if (salesPerson != null) {
                firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                return;
            }
        }
    }

    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo() {
        }

        public OrderRegisterInfo(String name) {
            this.name = name;
            // _id and name both hold the register name, matching the two columns of the
            // available-registers query.
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            int index = 0;

            // Reads columns by position, so their order must match the SELECT: _id first, then
            // name.
            _id = cursor.getString(index++);
            name = cursor.getString(index++);
            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            // Every info with an empty _id hashes to 0.
            if (!TextUtils.isEmpty(_id)) {
                return _id.hashCode();
            }

            return 0;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == null) {
                return false;
            }

            if (obj instanceof OrderRegisterInfo) {
                // Equality is decided by hash code alone, so all infos with an empty _id compare
                // equal to each other.
                return hashCode() == obj.hashCode();
            }

            return super.equals(obj);
        }
    }

    /**
     * Computed once and cached, so payments added later are not reflected. Only Synergy
     * reward-point and gift-card payments are included.
     */
    public List<DBPayment> getWebPaymentsToVoidOnRefund() {

        if (mWebPaymentsToVoidOnRefund != null) {
            return mWebPaymentsToVoidOnRefund;
        }

        mWebPaymentsToVoidOnRefund = new ArrayList<>();

        for (DBPayment nextPayment : getPayments()) {
            WebPaymentTask.WebPaymentType webPaymentType = nextPayment.getWebPaymentType();
            if (webPaymentType == null) {
                continue;
            }

            boolean isPaymentToVoid =
                    webPaymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints ||
                            webPaymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;

            if (isPaymentToVoid) {
                // Builds a new, unsaved payment that copies the original and is marked void and
                // REFUNDED, instead of changing the original payment.
                DBPayment refundedDbPayment = new DBPayment();
                refundedDbPayment.paymentAmount = nextPayment.paymentAmount;
                refundedDbPayment.approvedAmount = nextPayment.getApprovedAmount();
                refundedDbPayment.paymentMethodId = nextPayment.paymentMethodId;
                refundedDbPayment.customAttributes = nextPayment.customAttributes;
                refundedDbPayment.externalTransactionData = nextPayment.externalTransactionData;
                refundedDbPayment.setIsVoid(true);
                refundedDbPayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
                refundedDbPayment.paymentDescription = String.format("%s %s", nextPayment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

                mWebPaymentsToVoidOnRefund.add(refundedDbPayment);
            }
        }

        return mWebPaymentsToVoidOnRefund;
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class).where(localOrdersWithUnadjustedTipPredicate()).exists();
    }

    /**
     * Matches orders that are not yet synced (id is null), not on hold, not deleted and finalized
     * on this device, and that have a tip-adjustable payment or a positive balance.
     */
    private static String localOrdersWithUnadjustedTipPredicate() {
        List<Integer> typeIds = ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
            @Override
            public Integer getItem(PaymentMethod.Type item) {
                return item.getId();
            }
        });

        return String.format("isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and id is null and (exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                        "or balance > 0) and finalizedDeviceId = '%s'",
                ListHelper.join(typeIds),
                ICDevice.getDeviceId());
    }

    public boolean isTipAdjustable() {
        // The in-memory form of the same conditions as localOrdersWithUnadjustedTipPredicate.
        return isComplete() && id == null && !isTipAdjusted && (hasTipAdjustablePayments() || balance > 0);
    }

    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    /**
     * Returns false only when the order has EBT-qualified items and also mixes purchases with
     * refunds. Items without a product are ignored, and quantity 0 counts as a refund.
     */
    public boolean validateEbtRestrictions() {
        boolean containsEbtQualifiedItems = false;
        int numeberOfPurchases = 0;
        int numberOfRefunds = 0;

        List<DBOrderItem> items = getItems();
        for(DBOrderItem item : items) {
            DBProductService product = item.getProductService();
            if (product != null) {
                if (product.ebtQualified) {
                    containsEbtQualifiedItems = true;
                }
                if (item.quantity > 0) numeberOfPurchases ++;
                else numberOfRefunds ++;
            }
        }

        return !containsEbtQualifiedItems ||
                numeberOfPurchases <= 0 ||
                numberOfRefunds <= 0;
    }

    public static List<OrderRegisterInfo> getAvailableRegisters() {
        final Class<OrderRegisterInfo> resultClass = OrderRegisterInfo.class;

        final Cursor cursor = getAvailableRegistersCursor();
        List<OrderRegisterInfo> resultArray = ListHelper.processCursor(resultClass, cursor, new ListHelper.ICursorMapper<OrderRegisterInfo>() {
            @Override
            public void mapEntity(OrderRegisterInfo entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });

        final OrderRegisterInfo unknownRegister = ListHelper.firstOrDefault(resultArray, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return TextUtils.isEmpty(item.name);
            }
        });

        // The row with an empty register name is shown as "Unknown".
        if (unknownRegister != null) {
            unknownRegister.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();
        OrderRegisterInfo currentRegister = ListHelper.firstOrDefault(resultArray, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return item.name.equals(currentRegisterName);
            }
        });

        // The current device's register is always listed. In SQLite, ORDER BY puts NULL and empty
        // names first, so index 1 places it right after the Unknown row.
        if (currentRegister == null) {
            currentRegister = new OrderRegisterInfo(currentRegisterName);
            int insertIndex = unknownRegister == null ? 0 : 1;
            resultArray.add(insertIndex, currentRegister);
        }

        return resultArray;
    }

    public static Cursor getAvailableRegistersCursor() {
        return ActiveAndroid.rawQuery(getAvailableRegistersQuery(), null);
    }

    private static String getAvailableRegistersQuery() {

        // DISTINCT yields one row per register name that appears on any stored order.
        String query = "SELECT DISTINCT O.[registerName] _id, O.[registerName] name FROM [DBOrder] O";
        query += " ORDER BY O.[registerName]";
        return query;
    }

    public boolean isPrintableInFuture() {
        if (!getShippingOption().isPreparable()) {
            return false;
        }

        // The processing start date is preferred, falling back to the shipping date. With neither
        // date set, the order still counts as printable in future.
        Date startingDate = processingStartDate != null ? processingStartDate : shippingDate;

        return startingDate == null || startingDate.getTime() > DateUtil.now().getTime();
    }

    public void updateRelatedTablesStatus(DBRestaurantObject.Status status) {
        List<DBRestaurantObject> relatedObjects = DBRestaurantObject.findAllWithOrder(this);
        if (relatedObjects == null || relatedObjects.isEmpty()) {
            return;
        }

        for (DBRestaurantObject obj : relatedObjects) {
            // Freeing a table also detaches it from the order before it is saved.
            if (status == DBRestaurantObject.Status.Available) {
                obj.setOrder(null);
            }
            obj.setStatus(status);
            obj.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(obj);
        }

        // Sent once after all objects are saved, rather than once per object.
        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    public DBOrder getPreviousOrder() {
        // Looked up lazily and cached, and only for returns that carry a reference to the previous
        // order.
        if (mPreviousOrder == null && isReturn && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }

        return mPreviousOrder;
    }

    /**
     * A null creditCardProvider or paymentStatus means that field is not filtered on. Deleted
     * payments are always excluded.
     */
    public List<DBPayment> getPreviousOrderPayments(final PaymentMethod.Type type, final Integer creditCardProvider, final DBPayment.PaymentStatus paymentStatus) {
        final DBOrder previousOrder = getPreviousOrder();

        return previousOrder == null ? new ArrayList<DBPayment>() : ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                boolean result = payment.getPaymentType() == type && !payment.isDeleted;

                if (creditCardProvider != null) {
                    result &= creditCardProvider.equals(payment.creditCardProviderId);
                }

                if (paymentStatus != null) {
                    result &= paymentStatus.id == payment.paymentStatusId;
                }

                return result;
            }
        });
    }

    public List<DBPayment> getAllPreviousOrderPayments(final DBPayment.PaymentStatus paymentStatus) {
        final DBOrder previousOrder = getPreviousOrder();

        return previousOrder == null ? new ArrayList<DBPayment>() : ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                boolean result = !payment.isDeleted;

                if (paymentStatus != null) {
                    result &= paymentStatus.id == payment.paymentStatusId;
                }

                return result;
            }
        });
    }

    public DBPayment getPreviousOrderPaymentWithMaxAmount(PaymentMethod.Type type, Integer creditCardProvider, DBPayment.PaymentStatus paymentStatus) {

        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, creditCardProvider, paymentStatus);
        if (previousOrderPayments.isEmpty()) {
            return null;
        }

        // Starting from the smallest positive double means payments with an amount of zero or less
        // are never chosen, so the result can be null even when payments exist.
        double maxAmount = Double.MIN_NORMAL;

        DBPayment result = null;

        for (DBPayment payment : previousOrderPayments) {
            if (payment.paymentAmount > maxAmount) {
                maxAmount = payment.paymentAmount;
                result = payment;
            }
        }

        return result;
    }

    public double getPreviousOrderPaymentsAmount(final PaymentMethod.Type type) {

        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, null, null);
        if (previousOrderPayments.isEmpty()) {
            return 0.0;
        }

        return ListHelper.sumDouble(previousOrderPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return payment.paymentAmount;
            }
        });
    }

    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData requestData) {
        Shipping.Status oldShippingStatus = getShippingStatus();
        Shipping.Status newShippingStatus = oldShippingStatus;
        if (requestData.getShippingStatusId() != null) {
            newShippingStatus = Shipping.Status.withId(requestData.getShippingStatusId());
            setShippingStatus(newShippingStatus);
        }
        if (requestData.getShippingDate() != null) {
            // Processing dates move by the same amount as the shipping date. For example, moving
            // shipping one day later moves a 09:00 processing start to 09:00 the next day. With no
            // previous shipping date the shift is 0 and the processing dates stay unchanged.
            long timeDiff = 0;
            Date oldShippingDate = shippingDate;
            Date newShippingDate = requestData.getShippingDate();
            if (oldShippingDate != null) {
                timeDiff = newShippingDate.getTime() - oldShippingDate.getTime();
            }
            Date newProcessingStartDate = processingStartDate;
            if (newProcessingStartDate != null && timeDiff != 0) {
                newProcessingStartDate = new Date(newProcessingStartDate.getTime() + timeDiff);
            }
            Date newProcessingEndDate = processingEndDate;
            if (newProcessingEndDate != null && timeDiff != 0) {
                newProcessingEndDate = new Date(newProcessingEndDate.getTime() + timeDiff);
            }
            setShippingDates(newShippingDate, newProcessingStartDate, newProcessingEndDate);
        }
        if (requestData.getDeliveryProviderId() != null) {
            setDeliveryProviderId(requestData.getDeliveryProviderId());
        }
        if (requestData.getDeliveryEmployeeId() != null) {
            setDeliveryEmployeeId(requestData.getDeliveryEmployeeId());
        }
        if (!TextUtils.isEmpty(requestData.getNotes())){
            String prevOrderNotes = getOrderNotes() == null ? "" : getOrderNotes();
            String defaultNotesHeader = LocalizationManager.getString(R.string.shipping_notes_header);
            // If the request changed the shipping status, the header shows both the old and the
            // new status. Otherwise the default header is used.
            String additionalNotesHeader = oldShippingStatus.getId() == newShippingStatus.getId()
                    ? defaultNotesHeader
                    : LocalizationManager.getString(R.string.shipping_notes_with_status_format, oldShippingStatus, newShippingStatus);
            setOrderNotes(
                    prevOrderNotes
                            + (TextUtils.isEmpty(prevOrderNotes) ? "" : "\n")
                            + additionalNotesHeader
                            + requestData.getNotes()
            );
        }
    }

    public DBOrder createRefundOrder(List<DBOrderItem> orderItems,
                                     List<DBTip> orderTips,
                                     List<DBOrder> orderDeposits,
                                     boolean addVatTaxItem,
                                     boolean addServiceFee /*doesn't include service fee if false*/) {

        // Builds an unsaved return order that links back to this one by id and mobileId.
        final DBOrder refundOrder = DBOrder.createEmptyRestaurantOrder();
        refundOrder.isReturn = true;
        refundOrder.previousOrderId = id;
        refundOrder.previousOrderMobileId = mobileId;
        refundOrder.customReference = customReference;
        refundOrder.orderSourceId = orderSourceId;
        refundOrder.setFixedOrderLevelTaxAmount(addVatTaxItem ? getFixedOrderLevelTaxAmount() : 0);

        if (addServiceFee && getServiceFee() > 0) {
            refundOrder.getCustomAttributes().includeServiceFeeForRefund = true;
        }

        DBCustomer orderCustomer = getCustomer();
        if (orderCustomer != null) {
            refundOrder.setCustomer(orderCustomer);
        }
        refundOrder.assignSalesPerson(DBEmployee.getCurrentUser(), true);

        DBOrderType orderType = getOrderType();
        if (orderType != null) {
            refundOrder.setOrderType(orderType);
        }

        double itemsDiscount = 0;
        for (DBOrderItem item : getItems()) {

            // A null orderItems or orderTips list means everything is refunded.
            if (orderItems != null && !orderItems.contains(item)) {
                continue;
            }

            DBOrderItem refundOrderItem = item.createRefundOrderItem(refundOrder);
            if (refundOrderItem == null) {
                continue;
            }
            refundOrderItem.additionalTaxes = item.additionalTaxes;
            refundOrderItem.additionalTaxesValue = item.additionalTaxesValue;
            // An item that cannot be added is logged and skipped, and its discount is not counted
            // in itemsDiscount.
            try {
                refundOrder.addItem(refundOrderItem);
            } catch (Exception e) {
                LogManager.log(e);
                continue;
            }

            itemsDiscount += item.getDiscountAmount();
        }

        // The order-level discount is copied only when it differs in size from the summed item
        // discounts. For example, discount 5 with items totalling 5 is not copied, because the
        // items already carry it.
        if (Double.compare(Math.abs(discount), Math.abs(itemsDiscount)) != 0) {
            refundOrder.discount = discount;
        }

        List<DBTip> refundTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (orderTips != null && !orderTips.contains(tip)) {
                continue;
            }

            DBTip refundTip = new DBTip(refundOrder, tip);
            refundTips.add(refundTip);
        }
        if (!refundTips.isEmpty()) {
            refundOrder.setTips(refundTips);
        }

        refundOrder.addCdpDiscountIfNeeded(this);

        refundOrder.seDepositOrders(orderDeposits);

        refundOrder.getCustomAttributes().levelUpTransaction = getCustomAttributes().levelUpTransaction;

        refundOrder.setPrinceIncludeTax(isPriceIncludeTax());

        // Runs last so the recalculation sees every item, tip, deposit and flag set above.
        refundOrder.onOrderChanged();

        return refundOrder;
    }
}
