/*
 * Runs the customer data download against the memberships resource with DBMembershipInfo as the
 * row class. Without customer ids, no request is made.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBMembershipInfo;

import java.util.List;

/**
 * Downloads the memberships of the given customers.
 */
public class SpecialMembershipsSyncTask extends SpecialCustomersDataSyncTask {

    public SpecialMembershipsSyncTask(List<Integer> customerIds) {
        super("memberships", customerIds, DBMembershipInfo.class);
    }
}
