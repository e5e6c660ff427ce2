/*
 * Posts the customer id with the old and new name and cell phone values and reports to one
 * listener. A finished request counts as success with no message, and the reply body is not read
 * here. An error counts as failure with the exception's message. Each notify method calls the base
 * class before the listener.
 */
package com.velmeren.Syncronization.Specific.Customer;

import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

/**
 * Moves a customer's house account to the customer's new name and cell phone (POST
 * customer/accountNumber {customerId, oldName, newName, oldCellPhone, newCellPhone}); the
 * listener hears the outcome.
 */
public class CustomerUpdateAccountNumberTask extends AuthenticatedJsonTask {

    private final TaskCompletionListener mListener;

    /**
     * Each value is put into the params as given, so a null argument is sent as null.
     */
    public CustomerUpdateAccountNumberTask(Integer customerId, String oldName, String newName, String oldCellPhone,
                                           String newCellPhone, TaskCompletionListener listener) {
        super(Method.POST, "customer/accountNumber", new HashMap<String, Object>());
        mListener = listener;
        getParams().put("customerId", customerId);
        getParams().put("oldName", oldName);
        getParams().put("newName", newName);
        getParams().put("oldCellPhone", oldCellPhone);
        getParams().put("newCellPhone", newCellPhone);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCompleted(this, false, e.getMessage());
        }
    }
}
