package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tells the location's other devices that bookings changed (POST common/notifyDevices
 * {"entityType":"Bookings","entityIds":[...]}). With no ids it does nothing.
 */
public class NotifyDevicesTask extends AuthenticatedJsonTask {

    public NotifyDevicesTask() {
        super(Method.POST, "common/notifyDevices", new HashMap<String, Object>());
        getParams().put("entityType", "Bookings");
        addEnabler(() -> {
            Object ids = getParams().get("entityIds");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }

    public void setEntityIds(List<Integer> entityIds) {
        getParams().put("entityIds", entityIds != null ? new ArrayList<>(entityIds) : null);
    }
}
