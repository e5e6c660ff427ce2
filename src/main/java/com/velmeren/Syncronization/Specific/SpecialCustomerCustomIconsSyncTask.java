package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerCustomIcon;

import java.util.List;

/**
 * Downloads the custom icons of the given customers.
 */
public class SpecialCustomerCustomIconsSyncTask extends SpecialCustomersDataSyncTask {

    public SpecialCustomerCustomIconsSyncTask(List<Integer> customerIds) {
        super("customer/customicons", customerIds, DBCustomerCustomIcon.class);
    }
}
