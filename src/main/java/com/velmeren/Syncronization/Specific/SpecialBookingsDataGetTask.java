package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the rows of a booking data table that belong to some bookings (POST
 * {"bookings":[ids]}, answered with the list of rows). With no booking ids it does nothing.
 */
public class SpecialBookingsDataGetTask extends SpecialGetTask {

    public SpecialBookingsDataGetTask(String resource, List<Integer> bookingIds, Class<? extends SyncableEntity> entityClass) {
        super(Method.POST, resource, new HashMap<String, Object>(), entityClass);
        getParams().put("bookings", bookingIds != null ? new ArrayList<>(bookingIds) : null);
        addEnabler(() -> {
            Object ids = getParams().get("bookings");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }
}
