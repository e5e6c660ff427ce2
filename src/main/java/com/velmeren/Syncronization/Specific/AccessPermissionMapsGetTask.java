/*
 * A fixed standard download whose resource, shared standard scenario parameters and target entity
 * are all set in the no-argument constructor.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Synchronization.StandardGetTask;

/**
 * Downloads which access permission rules each permission set allows.
 */
public class AccessPermissionMapsGetTask extends StandardGetTask {

    public AccessPermissionMapsGetTask() {
        super("employee/accessPermissionMaps", ICSyncScenario.getStandardParams(), DBAccessPermissionRulesMaps.class);
    }
}
