/*
 * Synced link row that ties a product, for one order type, to a tax category, so the same product
 * can carry a different category per order type.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductTaxCategoryMap", id = "_id")
public class DBProductTaxCategoryMap extends SyncableEntity {
    @Column
    public Integer productId;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer taxCategoryId;
}
