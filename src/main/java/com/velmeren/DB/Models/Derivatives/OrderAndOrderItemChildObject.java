package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.velmeren.DB.Models.DBOrderItem;

/**
 * A row that belongs to an order item as well as to its order.
 */
public abstract class OrderAndOrderItemChildObject extends OrderChildObject {
    @Column(index = true)
    public Integer orderItemId;

    @Column(index = true)
    public Long orderItemMobileId;

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemId = orderItem != null ? orderItem.id : null;
        orderItemMobileId = orderItem != null ? orderItem.mobileId : null;
    }
}
