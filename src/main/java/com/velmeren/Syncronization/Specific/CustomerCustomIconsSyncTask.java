/*
 * Downloads rows from customer/customicons into DBCustomerCustomIcon through StandardGetTask with
 * the caller's params.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the custom icons given to customers.
 */
public class CustomerCustomIconsSyncTask extends StandardGetTask {

    public CustomerCustomIconsSyncTask(Map<String, Object> params) {
        super("customer/customicons", params, DBCustomerCustomIcon.class);
    }
}
