/*
 * Uploads void report rows for the given resource and entity class. Before the standard
 * preparation, it links entityId from the voided DBOrderItem's mobile id. The insert query holds
 * back reports whose item has no server id yet.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads void reports of order items once the voided item has a server id.
 */
public class VoidReportPutTask extends StandardPutTask {

    public VoidReportPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected void prepareEntities() {
        OrderChildPutTask.linkParentIds(getEntityClass(), "entityId", "entityMobileId", DBOrderItem.class);
        super.prepareEntities();
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        // Reports with no entityMobileId are sent at once; the others wait until entityId is
        // filled.
        return super.getEntitiesToInsertQuery().and("(entityMobileId IS NULL OR entityId IS NOT NULL)");
    }

}
