package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the rows of a customer data table that belong to some customers (POST
 * {"customers":[ids]}, answered with the list of rows). With no customer ids it does nothing.
 */
public class SpecialCustomersDataSyncTask extends SpecialGetTask {

    private List<Integer> mCustomerIds;

    public SpecialCustomersDataSyncTask(String resource, List<Integer> customerIds, Class<? extends SyncableEntity> entityClass) {
        super(Method.POST, resource, new java.util.HashMap<String, Object>(), entityClass);
        setCustomerIds(customerIds);
        addEnabler(() -> mCustomerIds != null && !mCustomerIds.isEmpty());
    }

    public void setCustomerIds(List<Integer> customerIds) {
        mCustomerIds = customerIds != null ? new ArrayList<>(customerIds) : null;
        getParams().put("customers", mCustomerIds);
    }
}
