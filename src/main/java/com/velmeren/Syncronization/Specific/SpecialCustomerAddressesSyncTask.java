/*
 * Runs the customer data download against the customer/addresses resource with DBCustomerAddress
 * as the row class. A null or empty id list means nothing runs.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerAddress;

import java.util.List;

/**
 * Downloads the addresses of the given customers.
 */
public class SpecialCustomerAddressesSyncTask extends SpecialCustomersDataSyncTask {

    public SpecialCustomerAddressesSyncTask(List<Integer> customerIds) {
        super("customer/addresses", customerIds, DBCustomerAddress.class);
    }
}
