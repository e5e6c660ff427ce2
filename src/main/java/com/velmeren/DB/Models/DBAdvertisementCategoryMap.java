/*
 * An ActiveAndroid synced row linking an advertisement id to a category code.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBAdvertisementCategoryMap", id = "_id")
public class DBAdvertisementCategoryMap extends SyncableEntity {
    @Column
    public Integer advertisementId;

    @Column
    public String categoryCode;
}
