/*
 * Links a product to another product offered as its add-on, and returns a product's add-on rows in
 * display order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBProductAddon", id = "_id")
public class DBProductAddon extends SyncableEntity {
    @Column
    public Integer productId;

    @Column
    public Integer productId2;

    @Column
    public Integer displayOrder;

    /**
     * The add-ons (productId2) offered with the product, in display order.
     */
    public static List<DBProductAddon> getForProduct(Integer productId) {
        // A null product id returns an empty list instead of running a query.
        if (productId == null) {
            return new ArrayList<>();
        }
        // Deleted rows are left out; rows with equal displayOrder come back in no fixed order.
        return new Select().from(DBProductAddon.class)
                .where("isDeleted = 0")
                .and("productId = ?", productId)
                .orderBy("displayOrder")
                .execute();
    }
}
