/*
 * Narrows the standard upload's insert and update queries to the one customer's mobile id, so only
 * that row is sent. On finish, the listener gets the customer reloaded by mobile id, falling back
 * to the object it was given. On error, it gets that object and the error message.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads one customer's pending changes (v3/customers); the listener hears the outcome with the
 * customer as stored afterwards (with its server id).
 */
public class SingleCustomerPutTask extends StandardPutTask {

    public interface OnFinishListener {
        void onCustomerSyncFinish(boolean success, String message, DBCustomer customer);
    }

    private final DBCustomer mCustomer;
    private final OnFinishListener mListener;

    public SingleCustomerPutTask(DBCustomer customer, OnFinishListener listener) {
        super("v3/customers", DBCustomer.class);
        mCustomer = customer;
        mListener = listener;
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        // Adds the mobile id condition to whatever the base query selects for insert. The update
        // query below gets the same condition.
        return super.getEntitiesToInsertQuery().and("mobileId = ?", mCustomer.mobileId);
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return super.getEntitiesToUpdateQuery().and("mobileId = ?", mCustomer.mobileId);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            // The customer is reloaded because the upload writes the server id to the stored row.
            // The given object is used when no row is found.
            DBCustomer stored = SyncableEntity.findByMobileId(DBCustomer.class, mCustomer.mobileId);
            mListener.onCustomerSyncFinish(true, null, stored != null ? stored : mCustomer);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCustomerSyncFinish(false, e.getMessage(), mCustomer);
        }
    }
}
