/*
 * Links a customer, by server or mobile id, to a tag named by its iconCode; DBCustomIcon reads and
 * writes these rows.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCustomerCustomIcon", id = "_id")
public class DBCustomerCustomIcon extends SyncableEntity {
    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public String iconCode;
}
