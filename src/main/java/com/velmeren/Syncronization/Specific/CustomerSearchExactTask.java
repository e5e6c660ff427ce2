package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks a customer up on the server by an exact customer code, cell phone, e-mail or name (the
 * customer search, v1/customer/search, narrowed to the rows whose field equals the value, case
 * ignored). The callback gets the matching customers.
 */
public class CustomerSearchExactTask extends SpecialGetTask {

    private static final String[] FIELDS = {"customerCode", "cellPhone", "email", "name"};
    private static final int[] FILTER_TYPES = {3, 0, 2, 1};

    private final Callback mCallback;
    private final List<DBCustomer> mFound = new ArrayList<>();

    /** The search of the first value given: customer code, cell phone, e-mail or name. */
    public static Map<String, Object> prepareParams(String customerCode, String cellPhone, String email, String name) {
        String[] values = {customerCode, cellPhone, email, name};
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                params.put("query", values[i]);
                params.put("filterType", FILTER_TYPES[i]);
                params.put("exactField", FIELDS[i]);
                break;
            }
        }
        return params;
    }

    public CustomerSearchExactTask(Map<String, Object> params, Callback callback) {
        super("v1/customer/search", params, DBCustomer.class);
        mCallback = callback;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> objectsObtained) {
        super.onImportedObtainedEntities(objectsObtained);
        String query = String.valueOf(getParams().get("query"));
        Object field = getParams().get("exactField");
        for (SyncableEntity entity : objectsObtained) {
            DBCustomer customer = (DBCustomer) entity;
            String value = "customerCode".equals(field) ? customer.customerCode
                    : "cellPhone".equals(field) ? customer.cellPhone
                    : "email".equals(field) ? customer.email
                    : customer.getFullName();
            if (value != null && value.equalsIgnoreCase(query)) {
                mFound.add(customer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(mFound);
        }
    }
}
