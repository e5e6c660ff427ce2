package com.velmeren.Syncronization.Specific.Orders;

import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Uploads the e-mail and SMS receipt requests of orders.
 */
public class OrderReceiptPutTask extends OrderChildPutTask {

    public OrderReceiptPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }
}
