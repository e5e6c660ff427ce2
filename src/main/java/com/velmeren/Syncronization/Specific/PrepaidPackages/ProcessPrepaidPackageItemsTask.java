/*
 * Builds the request once, in the constructor, from the mobile ids of the order, its items and its
 * discounts, so the server gets the device-side ids and not server ids. Nothing is stored locally.
 * The listener only hears success, or the error message on failure.
 */
package com.velmeren.Syncronization.Specific.PrepaidPackages;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uses up prepaid package items for an order's items and discounts (POST pos/packageitems/process
 * {orderMobileId, items:[mobileIds], discounts:[mobileIds]}); the listener hears the outcome.
 */
public class ProcessPrepaidPackageItemsTask extends AuthenticatedJsonTask {

    private final TaskCompletionListener mListener;

    /**
     * order, items and discounts must all be non-null; an empty items or discounts list is sent as
     * an empty array.
     */
    public ProcessPrepaidPackageItemsTask(DBOrder order, List<DBOrderItem> items, List<DBOrderDiscount> discounts, TaskCompletionListener listener) {
        super(Method.POST, "pos/packageitems/process", new HashMap<String, Object>());
        mListener = listener;
        // Order of the ids follows the order of the given lists; duplicates are kept.
        List<Long> itemIds = new ArrayList<>();
        for (DBOrderItem item : items) {
            itemIds.add(item.mobileId);
        }
        List<Long> discountIds = new ArrayList<>();
        for (DBOrderDiscount discount : discounts) {
            discountIds.add(discount.mobileId);
        }
        // The order is identified by its mobile id as well, so all three keys use the same kind of
        // id.
        getParams().put("orderMobileId", order.mobileId);
        getParams().put("items", itemIds);
        getParams().put("discounts", discountIds);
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
