/*
 * Pairs two products of a company with a price and a display position, stored as a synced row that
 * holds only columns.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuRelatedProduct", id = "_id")
public class DBMenuRelatedProduct extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer productId1;

    @Column
    public Integer productId2;

    @Column
    public Double price;

    @Column
    public Integer displayOrder;
}
