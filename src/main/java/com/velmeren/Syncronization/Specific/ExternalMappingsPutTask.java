/*
 * Narrows StandardPutTask's upload of DBExternalMapping rows to common/externalMappings to the
 * single entity type given to the constructor. Before the base prepares its entities, mapping rows
 * are linked to their DBCustomer parents through entityId and entityMobileId. The insert and
 * update queries then both skip any row of another type or without an entityId.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads the external system mappings of customers (entity type 5); a mapping waits until
 * its customer has a server id.
 */
public class ExternalMappingsPutTask extends StandardPutTask {

    /**
     * Compared with each row's entityType in both the insert and the update query.
     */
    private final int mEntityType;

    public ExternalMappingsPutTask(int entityType) {
        super("common/externalMappings", DBExternalMapping.class);
        mEntityType = entityType;
    }

    @Override
    protected void prepareEntities() {
        OrderChildPutTask.linkParentIds(DBExternalMapping.class, "entityId", "entityMobileId", DBCustomer.class);
        super.prepareEntities();
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("entityType = ?", mEntityType).and("entityId IS NOT NULL");
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return super.getEntitiesToUpdateQuery().and("entityType = ?", mEntityType).and("entityId IS NOT NULL");
    }
}
