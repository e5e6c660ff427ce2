/*
 * Downloads rows from v1/customer/notes into DBCustomerNote through StandardGetTask with the
 * caller's params.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the customers' notes.
 */
public class CustomerNotesSyncTask extends StandardGetTask {

    public CustomerNotesSyncTask(Map<String, Object> params) {
        super("v1/customer/notes", params, DBCustomerNote.class);
    }
}
