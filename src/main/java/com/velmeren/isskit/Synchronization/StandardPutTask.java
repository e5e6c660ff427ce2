package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Uploads the inserted and updated rows of one entity table to its resource.
 */
public class StandardPutTask extends EntitiesPutTask {

    public StandardPutTask(String action, Class<? extends SyncableEntity> entityClass) {
        super(action, entityClass);
    }
}
