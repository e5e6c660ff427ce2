package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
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

    /**
     * The rows of the child table that belong to the order, by its mobile id or (for rows the sync
     * brought in) its server id.
     */
    public static From getOrderChildrenQuery(Class<? extends Model> childClass, DBOrder order) {
        From query = new Select().from(childClass);
        return order.id != null
                ? query.where("(orderMobileId = ? OR orderId = ?)", order.mobileId, order.id)
                : query.where("orderMobileId = ?", order.mobileId);
    }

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
