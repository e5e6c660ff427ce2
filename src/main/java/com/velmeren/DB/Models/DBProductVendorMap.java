/*
 * Synced link row pairing a product id with a vendor id; a product sold by several vendors takes
 * one row per vendor.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductVendorMap", id = "_id")
public class DBProductVendorMap extends SyncableEntity {
    @Column
    public Integer productId;

    @Column
    public Integer vendorId;
}
