/*
 * Maps related-product rows and serves lookups by primary product id through a static in-memory
 * cache that is filled lazily per product and dropped wholesale by clearCache.
 */
package com.velmeren.DB.Models;

import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

@Table(id = "_id", name = "DBRelatedProduct")
public class DBRelatedProduct extends SyncableEntity {
    private static SparseArray<List<DBRelatedProduct>> sProductsCache = new SparseArray<>();

    @Column
    public Integer productId1;

    @Column
    public Integer productId2;

    @Column
    public boolean showOnline;

    @Column
    public boolean showOnPOS;

    @Column
    public Double price;

    @Column
    public Integer displayOrder;

    @Column
    public String imageUrl;

    /**
     * The first call for a product id queries non-deleted rows whose productId1 equals it and
     * caches the list, or an empty list when nothing comes back, so later calls skip the database
     * and get the same list instance.
     */
    public static List<DBRelatedProduct> findByIdFromCache(int productId) {
        List<DBRelatedProduct> result = sProductsCache.get(productId);
        if (result == null) {
            result = new Select()
                    .from(DBRelatedProduct.class)
                    .where("isDeleted = 0")
                    .and("productId1 = ?", productId)
                    .execute();
            if (result == null) result = new ArrayList<>();
            sProductsCache.put(productId, result);
        }
        return result;
    }

    public static void clearCache() {
        sProductsCache = new SparseArray<>();
    }
}
