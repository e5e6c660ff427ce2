/*
 * Configures the generic GET sync with the "memberships" resource, the caller's params and
 * DBMembershipInfo as the stored type.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the customers' memberships.
 */
public class MembershipsSyncTask extends StandardGetTask {

    public MembershipsSyncTask(Map<String, Object> params) {
        super("memberships", params, DBMembershipInfo.class);
    }
}
