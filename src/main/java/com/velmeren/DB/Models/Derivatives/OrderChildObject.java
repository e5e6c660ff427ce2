package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A row that belongs to an order (items, payments, tips, taxes, receipts...). It is linked to its
 * order by the order's server id and mobile id; the order set here is kept in memory, so a child of
 * an unsaved order still reaches the same order instance.
 */
public abstract class OrderChildObject extends SyncableEntity {
    @Column(index = true)
    public Integer orderId;

    @Column(index = true)
    public Long orderMobileId;

    private transient DBOrder mOrder;

    public Long getOrderMobileId() {
        return orderMobileId;
    }

    /**
     * The order set by setOrder, or else the stored order with this mobile id (null if none).
     */
    public DBOrder getOrder() {
        if (mOrder == null && orderMobileId != null) {
            mOrder = SyncableEntity.findByMobileId(DBOrder.class, orderMobileId);
        }
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        orderId = order != null ? order.id : null;
        orderMobileId = order != null ? order.mobileId : null;
    }
}
