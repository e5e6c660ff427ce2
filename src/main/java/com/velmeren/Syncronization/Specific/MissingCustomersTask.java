/*
 * Chooses the ids in prepareEntities: a caller-given list is copied, otherwise a SQL query
 * collects the customer ids that orders or bookings reference without a matching customer row. The
 * enabler is true only when the stored ids param is a non-empty list.
 */
package com.velmeren.Syncronization.Specific;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads customers that orders and bookings refer to but the database lacks (POST customer/get
 * {"ids":[...]}), or the given customers. With none to fetch it does nothing.
 */
public class MissingCustomersTask extends SpecialGetTask {

    /**
     * Null selects the database query; any non-null list replaces it, even an empty one, which
     * then disables the request.
     */
    private final List<Integer> mCustomerIds;

    public MissingCustomersTask(List<Integer> customerIds) {
        super(Method.POST, "customer/get", new HashMap<String, Object>(), DBCustomer.class);
        mCustomerIds = customerIds;
        // Reads the params each time it runs, so it sees whatever prepareEntities last stored; an
        // absent, non-list or empty entry makes it false.
        addEnabler(() -> {
            Object ids = getParams().get("ids");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }

    @Override
    protected void prepareEntities() {
        // Copying keeps later changes to the caller's list out of the request.
        List<Integer> ids = mCustomerIds != null ? new ArrayList<>(mCustomerIds) : queryMissingCustomerIds();
        getParams().put("ids", ids);
    }

    private static List<Integer> queryMissingCustomerIds() {
        List<Integer> ids = new ArrayList<>();
        // UNION removes ids found in both tables. The id IS NOT NULL filters matter because NOT IN
        // against a set containing NULL matches no row. Example: orders refer to 5 and 7, bookings
        // to 7 and 9, and customers hold 7, so the result is 5 and 9.
        Cursor cursor = ActiveAndroid.rawQuery("SELECT DISTINCT customerId FROM DBOrder WHERE customerId IS NOT NULL "
                + "AND customerId NOT IN (SELECT id FROM DBCustomer WHERE id IS NOT NULL) "
                + "UNION SELECT DISTINCT customerId FROM DBBooking WHERE customerId IS NOT NULL "
                + "AND customerId NOT IN (SELECT id FROM DBCustomer WHERE id IS NOT NULL)", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            cursor.close();
        }
        return ids;
    }
}
