/*
 * ActiveAndroid table linking a GL code to a product through their ids, glCodeId and productId,
 * synced through SyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBGLCodeProductMap", id = "_id")
public class DBGLCodeProductMap extends SyncableEntity {
    @Column
    public Integer glCodeId;

    @Column
    public Integer productId;
}
