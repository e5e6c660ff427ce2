package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads every booking row of the filter the params hold (a period, a customer), whatever the
 * stored version; the stored version is left as it is.
 */
public class BookingRefreshGetTask extends StandardGetTask {

    public BookingRefreshGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }

    @Override
    protected void prepareEntities() {
        getParams().put("version", null);
    }

    @Override
    protected void updateRowVersion(Long versionOfData) {
    }
}
