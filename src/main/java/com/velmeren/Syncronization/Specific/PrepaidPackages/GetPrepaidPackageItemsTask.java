/*
 * Sends the customer and, when known, the parent customer as one customers list. The
 * SpecialGetTask base imports the returned DBOrderPackageItem rows, and every imported item is
 * kept for the listener. onImportedObtainedEntities collects the items and, for a non-empty batch,
 * also calls onEntitiesProcessedInBackground. notifyListenerOfFinish then passes the collected
 * list, and an error passes null.
 */
package com.velmeren.Syncronization.Specific.PrepaidPackages;

import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the prepaid package items of a customer and of the customer's parent (POST
 * pos/packageitems {"customers":[ids]}, answered with the list); the listener, when given, hears
 * the outcome with the stored items.
 */
public class GetPrepaidPackageItemsTask extends SpecialGetTask implements ICustomerWebTask {

    /**
     * Only the customer's own id is reported through getCustomerId; the parent id exists only in
     * the request params.
     */
    private final Integer mCustomerId;
    private final TaskWithResultCompletionListener<List<DBOrderPackageItem>> mListener;
    private final List<DBOrderPackageItem> mItems = new ArrayList<>();

    public GetPrepaidPackageItemsTask(Integer customerId, Integer parentCustomerId,
                                      TaskWithResultCompletionListener<List<DBOrderPackageItem>> listener) {
        super(Method.POST, "pos/packageitems", new HashMap<String, Object>(), DBOrderPackageItem.class);
        mCustomerId = customerId;
        mListener = listener;
        List<Integer> customers = new ArrayList<>();
        // Null ids are dropped, so the list holds zero, one or two entries. For example, customer
        // 12 with no parent sends [12], and two nulls send []. Equal ids are not merged, so the
        // same id can be sent twice.
        for (Integer id : Arrays.asList(customerId, parentCustomerId)) {
            if (id != null) {
                customers.add(id);
            }
        }
        getParams().put("customers", customers);
    }

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> objectsObtained) {
        super.onImportedObtainedEntities(objectsObtained);
        for (SyncableEntity entity : objectsObtained) {
            // The cast relies on the base having been built with DBOrderPackageItem.class.
            mItems.add((DBOrderPackageItem) entity);
        }
        // An empty batch skips the extra notification, so nothing is announced when no items
        // arrived.
        if (!objectsObtained.isEmpty()) {
            // The cart's packages line hears of them once they are committed.
            onEntitiesProcessedInBackground();
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mItems);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mListener != null) {
            mListener.onCompleted(this, false, e.getMessage(), null);
        }
    }
}
