/*
 * Binds the employee/locations endpoint to the DBEmployeeLocationsMap model and leaves all
 * fetching to StandardGetTask, which receives the caller's params unchanged.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads which locations each employee may use.
 */
public class EmployeeLocationsGetTask extends StandardGetTask {

    public EmployeeLocationsGetTask(Map<String, Object> params) {
        super("employee/locations", params, DBEmployeeLocationsMap.class);
    }
}
