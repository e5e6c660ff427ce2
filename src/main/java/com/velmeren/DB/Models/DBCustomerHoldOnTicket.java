/*
 * Ties a customer, by server or mobile id, to an order known only by its mobile id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCustomerHoldOnTicket", id = "_id")
public class DBCustomerHoldOnTicket extends SyncableEntity {
    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public Long orderMobileId;
}
