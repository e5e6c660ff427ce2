/*
 * An ActiveAndroid synced row pairing a cash register id with an employee id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCashRegisterShare", id = "_id")
public class DBCashRegisterShare extends SyncableEntity {
    @Column
    public Integer cashRegisterId;

    @Column
    public Integer employeeId;
}
