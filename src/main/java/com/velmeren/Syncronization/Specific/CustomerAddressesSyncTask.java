/*
 * Downloads rows from customer/addresses into DBCustomerAddress through StandardGetTask with the
 * caller's params.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the customers' addresses.
 */
public class CustomerAddressesSyncTask extends StandardGetTask {

    public CustomerAddressesSyncTask(Map<String, Object> params) {
        super("customer/addresses", params, DBCustomerAddress.class);
    }
}
