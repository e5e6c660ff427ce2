/*
 * Holds one denomination of a currency, tied to it by currencyId, with a name, a face value and a
 * display position.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCurrencyDenomination", id = "_id")
public class DBCurrencyDenomination extends SyncableEntity {
    @Column
    public Integer currencyId;

    @Column
    public String name;

    @Column
    public Double value;

    @Column
    public Integer displayOrder;
}
