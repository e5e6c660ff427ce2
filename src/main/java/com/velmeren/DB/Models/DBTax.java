/*
 * Maps tax and fee definitions and answers which of them apply: per category through a static
 * cache, per order type through a lazily parsed JSON list of order type ids, and at order level by
 * collecting fixed-amount taxes from order-level categories. The static cache is only emptied by
 * clearCache, while the per-instance order type set is reset each time the row is remapped from
 * JSON.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;


import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 DBTax Business logic for Taxes Master data
 */
@Table(id = "_id", name = "DBTax")
public class DBTax extends SyncableEntity {
    public static final int DEFAULT_PRECISION = 4;
    public static final int SHORT_PRECISION = 2;

    private static final SparseArray<List<DBTax>> mAvailableTaxesByCategoryIdCache = new SparseArray<>();

    @Column
    public String name;

    @Column
    public double rate;

    @Column
    public boolean availableOnPos = true;

    @Column
    public boolean isTaxPercentage;

    @Column
    public Integer taxType;

    @Column
    public Integer companyId;

    @Column
    public Integer taxCategoryId;

    @Column
    public Integer taxNameChecksum;

    @Column
    public String orderTypes;

    /**
     * Stored in taxType; fromValue maps unknown values, and getType maps null, to Tax.
     */
    public enum Type
    {
        Tax(1),
        Fee(2);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Type fromValue(int value)
        {
            for (Type type : Type.values())
            {
                if (type.getValue() == value)
                    return type;
            }

            return Tax;
        }
    }

    public Type getType() {
        return taxType == null ? Type.Tax : Type.fromValue(taxType);
    }

    /**
     * Always true for a null order type or a restaurant business. Otherwise an empty set means no
     * restriction; e.g. orderTypes "[1,3]" parses to {1,3}, so order type 3 gives true and 2 gives
     * false.
     */
    public boolean isApplicableForOrderType(Integer orderTypeId) {
        if (orderTypeId == null || DBCompany.getCurrentBusinessType().isRestaurant()) {
            return true;
        } else {
            Set<Integer> orderTypeIds = getApplicableOrderTypeIds();
            return orderTypeIds.isEmpty() || orderTypeIds.contains(orderTypeId);
        }
    }

    /**
     * Per-instance cache of the parsed orderTypes; null means not parsed yet.
     */
    private Set<Integer> mCachedOrderTypeIds = null;

    private Set<Integer> getApplicableOrderTypeIds() {
        if (mCachedOrderTypeIds != null)
            return mCachedOrderTypeIds;

        // Set to the empty set before parsing so a blank value or a parse failure is cached too
        // and not retried until the next remap.
        mCachedOrderTypeIds = Collections.emptySet();
        if (TextUtils.isEmpty(orderTypes))
            return mCachedOrderTypeIds;

        try {
            java.lang.reflect.Type setType = new TypeToken<HashSet<Integer>>() {}.getType();
            Set<Integer> result = new Gson().fromJson(orderTypes, setType);
            if (result != null) {
                mCachedOrderTypeIds = result;
            }
        } catch (JsonSyntaxException e) {
            LogManager.logWithPrefix("DBTax", "Failed to parse orderTypes", e);
        }


        return mCachedOrderTypeIds;
    }

    @Override
    public void mapPropertyValuesFromJSON(final JSONObject source) throws ParseException, IllegalAccessException {
        // Cleared before the superclass refills the columns so a changed orderTypes value is
        // parsed again.
        mCachedOrderTypeIds = null;
        super.mapPropertyValuesFromJSON(source);
    }

    public static List<DBTax> getTaxesByCategory(DBTaxCategory taxCategory) {
        if (taxCategory == null) {
            return new ArrayList<>();
        }

        return new Select()
                .from(DBTax.class)
                .where("isDeleted = 0")
                .and("taxCategoryId = ?", taxCategory.id)
                .execute();
    }

    /**
     * Select the applied taxes to the selected category
     * @param categoryId category id
     * @return List of DBTax
     */
    public static List<DBTax> getAvailableTaxesByCategoryId(Integer categoryId) {
        // A null category returns a fresh empty list that is not cached. Otherwise the first
        // result per category, empty if the query returns null, is cached and the same list
        // instance is returned until clearCache.
        if(categoryId == null) return new ArrayList<>();

        List<DBTax> result = mAvailableTaxesByCategoryIdCache.get(categoryId);
        if (result != null) return result;

        result = new Select()
                .from(DBTax.class)
                .where("isDeleted = 0")
                .and("availableOnPos = 1")
                .and("taxCategoryId = ?", categoryId)
                .execute();

        if (result == null) {
            result = new ArrayList<>();
        }

        mAvailableTaxesByCategoryIdCache.put(categoryId, result);
        return result;
    }

    public static void clearCache() {
        mAvailableTaxesByCategoryIdCache.clear();
    }

    public static boolean hasOrderLevelFixedTaxes() {
        return !getOrderLevelFixedTaxes().isEmpty();
    }

    /**
     * Collects non-deleted taxes from every order-level category, then keeps those available on
     * the POS, not percentage-based and with a rate above zero; Stream.toList makes the returned
     * list unmodifiable.
     */
    public static List<DBTax> getOrderLevelFixedTaxes() {
        List<DBTaxCategory> orderLevelTaxCategories = DBTaxCategory.getOrderLevelTaxCategories();
        if (orderLevelTaxCategories == null || orderLevelTaxCategories.isEmpty()) {
            return new ArrayList<>();
        }

        List<DBTax> result = new ArrayList<>();
        for (DBTaxCategory taxCategory : orderLevelTaxCategories) {
            result.addAll(getTaxesByCategory(taxCategory));
        }

        return result.stream()
                .filter(t -> t.availableOnPos && !t.isTaxPercentage && t.rate > 0).toList();
    }

    /**
     * Sums the rates of those fixed taxes, e.g. 1.50 and 0.25 give 1.75; rate is an amount here
     * because percentage taxes were filtered out.
     */
    public static double getFixedTaxTotal() {
        double result = 0;
        for (DBTax tax : getOrderLevelFixedTaxes()) {
            result += tax.rate;
        }

        return result;
    }
}
