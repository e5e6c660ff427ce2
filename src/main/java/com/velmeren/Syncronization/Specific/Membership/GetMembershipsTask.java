/*
 * Passes the customer id to the shared customer-data sync base as a one-element list and keeps
 * every entity the base imports for the listener. Each imported batch is appended to mMemberships
 * in onImportedObtainedEntities. On finish notifyListenerOfFinish hands that list over, and on
 * error the listener gets null.
 */
package com.velmeren.Syncronization.Specific.Membership;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.SpecialCustomersDataSyncTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads one customer's memberships (POST memberships {"customers":[id]}); the listener gets
 * the stored memberships.
 */
public class GetMembershipsTask extends SpecialCustomersDataSyncTask implements ICustomerWebTask {

    /**
     * Returned by getCustomerId for ICustomerWebTask; the base only receives the id inside a list.
     */
    private final Integer mCustomerId;
    private final TaskWithResultCompletionListener<List<DBMembershipInfo>> mListener;
    /**
     * Grows with every imported batch, so several batches add up in arrival order.
     */
    private final List<DBMembershipInfo> mMemberships = new ArrayList<>();

    public GetMembershipsTask(Integer customerId, TaskWithResultCompletionListener<List<DBMembershipInfo>> listener) {
        // singletonList builds an immutable one-element list; a null id still yields a list
        // holding one null.
        super("memberships", Collections.singletonList(customerId), DBMembershipInfo.class);
        mCustomerId = customerId;
        mListener = listener;
    }

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> objectsObtained) {
        super.onImportedObtainedEntities(objectsObtained);
        for (SyncableEntity entity : objectsObtained) {
            // The cast holds because the base was built with DBMembershipInfo.class as the entity
            // type.
            mMemberships.add((DBMembershipInfo) entity);
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mMemberships);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            // Passes null rather than the partly collected list, so a failed download cannot look
            // like an empty one.
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
    }
}
