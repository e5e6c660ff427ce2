/*
 * Narrows the standard upload to the audit log rows of one entity type. The insert and update
 * queries from the base task each get an extra entityType = ? condition bound to the type's id, so
 * each instance sends only rows of that type to common/auditlogs.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads the audit log rows of one entity type.
 */
public class AuditLogPutTask extends StandardPutTask {

    private final FranposEntityType mEntityType;

    public AuditLogPutTask(FranposEntityType entityType) {
        super("common/auditlogs", DBAuditLog.class);
        mEntityType = entityType;
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("entityType = ?", mEntityType.id);
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return super.getEntitiesToUpdateQuery().and("entityType = ?", mEntityType.id);
    }
}
