/*
 * Links a message to a store by their ids, so a message can be tied to several stores through
 * several rows.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMessageStoreMap", id = "_id")
public class DBMessageStoreMap extends SyncableEntity {
    @Column
    public Integer messageId;

    @Column
    public Integer storeId;
}
