package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A reason the company offers for voiding an order or an item.
 */
@Table(name = "DBVoidReason", id = "_id")
public class DBVoidReason extends SyncableEntity {
    @Column
    public String name;
}
