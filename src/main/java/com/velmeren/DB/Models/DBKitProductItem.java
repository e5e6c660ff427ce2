/*
 * Holds one component product of a kit with its quantity and kit prices. It also carries a group
 * number that is never stored, which in-memory order code can set and read.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitProductItem", id = "_id")
public class DBKitProductItem extends SyncableEntity {
    @Column
    public Integer kitProductId;

    @Column
    public Integer productId;

    @Column
    public int quantity;

    @Column
    public Double priceAsKit;

    @Column
    public Double memberPriceAsKit;

    @Column
    public boolean isFixedPrice;

    /** Ties the components of one kit put on an order; kept in memory only. */
    private int mKitGroupId;

    /**
     * Zero until setKitGroupId is called, because the field is a plain int.
     */
    public int getKitGroupId() {
        return mKitGroupId;
    }

    public void setKitGroupId(int kitGroupId) {
        mKitGroupId = kitGroupId;
    }
}
