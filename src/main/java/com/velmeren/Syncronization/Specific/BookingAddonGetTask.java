/*
 * Passes the resource, params and entity class to StandardGetTask unchanged, so it behaves exactly
 * like the standard download of whatever the caller gives it.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the add-ons of bookings.
 */
public class BookingAddonGetTask extends StandardGetTask {

    public BookingAddonGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }
}
