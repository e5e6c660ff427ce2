package com.velmeren.DB.Models;
import android.database.Cursor;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    /**
     * Source retention only: the annotation is not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationParam {}

    public enum OrderStatus {
        AllOrders(0, R.string.all_orders, com.velmeren.isskit.R.string.ic_select_all, android.R.color.transparent),
        Complete(1, R.string.completed, com.velmeren.isskit.R.string.ic_done_all, R.color.order_status_complete),
        Refunded(2, R.string.refunded, com.velmeren.isskit.R.string.ic_replay, R.color.order_status_refunded),
        OnHold(3, R.string.on_hold, com.velmeren.isskit.R.string.ic_pause_circle_outline, R.color.order_status_on_hold),
        Online(4, R.string.online, com.velmeren.isskit.R.string.ic_language, R.color.order_status_online),
        WithBalance(5, R.string.with_balance, com.velmeren.isskit.R.string.ic_flag, R.color.order_status_with_balance),
        Unfulfilled(6, R.string.unfulfilled_orders, com.velmeren.isskit.R.string.ic_update, R.color.order_status_with_balance),
        Unsynced(7, -1, -1, -1);

        public static final String DEFAULT_ORDER_STATUS_FILTER = "DEFAULT_ORDER_STATUS_FILTER";
        public static final int UNKNOWN_STATUS_ID = -1;

        public final int id;
        public final int titleResId;
        public final int iconResId;
        public final int iconColorResId;

        OrderStatus(int id, int titleResId, int iconResId, int iconColorResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconColorResId = iconColorResId;
        }

        /**
         * Both -1 and any id with no matching status give null, so callers must handle null.
         * Unsynced (7) is a real match.
         */
        public static OrderStatus fromId(int orderStatusId) {
            if (orderStatusId == UNKNOWN_STATUS_ID) {
                return null;
            }
            for (OrderStatus orderStatus : OrderStatus.values()) {
                if (orderStatus.id == orderStatusId) {
                    return orderStatus;
                }
            }
            return null;
        }

        public static OrderStatus getDefault() {
            return OrderStatus.fromId(getDefaultId());
        }

        private static int getDefaultId() {
            return Settings.getInt(DEFAULT_ORDER_STATUS_FILTER, UNKNOWN_STATUS_ID);
        }

        /**
         * An empty key always gives AllOrders. Otherwise the global default set by setDefault
         * overrides the per-screen value under savedStatusKey, and AllOrders is used only when
         * neither was stored. Can still return null if the stored id matches no status.
         */
        public static OrderStatus getStatusOrDefault(String savedStatusKey) {
            if (TextUtils.isEmpty(savedStatusKey)) {
                return AllOrders;
            }
            int savedStatusId = OrderStatus.getDefaultId();
            if (savedStatusId == UNKNOWN_STATUS_ID) {
                savedStatusId = Settings.getInt(savedStatusKey, AllOrders.id);
            }
            return OrderStatus.fromId(savedStatusId);
        }

        /**
         * Passing null stores -1, which clears the global default so per-screen saved statuses
         * apply again.
         */
        public static void setDefault(OrderStatus orderStatus) {
            int statusId = orderStatus != null ? orderStatus.id : UNKNOWN_STATUS_ID;
            Settings.putInt(DEFAULT_ORDER_STATUS_FILTER, statusId);
        }

        /**
         * Precedence matters and must match fromOrder: on hold wins even for unsynced orders, a
         * returned online order shows as Refunded, and an online order with a balance shows as
         * Online. SQLite reads NULL as 0, so a row with no id and no finalized date counts as
         * unsynced and yields null.
         */
        public static OrderStatus fromOrderCursor(Cursor cursor) {
            int orderId = cursor.getInt(cursor.getColumnIndex("id"));
            long finalizedDate = cursor.getLong(cursor.getColumnIndex("finalizedDate"));
            boolean isOnHold = cursor.getInt(cursor.getColumnIndex("isOnHold")) == 1;
            boolean isReturn = cursor.getInt(cursor.getColumnIndex("isReturn")) == 1;
            double orderBalance = cursor.getDouble(cursor.getColumnIndex("balance"));

            int orderSourceId = cursor.getInt(cursor.getColumnIndex("orderSourceId"));
            int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
            int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));

            boolean isOnline = isOnline(orderSourceId);
            boolean isUnfulfilled = isUnfulfilled(shippingOptionId, shippingStatusId);

            if (isOnHold) {
                return OnHold;
            } else if (orderId <= 0 && finalizedDate <= 0) {
                // order itself is not synced
                return null;
            } else if (isReturn) {
                return Refunded;
            } else if (isOnline) {
                return Online;
            } else if (orderBalance > 0) {
                return WithBalance;
            } else if (isUnfulfilled) {
                return Unfulfilled;
            } else {
                return Complete;
            }
        }

        /**
         * Same precedence as fromOrderCursor. Null means the order is neither synced nor finalized
         * and belongs to no status.
         */
        public static OrderStatus fromOrder(DBOrder order) {
            if (order.isOnHold()) {
                return OnHold;
            } else if (order.id_2 == null && !order.isFinalized()) {
                // order itself is not synced
                return null;
            } else if (order.isRefund()) {
                return Refunded;
            } else if (order.isOnline()) {
                return Online;
            } else if (order.balance > 0) {
                return WithBalance;
            } else if (order.isUnfulfilled()) {
                return Unfulfilled;
            } else {
                return Complete;
            }
        }

        /**
         * Unsynced has no title or icon resources, so it must never reach a displayed list. With
         * no current company, both WithBalance and Unfulfilled are dropped.
         */
        public static List<OrderStatus> getForCompany() {
            List<OrderStatus> orderStatuses = new ArrayList<>(Arrays.asList(OrderStatus.values()));

            orderStatuses.remove(OrderStatus.Unsynced);

            DBCompany company = DBCompany.currentCompany();
            if (company == null || !company.payLaterEnabled) {
                orderStatuses.remove(WithBalance);
            }
            if (company == null || !company.isOrderProcessingEnabled()) {
                orderStatuses.remove(Unfulfilled);
            }

            return orderStatuses;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

    public enum OrderSource {
        LegacyPos(0),
        Kiosk(1),
        NorvaTor(2),
        PublicApi(3),
        Ecommerce(4),
        WebStore(5),
        Olo(6),
        System(7),
        LevelUp(8),
        Processor(9),
        Deliverect(10),
        Otter(11),
        EcommerceApp(12),
        PaymentPage(13),
        ThirdParty(14),
        SumupKiosk(15);


        private int mId;

        public int getId() { return mId;}

        OrderSource(int id) {
            mId = id;
        }

        /**
         * Only sources in the eCommerce group count as online.
         */
        public boolean isOnline() { return DisplayOrderSource.eCommerce.hasOrderSource(OrderSource.this); }

        /**
         * A null or unknown id falls back to NorvaTor, never null.
         */
        public static OrderSource fromId(Integer id) {
            for (OrderSource status: OrderSource.values()) {
                if (id != null && id.equals(status.getId())) {
                    return status;
                }
            }
            return OrderSource.NorvaTor;
        }

        /**
         * Groups order sources for display. Each source should be in one group only, or
         * hasOrderSource and the id lists will overlap.
         */
        public enum DisplayOrderSource {
            InStore(0, Arrays.asList(LegacyPos, NorvaTor)),
            eCommerce(1, Arrays.asList(Ecommerce, WebStore, Olo, LevelUp, Deliverect, Otter, EcommerceApp, ThirdParty)),
            Kiosk(2, Arrays.asList(OrderSource.Kiosk, SumupKiosk)),
            System(3, Arrays.asList(PublicApi, OrderSource.System, Processor, PaymentPage));

            private int mId;
            private List<OrderSource> mOrderSources;
            DisplayOrderSource(int val, List<OrderSource> orderSources) {
                mId = val;
                mOrderSources = orderSources;
            }

            public int getId() { return mId; }
            public static List<DisplayOrderSource> getAll() { return Arrays.asList(DisplayOrderSource.values()); }
            /**
             * A null or unknown id falls back to InStore.
             */
            public static DisplayOrderSource fromId(Integer id) {
                if (id == null) {
                    return InStore;
                }
                List<DisplayOrderSource> values = getAll();
                for (DisplayOrderSource status : values) {
                    if (id.equals(status.getId())) {
                        return status;
                    }
                }
                return DisplayOrderSource.InStore;
            }

            /**
             * Source ids for a query list. For example, Kiosk gives "1, 15".
             */
            public String getIdsCommaSeparated() {
                return ListHelper.join(mOrderSources, ", ", OrderSource::getId);
            }

            public boolean hasOrderSource(OrderSource orderSource) {
                return mOrderSources.contains(orderSource);
            }
        }
    }


    public static class OrderTotal {
        public enum Type {
            SUBTOTAL,
            DISCOUNT,
            TAX,
            TIP,
            CDP,
            TOTAL,
            CHARITY
        }

        private Type mType;
        private String mTitle;
        private Double mValue;
        private boolean mEnabled = true;

        public OrderTotal(Type type) {
            mType = type;
        }

        public OrderTotal(Type type, String title, Double value) {
            mType = type;
            mTitle = title;
            mValue = value;
        }

        public Type getType() { return mType; }
        public String getTitle() { return mTitle; }
        public Double getValue() { return mValue; }
        public boolean isEnabled() { return mEnabled; }

        public void setValue(double value) {
            mValue = value;
        }

        public String getFormattedValue() {
            return Money.formatCurrency(getValue());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", getTitle(), getFormattedValue());
        }

        /**
         * Pads or cuts the title so the line is exactly fixedLength wide. For example, fixedLength
         * 20 and "$12.50" (6 chars) give a title width of 13. A longer title is cut to 12 chars
         * and padded back to 13, so the result is 13 + 1 + 6 = 20. A fixedLength of 0 means no
         * padding.
         */
        public String toString(int fixedLength) {
            if (fixedLength == 0) {
                return toString();
            }

            String titleString = getTitle();
            int maxTitleLength = fixedLength - getFormattedValue().length() - 1;
            if (titleString.length() > maxTitleLength) {
                titleString = getTitle().substring(0, maxTitleLength - 1);
            }
            while (titleString.length() < maxTitleLength) {
                titleString += " ";
            }

            return String.format("%s %s", titleString, getFormattedValue());
        }
    }

    public static class UpcomingAppointmentInfo implements Serializable {
        @Expose
        @SerializedName("mobileId")
        public Long mobileId;

        @Expose
        @SerializedName("date")
        public String date;

        @Expose
        @SerializedName("service")
        public String service;

        @Expose
        @SerializedName("employee")
        public String employee;

        @Expose
        @SerializedName("customer")
        public String customer;

        public DBBooking getOriginalAppointment() {
            return mobileId != null ? SyncableEntity.findByMobileId(DBBooking.class, mobileId.longValue()) : null;
        }
    }

    @Column(name = "isReturn")
    public boolean isReturn;

    @Column(name = "isOnHold")
    public boolean isOnHold;

    @Column
    public Integer shippingOptionId;

    @Column
    public Integer shippingStatusId;

    @Column
    public Date finalizedDate;

    @Column
    public String finalizedDeviceId;

    @Column
    public double balance = 0D;

    @Column(name = "orderSourceId")
    public Integer orderSourceId;

    private Set<String> mProductDiscountCodes = null;
    private Set<String> mServiceDiscountCodes = null;

    private transient DBBooking cachedUpcomingAppointment;

    /**
     * Only for refunds while the company uses the CDP discount. Sums the original order's payments
     * named "Cash discount". Nothing is added when that sum is not positive or that system method
     * does not exist.
     */
    private void addCdpDiscountIfNeeded(DBOrder originalOrder) {
        // Add CDP pseudo payment if the original order was paid with the CDP payment method
        if(!DBCompany.isCdpDiscount() || !this.isRefund()) {
            return;
        }

        String systemCdpMethodName = "Cash discount";

        double originalCdpAmount = ListHelper.sumDouble(originalOrder.getPayments(),
                payment -> payment.getMethodName().equals(systemCdpMethodName) ? payment.paymentAmount : 0);

        if (originalCdpAmount <= 0) {
            return;
        }

        PaymentMethod cdpPaymentMethod = PaymentMethod.getSystemPaymentMethodByName(systemCdpMethodName);
        if (cdpPaymentMethod == null) {
            return;
        }
        DBPayment pseudoCdpPayment = new DBPayment();

        pseudoCdpPayment.paymentAmount = originalCdpAmount;
        pseudoCdpPayment.approvedAmount = originalCdpAmount;
        // Only the requested amount is rounded to cents; the payment and approved amounts keep the
        // raw sum.
        pseudoCdpPayment.requestedAmount = Money.roundToCents(originalCdpAmount);
        pseudoCdpPayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
        pseudoCdpPayment.externalTransactionData = cdpPaymentMethod.createDefaultTransactionData();
        pseudoCdpPayment.setPaymentMethod(cdpPaymentMethod);
        pseudoCdpPayment.setOrder(this);

        List<DBPayment> paymentList = getPayments();
        // The pseudo payment goes at the front of this order's payment list and is saved on its
        // own, without its relations.
        paymentList.add(0, pseudoCdpPayment);

        pseudoCdpPayment.markAsUpdated();
        pseudoCdpPayment.saveWithoutRelations();
    }

    /**
     * Either the device id or the MAC address may have been stored as the finalizing device, so
     * both are accepted.
     */
    public boolean isFinalizedOnThisDevice() {
        if (TextUtils.isEmpty(this.finalizedDeviceId)) {
            return false;
        }

        return finalizedDeviceId.equals(ICDevice.getDeviceId()) || finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

    /**
     * True only when the order has exactly one item and it is a membership.
     */
    public boolean isMembershipOnly() {
        return this.getItems().size() == 1 && this.getItems().get(0).isMembership;
    }

    /**
     * Any item that is a membership or has a membership activation requires the card to be
     * tokenized.
     */
    public boolean isCardTokenizationRequired() {
        List<DBOrderItem> membershipItems = ListHelper.filter(this.getItems(), item -> item.getMembershipActivation() != null || item.isMembership);
        return !membershipItems.isEmpty();
    }

    public boolean hasPrepaidPackages() {
        List<DBOrderItem> prepaidPackages = ListHelper.filter(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem input) {
                return input.isPrepaidPackage();
            }
        });
        return prepaidPackages.size() > 0;
    }

    public boolean hasBookings(boolean includeDepositedBookings) {
        return getFirstBooking() != null || (includeDepositedBookings && getFirstDepositedBooking() != null);
    }

    /**
     * This overload counts deposited bookings too.
     */
    public boolean hasBookings() {
        return hasBookings(true);
    }

    public boolean isAdditionalPayment() {
        return getCustomAttributes().isAdditionalPayment;
    }

    public void setIsAdditionalPayment(boolean additionalPayment) {
        getCustomAttributes().isAdditionalPayment = additionalPayment;
    }

    public boolean isDisabled() {
        return getCustomAttributes().isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        getCustomAttributes().isDisabled = isDisabled;
    }

    /**
     * The cache ignores which customer is passed: the first customer's result stays until
     * resetUpcomingAppointmentsCache. A null result is not cached, so it is looked up again on
     * every call.
     */
    public DBBooking getUpcomingAppointmentsCached(DBCustomer customer) {
        if (cachedUpcomingAppointment == null) {
            cachedUpcomingAppointment = customer.getUpcomingAppointments();
        }
        return cachedUpcomingAppointment;
    }

    public void resetUpcomingAppointmentsCache() {
        cachedUpcomingAppointment = null;
    }

    private void setupUpcomingAppointmentInfo(DBCustomer customer) {
        if(!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        DBBooking upcomingAppointment = getUpcomingAppointmentsCached(customer);

        // With no upcoming appointment, any info already stored on the order is left as it was.
        if (upcomingAppointment != null) {
            DBProductService service = upcomingAppointment.getProductService();
            DBEmployee employee = upcomingAppointment.getEmployee();

            DBCustomer appointmentCustomer = upcomingAppointment.getCustomer();

            UpcomingAppointmentInfo upcomingAppointmentInfo = new UpcomingAppointmentInfo();

            upcomingAppointmentInfo.mobileId = upcomingAppointment.mobileId;
            upcomingAppointmentInfo.customer = (appointmentCustomer != null ? appointmentCustomer.fullName : "");
            upcomingAppointmentInfo.employee = Objects.toString(employee, "");
            upcomingAppointmentInfo.service = Objects.toString(service, "");
            upcomingAppointmentInfo.date = upcomingAppointment.startDate != null
                    ? LocalizationManager.getFormattedDate(upcomingAppointment.startDate) : "";

            setUpcomingAppointmentInfo(upcomingAppointmentInfo);
        }
    }

    public void setUpcomingAppointmentInfo(UpcomingAppointmentInfo upcomingAppointmentInfo) {
        getCustomAttributes().upcomingAppointmentInfo = upcomingAppointmentInfo;
    }

    public UpcomingAppointmentInfo getUpcomingAppointmentInfo() {
        return getCustomAttributes().upcomingAppointmentInfo;
    }

    public static List<Class<? extends OrderChildObject>> getChildClasses() {
        return Arrays.asList(
                DBPayment.class,
                DBOrderTax.class,
                DBOrderItem.class,
                DBOrderEmailReceipt.class,
                DBOrderSmsReceipt.class,
                DBOrderDiscount.class,
                DBTip.class,
                DBOrderItemMenuModifier.class,
                DBRefundDetails.class
        );
    }

    /**
     * Refund balances are stored negative, so they are negated. For example, returns with balances
     * -5.00 and -2.50 give 7.50.
     */
    public double getReturnedBalanceAmount() {
        double returnedBalanceAmount = 0;
        for(DBOrder refund : this.getReturns()) {
            returnedBalanceAmount += refund.balance;
        }
        return Money.roundToCents(-1 * returnedBalanceAmount);
    }

    /**
     * With no returns and a zero balance this is 0 >= 0, which counts as covered.
     */
    public boolean isDebtCovered() {
        return this.getReturnedBalanceAmount() >= this.balance;
    }

    public Map<DBProductService, Integer> getSpecialReceipts() {
        Map<DBProductService, Integer> result = new HashMap<>();

        // The count runs across all items so far, including the current one. Once it passes 8, the
        // whole map is cleared, including entries from earlier items, and an empty result means
        // default receipts.
        int checkInsCount = 0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getCustomAttributes().teeSheetCustomersInfo != null) {
                checkInsCount += orderItem.getCustomAttributes().teeSheetCustomersInfo.size();
            }
            if (orderItem.getCustomAttributes().ezTeeProCheckIns != null) {
                checkInsCount += orderItem.getCustomAttributes().ezTeeProCheckIns.size();
            }

            if (checkInsCount > 8) {
                // too many check-ins: fall back to the default receipts
                result.clear();
                break;
            }

            DBProductService productService = orderItem.getProductService();
            if (productService == null || TextUtils.isEmpty(productService.specialReceiptText)) {
                continue;
            }

            Integer quantity = result.get(productService);
            if (quantity == null) {
                quantity = 0;
            }
            // Fractional quantities are truncated, so 2.5 counts as 2.
            result.put(productService, quantity + (int)orderItem.quantity);
        }

        return result;
    }

    /**
     * A null mobileId matches the first item whose mobileId is also null.
     */
    public DBOrderItem getOrderItemByMId(Long mobileId) {
        DBOrderItem orderItem = null;
        for (DBOrderItem item : this.getItems()) {
            if (Objects.equals(item.mobileId, mobileId)) {
                orderItem = item;
                break;
            }
        }
        return orderItem;
    }

    /**
     * Nulling both sets makes the next getter rebuild them. Customers are reloaded first so the
     * rebuild reads fresh codes.
     */
    public void reloadMembershipDiscountCodes() {
        mProductDiscountCodes = null;
        mServiceDiscountCodes = null;

        DBCustomer customer = getCustomer();

        if (customer != null) {
            customer.reloadMembershipDiscountCodes();
        }

        for (DBOrderItem orderItem : getItems()) {
            DBCustomer itemCustomer = orderItem.getCustomer();

            if (!DBCustomer.isValidCustomer(itemCustomer)) {
                continue;
            }

            itemCustomer.reloadMembershipDiscountCodes();
        }
    }

    /**
     * Fills both sets at once. The order's customer adds family product codes and service codes;
     * item customers add service codes only.
     */
    private void loadMembershipDiscountCodes() {
        mProductDiscountCodes = new HashSet<>();
        mServiceDiscountCodes = new HashSet<>();

        DBCustomer customer = getCustomer();

        if (customer != null) {
            mProductDiscountCodes.addAll(customer.getFamilyMembershipProductDiscountCodes());
            mServiceDiscountCodes.addAll(customer.getServiceMembershipDiscountCodes());
        }

        for (DBOrderItem orderItem : getItems()) {
            DBCustomer itemCustomer = orderItem.getCustomer();

            if (!DBCustomer.isValidCustomer(itemCustomer)) {
                continue;
            }

            mServiceDiscountCodes.addAll(itemCustomer.getServiceMembershipDiscountCodes());
        }
    }

    /**
     * Once set, the value is kept even if the company's membership setting changes, until
     * reloadMembershipDiscountCodes runs. With membership off, the result is an immutable empty
     * set.
     */
    public Set<String> getProductMembershipDiscountCodes() {
        DBCompany company = DBCompany.currentCompany();
        if (mProductDiscountCodes == null) {
            if (company != null && company.enableMembership) {
                loadMembershipDiscountCodes();
            } else {
                mProductDiscountCodes = Collections.emptySet();
            }
        }

        return mProductDiscountCodes;
    }

    public Set<String> getServiceMembershipDiscountCodes() {
        DBCompany company = DBCompany.currentCompany();
        if (mServiceDiscountCodes == null) {
            if (company != null && company.enableMembership) {
                loadMembershipDiscountCodes();
            } else {
                mServiceDiscountCodes = Collections.emptySet();
            }
        }

        return mServiceDiscountCodes;
    }

    public Set<String> getMembershipDiscountCodes() {
        Set<String> productCodes = getProductMembershipDiscountCodes();
        Set<String> serviceCodes = getServiceMembershipDiscountCodes();

        // A new set, so changing it does not alter the cached code sets.
        Set<String> allCodes = new HashSet<>(productCodes);
        allCodes.addAll(serviceCodes);

        return allCodes;
    }

    public double getHiddenDiscountAmount() {
        double hidedDiscountAmount = 0D;
        for(DBOrderItem orderItem: getItems()) {
            hidedDiscountAmount += orderItem.getHiddenDiscountAmount();
        }

        return hidedDiscountAmount;
    }

    public DBExternalMapping getExternalMapping(int mappingType) {
        From select = new Select()
                .from(DBExternalMapping.class)
                .and("entityType = ?", 14)
                .and("connectionType = ?", mappingType);

        // Matches by mobile id, or by server id as well when id_2 is a valid entity id.
        // executeSingle gives the first match or null.
        String entityIdFilter = String.format("entityMobileId = %s", this.mobileId);
        if (isValidEntityId(this.id_2)) {
            entityIdFilter = String.format("(entityId = %s or %s)", this.id_2, entityIdFilter);
        }
        select.and(entityIdFilter);

        return select.executeSingle();
    }

    /**
     * A bulk SQL update: order objects already in memory keep their old isTipAdjusted value.
     */
    public static void markAllAsTipAdjusted() {
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();
        LogManager.log("All orders are marked as tip adjusted");
    }

    /**
     * Checks run in order: a company that allows standalone refunds, then membership refund items,
     * then a credit card payment on the original order. Returns false when there is no original
     * order.
     */
    public boolean isCreditCardRefundAllowed() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isStandaloneRefundAllowed()) {
            return true;
        }
        if (anyMembershipRefundItems()) {
            return true;
        }
        DBOrder refundedOrder = this.getReturnedOrder();
        return refundedOrder != null && !refundedOrder.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty();
    }
}
