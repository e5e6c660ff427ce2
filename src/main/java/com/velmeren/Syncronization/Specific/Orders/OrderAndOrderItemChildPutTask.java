package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Uploads rows of an order that may also belong to one of its items; a row of an item waits until
 * the item has a server id.
 */
public class OrderAndOrderItemChildPutTask extends OrderChildPutTask {

    public OrderAndOrderItemChildPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected void prepareEntities() {
        linkParentIds(getEntityClass(), "orderItemId", "orderItemMobileId", DBOrderItem.class);
        super.prepareEntities();
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("(orderItemMobileId IS NULL OR orderItemId IS NOT NULL)");
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return super.getEntitiesToUpdateQuery().and("(orderItemMobileId IS NULL OR orderItemId IS NOT NULL)");
    }
}
