package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.List;

/**
 * An order placed online that waits for the store to accept it. Its items and payment arrive as
 * JSON in data; accepting it fills a register order, which is linked to the request by its
 * temporaryOrderId (the request's uuid).
 */
@Table(name = "DBOrderRequest", id = "_id")
public class DBOrderRequest extends SyncableEntity {

    public enum Status {
        Pending(1),
        Accepted(2),
        Declined(3);

        private final int mId;

        Status(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * The content of data.
     */
    public static class OrderData {
        public List<Item> items;
        public Payment payment;
        public double rewardPoints;

        public static class Item {
            public Integer productId;
            public double quantity;
            public Double price;
            public String notes;
        }

        /**
         * How the customer paid or will pay online: the payment method's id, and for a card the
         * stored token and its provider.
         */
        public static class Payment {
            public int paymentMethodId;
            public Integer providerId;
            public Integer creditCardTokenId;
            public String creditCardType;
            public String creditCardMaskedCard;
        }
    }

    @Column(index = true)
    public String uuid;

    @Column
    public Integer status;

    @Column
    public Integer companyId;

    @Column
    public Integer customerId;

    @Column
    public double total;

    @Column
    public Date shippingDate;

    @Column
    public Integer shippingOptionId;

    @Column
    public String notes;

    @Column
    public String data;

    private transient OrderData mOrderData;

    /**
     * Null for empty or unreadable data.
     */
    public static OrderData parseOrderData(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return JsonParser.fromJson(data, OrderData.class);
        } catch (Exception e) {
            LogManager.log("Failed to parse order request data: %s", e.getMessage());
            return null;
        }
    }

    private OrderData getOrderData() {
        if (mOrderData == null) {
            mOrderData = parseOrderData(data);
        }
        return mOrderData;
    }

    public OrderData.Payment getPaymentData() {
        OrderData orderData = getOrderData();
        return orderData != null ? orderData.payment : null;
    }

    public double getRewardPoints() {
        OrderData orderData = getOrderData();
        return orderData != null ? orderData.rewardPoints : 0;
    }

    public boolean isCreditCardSupported() {
        OrderData.Payment payment = getPaymentData();
        return payment != null && payment.paymentMethodId == PaymentMethod.Type.CreditCard.getId();
    }

    public boolean isGiftCardSupported() {
        OrderData.Payment payment = getPaymentData();
        return payment != null && payment.paymentMethodId == PaymentMethod.Type.GiftCard.getId();
    }

    public DBCustomer getCustomer() {
        return customerId != null ? SyncableEntity.findById(DBCustomer.class, customerId) : null;
    }

    /**
     * The register order made from this request, if one was saved.
     */
    public DBOrder getOrder() {
        return new Select().from(DBOrder.class)
                .where("temporaryOrderId = ?", uuid)
                .and("isDeleted = 0")
                .executeSingle();
    }

    /**
     * Puts the request's items, shipping and notes into the order and links the order to the
     * request. An item whose product is not stored here is left out (and logged).
     */
    public void fillOrder(DBOrder order) {
        order.temporaryOrderId = uuid;
        if (shippingOptionId != null) {
            order.shippingOptionId = shippingOptionId;
            order.shippingDate = shippingDate;
        }
        if (!TextUtils.isEmpty(notes)) {
            order.setOrderNotes(notes);
        }

        OrderData orderData = getOrderData();
        if (orderData != null && orderData.items != null) {
            for (OrderData.Item requestItem : orderData.items) {
                DBProductService product = requestItem.productId != null
                        ? SyncableEntity.findById(DBProductService.class, requestItem.productId) : null;
                if (product == null) {
                    LogManager.log("Order request %s: product %s not found, item skipped", uuid, requestItem.productId);
                    continue;
                }
                try {
                    DBOrderItem orderItem = order.addProductService(product, false, true);
                    orderItem.quantity = requestItem.quantity;
                    if (requestItem.price != null) {
                        orderItem.setPrice(requestItem.price);
                    }
                    if (!TextUtils.isEmpty(requestItem.notes)) {
                        orderItem.setNotes(requestItem.notes);
                    }
                    orderItem.onItemChanged();
                } catch (Exception e) {
                    LogManager.log("Order request %s: failed to add product %s: %s", uuid, requestItem.productId, e.getMessage());
                }
            }
        }
        order.onOrderChanged();
    }

    /**
     * An unsaved order showing the request, for lists, details and printing.
     */
    public DBOrder getSampleOrder() {
        DBOrder order = new DBOrder();
        DBCustomer customer = getCustomer();
        if (customer != null) {
            order.setCustomerWithoutRelations(customer);
        }
        fillOrder(order);
        return order;
    }

    public static DBOrderRequest findByUuid(String uuid) {
        return new Select().from(DBOrderRequest.class).where("uuid = ?", uuid).executeSingle();
    }

    public static boolean hasRelatedOrderRequest(DBOrder order) {
        return order != null && order.getOrderRequest() != null;
    }

    public static long getNotProcessedOrderRequestsCount() {
        return new Select().from(DBOrderRequest.class)
                .where("status = ?", Status.Pending.getId())
                .and("isDeleted = 0")
                .count();
    }
}
