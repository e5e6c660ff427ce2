/*
 * A syncable payment method row, holding only its company's id and the method's display name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentMethod", id = "_id")
public class DBPaymentMethod extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;
}
