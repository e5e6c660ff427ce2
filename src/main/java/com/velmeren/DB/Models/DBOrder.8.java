package com.velmeren.DB.Models;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public String customAttributes;

    /**
     * Parsed form of customAttributes. It is written back to the column on save.
     */
    private OrderCustomAttributes mCustomAttributesCache;

    /**
     * Built on demand and cleared on every save.
     */
    private DBOrderRequest mOrderRequest;

    /**
     * Tax records for the order, replaced on each tax recalculation.
     */
    private List<DBOrderTax> mOrderTaxes;

    @Column
    public boolean isReturn;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public Date finalizedDate;

    @Column
    public double tax = 0;

    @Column
    public double tips = 0;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public Date createdOn;

    /**
     * This returns null when there is no current company or no late checkout fee product is
     * configured.
     */
    public DBOrderItem buildLateCheckoutFeeItem(DBBooking booking, DBEmployee salesPerson, DBCustomer customer) throws Exception {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }
        DBProductService lateCheckoutFeeProductService = company.getBoardingSettings().getLateCheckoutFeeProduct();
        if (lateCheckoutFeeProductService == null) {
            return null;
        }
        DBOrderItem feeItem = addProductService(lateCheckoutFeeProductService, false, false);
        feeItem.itemSource = DBOrderItem.ItemSource.LateCheckoutFee.getValue();
        feeItem.setSalesPerson(salesPerson);
        feeItem.setCustomer(customer);
        feeItem.setBooking(booking);
        return feeItem;
    }

    public boolean isSkipRemoteOrderValidation() {
        return getShippingOption().isShipOnly() && DBCompany.getCurrentShippingProvider().isShipEngineProvider();
    }

    public static class DeliveryFeeInfo {
        public double amount;
        public String name;
        public String sku;
    }

    public void applyDeliveryFee(DeliveryFeeInfo deliveryFee) throws Exception {
        DBOrderItem deliveryFeeItem = getDeliveryFeeItem();
        // A null or zero fee removes any existing fee item. A non-zero fee reuses the existing
        // item or creates one.
        if (deliveryFee == null || deliveryFee.amount == 0) {
            if (deliveryFeeItem != null) {
                removeItem(deliveryFeeItem);
            }
        } else {
            if (deliveryFeeItem == null) {
                DBProductService deliveryFeeProduct = DBProductService.findBySku(deliveryFee.sku, null);
                if (deliveryFeeProduct == null) {
                    // This throws when no product matches the given SKU, so the order stays
                    // without a fee item.
                    throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), deliveryFee.sku));
                }
                deliveryFeeItem = addProductService(deliveryFeeProduct, false, false);
                deliveryFeeItem.name = deliveryFee.name;
                deliveryFeeItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
                deliveryFeeItem.setMenuModifiersItems(new HashMap<>());
                // A new fee item is added as the last item.
                addItem(deliveryFeeItem, getItems().size(), false);
            }
            // The price is set on every call, so changing the fee amount updates the existing
            // item.
            deliveryFeeItem.setPrice(deliveryFee.amount);
            deliveryFeeItem.onItemChanged();
            onOrderChanged();
        }
    }

    public boolean anyMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }
        return false;
    }

    public boolean anySubscriptionEnabledItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isSubscriptionEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is true only for membership items not charged in full that have more than one term or
     * renew automatically.
     */
    public boolean anyMembershipWithRenewItems() {
        if (!anyMembershipItems()) {
            return false;
        } else {
            for (DBOrderItem orderItem : getItems()) {
                DBProductService productService = orderItem.getProductService();
                if (productService == null) continue;

                if (productService.isMembership() && !productService.rmptChargeInFull) {
                    boolean isMultiTerms = orderItem.getCustomAttributes().membershipTerm > 1;
                    boolean isRecurring = productService.rmptAutoRenew;
                    if (isMultiTerms || isRecurring) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean anyMembershipRefundItems() {
        return ListHelper.contains(getItems(), DBOrderItem::isMembershipRefund);
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    private void broadcastEvent(String eventName) {
        Intent intent = new Intent(eventName);
        // The whole order travels in the broadcast as a Serializable extra.
        intent.putExtra("ORDER_KEY", this);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean saveWithoutRelations() {
        // The parsed attribute cache is written back to the JSON column before saving, then
        // reparsed so the cache matches what was stored.
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        // The cached request is dropped and rebuilt on next use after a save.
        mOrderRequest = null;
        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        if (jsonObject.has("tableNumber")) {
            try {
                // tableNumber now is the alias of the customReference column
                jsonObject.putOpt("customReference", jsonObject.isNull("tableNumber") ? null : jsonObject.optString("tableNumber"));
                jsonObject.remove("tableNumber");
            } catch (JSONException ex) {
                // ignore
            }
        }
        String oldCustomAttributes = customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        DBExternalMapping.saveMappingsFromJson(jsonObject);
        // The cache is reparsed only when the incoming JSON changed the raw attributes, so unsaved
        // cache edits survive otherwise.
        if (!Objects.equals(customAttributes, oldCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
        ActiveAndroid.beginTransaction();
        try {
            // Customer info is copied into the custom attributes before saving, so it is stored
            // with the order.
            getCustomAttributes().customerInfo = getCustomerInfo();
            generateOrderReferenceIfNeeded();

            // The order row is saved before its children, so each child can point at it through
            // setOrder.
            super.saveWithRelations();

            List<DBOrderItem> orderItems = getItems();
            int itemsCount = orderItems.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }
            for (DBOrderItem orderItem : orderItems) {
                orderItem.setOrder(this);
                orderItem.saveSignedWaiverAttributesIfNeeded();
                orderItem.saveWithRelations();
            }

            List<DBPayment> payments = getPayments();
            int paymentsCount = payments.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }
            for (DBPayment payment : payments) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tips = getTips();
            int tipsCount = tips.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }
            for (DBTip tip : tips) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> orderTaxes = getOrderTaxes();
            int orderTaxesCount = orderTaxes.size();
            if (orderTaxesCount > 0) {
                LogManager.log("Saving order taxes: %d", orderTaxesCount);
            }
            for (DBOrderTax orderTax : orderTaxes) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            // Appointments are checked out only once the order is finalized.
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            // Listeners receive this event before the transaction is committed.
            broadcastEvent("ORDER_DID_SAVE");

            LogManager.log("Marking the transaction as successful...");
            // If any step above throws, this is skipped, and endTransaction rolls back the whole
            // order save.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            LogManager.log(ex, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            // The alert is shown only on the main thread, since dialogs cannot be shown from a
            // background thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
        } finally {
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }
        // This returns true even when the save failed. A failure shows up only in the log, in
        // analytics and, on the main thread, in an alert.
        return true;
    }

    @Override
    public boolean deleteWithRelations() {
        ActiveAndroid.beginTransaction();
        try {
            // Marking comes first so that related appointments and tables are released, and
            // children are flagged before they are deleted.
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for(DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
                orderEmailReceipt.deleteWithRelations();
            }

            for(DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
                orderSmsReceipt.deleteWithRelations();
            }

            // This persists the order's own deleted state inside the same transaction.
            saveWithoutRelations();

            broadcastEvent("ORDER_DELETED");

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    @Override
    public void markAsDeleted() {
        super.markAsDeleted();

        // Deleting an order detaches its appointments and restores their earlier status.
        clearAssociatedAppointments();

        // Tables held by the order become available again.
        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }

        for (DBOrderItem orderItem : getItems()) {
            orderItem.markAsDeleted();
        }

        for (DBOrderTax orderTax : getOrderTaxes()) {
            orderTax.markAsDeleted();
        }

        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    /**
     * This reattaches loaded items and payments to this instance and pushes the order's tax
     * exemption down to items. The tips field is refreshed from tip records, and everything is
     * then recalculated.
     */
    public void resume() {
        setChangesAllowed(true);
        setAstroRewardsRequested(false);
        for (DBOrderItem orderItem : getItems()) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }
        for(DBPayment payment: getPayments()) {
            payment.setOrder(this);
        }
        tips = getTipAmount();

        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    /**
     * createdOn must be set. An unfinalized order is measured up to now. Seconds are dropped, so 3
     * h 5 min 40 s gives "3 h 5 min", 2 h 0 min gives "2 h", and under a minute gives an empty
     * string.
     */
    public String getDuration() {
        java.util.Date date1 = new java.util.Date(createdOn.getTime());
        java.util.Date date2;

        if (finalizedDate != null) {
            date2 = new java.util.Date(finalizedDate.getTime());
        } else {
            date2 = new java.util.Date();
        }

        long milliseconds = date2.getTime() - date1.getTime();
        int seconds = (int) (milliseconds / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;

        List<String> timeComponents = new ArrayList<>();
        if (hours > 0) {
            timeComponents.add(String.format(Locale.US, "%d h", hours));
        }
        if (minutes > 0) {
            timeComponents.add(String.format(Locale.US, "%d min", minutes));
        }
        return TextUtils.join(" ", timeComponents);
    }

    private void checkoutAssociatedAppointments() {
        List<DBBooking> appointments = getBookings();
        if (appointments.isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : appointments) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
        }

        for (DBOrderItem orderItem : getItems()) {
            for (DBBooking booking : orderItem.getBookings()) {
                // Each booking and add-on takes the price of the order item it belongs to.
                booking.price = orderItem.getPrice();
                booking.saveWithoutRelations();
            }
            for (DBBookingAddon bookingAddon : orderItem.getAddons()) {
                bookingAddon.price = orderItem.getPrice();
                bookingAddon.markAsUpdated();
                bookingAddon.saveWithoutRelations();
            }
        }

        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
    }

    public void clearAssociatedAppointments() {
        List<DBBooking> appointments = getBookings();
        if (appointments.isEmpty()) return;

        for (DBBooking booking: appointments) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.restorePreCheckoutStatus();
        }

        // Detached bookings are uploaded right away, so the booking sync sees them free.
        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    private void generateOrderTaxRecords() {
        final List<DBOrderTax> originalOrderTaxes = getOrderTaxes();

        // First, delete tax records from the previous order calculation
        for (DBOrderTax orderTax : originalOrderTaxes) {
            orderTax.markAsDeleted();
        }

        // EBT adjustments change item taxes, so they must happen before item taxes are summed.
        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        double fixedOrderTaxesAmount = DBTax.getFixedTaxTotal();
        // The fixed order-level tax is applied only once per order and never to returns.
        if (fixedOrderTaxesAmount != 0 && !hasFixedOrderLevelTaxes() && !isReturn) {
            setFixedOrderLevelTaxAmount(fixedOrderTaxesAmount);
        }

        mOrderTaxes = generateItemsTaxes(getItems(), originalOrderTaxes);
        double totalOrderTaxesAmount = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            // Deleted records are left out of the total, which is only logged.
            totalOrderTaxesAmount = Money.roundToCents(totalOrderTaxesAmount + (orderTax.isDeleted ? 0 : orderTax.amount));
        }
        LogManager.log("Order taxes generated, total tax: %s", totalOrderTaxesAmount);
    }

    private void fixTaxesForEbtItems() {
        // Without EBT payments nothing changes, and every item keeps the tax it already has.
        List<DBPayment> ebtPayments = getPaymentsOfType(PaymentMethod.Type.Ebt);
        if (ebtPayments.isEmpty()) {
            return;
        }

        double ebtPaidTotal = 0;
        for (DBPayment payment : ebtPayments) {
            ebtPaidTotal = Money.add(ebtPaidTotal, payment.paymentAmount);
        }

        // Items with the highest additional taxes are covered by the EBT amount first
        List<DBOrderItem> ebtItems = getEbtItems();
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem item1, DBOrderItem item2) {
                // Sorting by additional taxes in descending order lets the EBT amount absorb the
                // items that carry the most extra tax first.
                return Double.compare(item2.additionalTaxesValue, item1.additionalTaxesValue);
            }
        });

        for (DBOrderItem orderItem : ebtItems) {
            DBProductService product = orderItem.getProductService();

            if (product == null) {
                continue;
            }

            // Each item the remaining EBT amount fully covers becomes tax exempt, and its total is
            // taken off the remainder. For example, with EBT paid 30 and sorted item totals 20
            // then 15, the first item is exempt and 10 is left over.
            if (ebtPaidTotal >= orderItem.total) {
                ebtPaidTotal = Money.subtract(ebtPaidTotal, orderItem.total);
                orderItem.setTaxExempt(true);
                orderItem.recalculateTax();
                continue;
            }

            // The first item the remainder cannot fully cover is taxed only on its taxable amount
            // minus the leftover. In the example, that is the second item's taxable amount minus
            // 10. The loop then stops, so later EBT items keep their full tax.
            double taxableAmount = Money.subtract(orderItem.getTaxableAmount(), ebtPaidTotal);
            orderItem.recalculateTaxForAmount(taxableAmount);
            break;
        }
    }

    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> orderItems, final List<DBOrderTax> originalTaxes) {
        List<DBOrderTax> result = new ArrayList<>();
        // The result starts from the caller's existing tax records, all already marked deleted.
        // Records whose taxId comes up again are reused and revived, and the rest stay in the list
        // as deleted.
        if (originalTaxes != null) {
            result.addAll(originalTaxes);
        }

        if (orderItems == null) {
            return result;
        }

        DBOrder order = null;
        SparseArray<Double> taxIdAmountMap = new SparseArray<>();

        for (DBOrderItem orderItem : orderItems) {
            // The order is taken from the first item. With no items, no new record is created, so
            // none needs an order.
            if (order == null) {
                order = orderItem.getOrder();
            }
            HashMap<String, String> amountByTaxMap = orderItem.getAmountByTaxMap();
            if (amountByTaxMap == null) {
                continue;
            }

            for (Map.Entry<String, String> taxAmount : amountByTaxMap.entrySet()) {
                // Keys and values of the item's tax map are parsed as numbers, so a non-numeric
                // string throws NumberFormatException.
                final Integer taxId = Integer.valueOf(taxAmount.getKey());
                final Double amount = Double.valueOf(taxAmount.getValue());
                Double taxAmountSum = taxIdAmountMap.get(taxId);
                if (taxAmountSum == null) {
                    taxAmountSum = 0d;
                }
                // Running sums keep four decimals, and rounding to cents happens only once, at the
                // end. Three items taxed 0.0333 each sum to 0.0999 and become 0.10, whereas
                // rounding each item first would give 0.09.
                taxAmountSum = Money.round(taxAmountSum + amount, 4);
                taxIdAmountMap.put(taxId, taxAmountSum);
            }
        }

        for (int i = 0; i < taxIdAmountMap.size(); ++i) {
            final Integer taxId = taxIdAmountMap.keyAt(i);
            final Double amount = taxIdAmountMap.get(taxId);
            DBOrderTax orderTax = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax input) {
                    return input.taxId.equals(taxId);
                }
            });

            if (orderTax == null) {
                orderTax = new DBOrderTax();
                orderTax.taxId = taxId;
                if (order != null) {
                    orderTax.setOrder(order);
                }
                DBTax tax = SyncableEntity.findById(DBTax.class, taxId);
                if (tax != null) {
                    orderTax.name = tax.name;
                    orderTax.rate = tax.rate;
                    orderTax.isTaxPercentage = tax.isTaxPercentage;
                    orderTax.taxType = tax.taxType;
                }
                result.add(orderTax);
            }
            orderTax.amount = amount;
            // A reused record may have been marked deleted by the caller, so this brings it back.
            orderTax.isDeleted = false;
        }

        // Stale deleted records are rounded too, because they stay in the result.
        for (DBOrderTax orderTax: result) {
            orderTax.amount = Money.roundToCents(orderTax.amount);
        }

        return result;
    }

    @Override
    public void assignPrimaryKey(Integer primaryKey) {
        super.assignPrimaryKey(primaryKey);

        // Every primary key assignment is also broadcast to the local sync manager.
        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    /**
     * When the permanent id arrives, it is copied into every related record that so far linked to
     * the order only by mobileId, and each record is saved.
     */
    @Override
    public void onPermanentIdAssigned(Integer primaryKey) {
        super.onPermanentIdAssigned(primaryKey);

        // Return orders point back at this order through previousOrderId.
        for (DBOrder returnOrder: getReturns()) {
            returnOrder.previousOrderId = primaryKey;
            returnOrder.previousOrderMobileId = mobileId;
            returnOrder.saveWithoutRelations();
        }

        for (DBDrawerEntry drawerEntry: DBDrawerEntry.getAllUnlinkedByOrder(this)) {
            drawerEntry.orderId = primaryKey;
            drawerEntry.orderMobileId = mobileId;
            drawerEntry.saveWithoutRelations();
        }

        for (DBPayment payment: getPayments()) {
            payment.orderId = primaryKey;
            payment.orderMobileId = mobileId;
            payment.saveWithoutRelations();
        }

        // Items are queried by orderMobileId from the database, so stored rows not loaded into
        // this instance are updated too.
        List<DBOrderItem> orderItems = new Select().from(DBOrderItem.class).where("orderMobileId = ?", mobileId).execute();

        for (DBOrderItem orderItem: orderItems) {
            orderItem.orderId = primaryKey;
            orderItem.orderMobileId = mobileId;
            orderItem.saveWithoutRelations();

            for (DBOrderItemMenuModifier menuModifier: orderItem.getMenuModifiers()) {
                menuModifier.orderId = primaryKey;
                menuModifier.orderMobileId = mobileId;
                menuModifier.saveWithoutRelations();
            }

            // Membership activations, add-ons, refund details and special orders take only the id,
            // not the mobileId.
            DBMembershipActivation membershipActivation = orderItem.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.orderId = primaryKey;
                membershipActivation.saveWithoutRelations();
            }
        }

        for (DBOrderTax orderTax: getOrderTaxes()) {
            orderTax.orderId = primaryKey;
            orderTax.orderMobileId = mobileId;
            orderTax.saveWithoutRelations();
        }

        for (DBTip orderTip: getTips()) {
            orderTip.orderId = primaryKey;
            orderTip.orderMobileId = mobileId;
            orderTip.saveWithoutRelations();
        }

        for(DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
            orderEmailReceipt.orderId = primaryKey;
            orderEmailReceipt.orderMobileId = mobileId;
            orderEmailReceipt.saveWithoutRelations();
        }

        for(DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
            orderSmsReceipt.orderId = primaryKey;
            orderSmsReceipt.orderMobileId = mobileId;
            orderSmsReceipt.saveWithoutRelations();
        }

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts();
        for (DBOrderDiscount orderDiscount: orderDiscounts) {
            orderDiscount.orderId = primaryKey;
            orderDiscount.orderMobileId = mobileId;
            orderDiscount.saveWithoutRelations();
        }

        for (DBBooking booking: getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBBooking booking: getDepositedBookings()) {
            booking.setDepositOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer checkIn: getCheckIns()) {
            checkIn.setOrder(this);
            checkIn.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale: getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        // Void reports are looked up by this order's mobileId and get the new entity id.
        List<DBVoidReport> voidReports = DBVoidReport.getAllWithEntityMobileId(0, mobileId);
        for (DBVoidReport voidReport: voidReports) {
            voidReport.entityId = primaryKey;
            voidReport.saveWithoutRelations();
        }

        for (DBBookingAddon bookingAddon: getAddons()) {
            bookingAddon.orderId = primaryKey;
            bookingAddon.saveWithoutRelations();
        }

        for (DBRefundDetails refundDetails: DBRefundDetails.getForOrder(this)) {
            refundDetails.orderId = primaryKey;
            refundDetails.saveWithoutRelations();
        }

        for (DBSpecialOrder specialOrder: getSpecialOrders(false)) {
            specialOrder.orderId = primaryKey;
            specialOrder.saveWithoutRelations();
        }
    }
}
