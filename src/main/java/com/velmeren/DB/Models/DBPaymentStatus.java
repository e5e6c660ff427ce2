/*
 * A syncable payment status row that holds only the status name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentStatus", id = "_id")
public class DBPaymentStatus extends SyncableEntity {
    @Column
    public String name;
}
