/*
 * Uploads DBSignedWaiver rows to customer/signWaivers. Only waivers that name a signed-for entity
 * are sent, and their signedForEntityType must equal the id of the entity type given at
 * construction; these filters are added on top of the base insert query.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

public class SignedWaiverPutTask extends EntitiesPutTask {
    private final FranposEntityType mEntityType;

    public SignedWaiverPutTask(FranposEntityType entityType) {
        super("customer/signWaivers", DBSignedWaiver.class);
        mEntityType = entityType;
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("signedForEntityId IS NOT NULL").and("signedForEntityType == ?", mEntityType.id);
    }
}
