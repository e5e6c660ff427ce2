/*
 * Runs the customer data download against the v1/customer/notes resource with DBCustomerNote as
 * the row class. Without ids, nothing runs.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerNote;

import java.util.List;

/**
 * Downloads the notes of the given customers.
 */
public class SpecialCustomerNotesSyncTask extends SpecialCustomersDataSyncTask {

    public SpecialCustomerNotesSyncTask(List<Integer> customerIds) {
        super("v1/customer/notes", customerIds, DBCustomerNote.class);
    }
}
