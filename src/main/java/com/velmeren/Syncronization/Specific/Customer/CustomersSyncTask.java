/*
 * Downloads rows from the customers resource into DBCustomer through StandardGetTask with the
 * caller's params.
 */
package com.velmeren.Syncronization.Specific.Customer;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the location's customers.
 */
public class CustomersSyncTask extends StandardGetTask {

    public CustomersSyncTask(Map<String, Object> params) {
        super("customers", params, DBCustomer.class);
    }
}
