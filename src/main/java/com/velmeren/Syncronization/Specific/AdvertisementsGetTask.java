/*
 * Adds nothing to StandardGetTask: the caller's resource, parameters and entity class pass through
 * unchanged, so any download can run under this type.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the advertisements shown on the customer display.
 */
public class AdvertisementsGetTask extends StandardGetTask {

    public AdvertisementsGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }
}
