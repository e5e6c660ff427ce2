/*
 * Fills the ids param in prepareEntities, either from the given product ids or from a query over
 * order items whose product row is absent. An enabler lets the POST go out only when that stored
 * list has entries.
 */
package com.velmeren.Syncronization.Specific;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBProductService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads products that order items refer to but the database lacks (POST v1/catalog/products
 * {"ids":[...]}), or the given products. With none to fetch it does nothing.
 */
public class MissingProductsTask extends SpecialGetTask {

    /**
     * Null means query the database. An empty list means send nothing, because the query is then
     * skipped and the enabler sees an empty list.
     */
    private final List<Integer> mProductIds;

    public MissingProductsTask(List<Integer> productIds) {
        super(Method.POST, "v1/catalog/products", new HashMap<String, Object>(), DBProductService.class);
        mProductIds = productIds;
        addEnabler(() -> {
            Object ids = getParams().get("ids");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }

    @Override
    protected void prepareEntities() {
        List<Integer> ids = mProductIds != null ? new ArrayList<>(mProductIds) : new ArrayList<>();
        if (mProductIds == null) {
            // The id IS NOT NULL filter keeps NOT IN from matching nothing when a product row has
            // a null id. DISTINCT sends each missing product once, however many order items use
            // it.
            Cursor cursor = ActiveAndroid.rawQuery("SELECT DISTINCT productId FROM DBOrderItem WHERE productId IS NOT NULL "
                    + "AND productId NOT IN (SELECT id FROM DBProductService WHERE id IS NOT NULL)", null);
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Stored even when empty, so the enabler can read it and turn the request off.
        getParams().put("ids", ids);
    }
}
