/*
 * The terms text of a waiver, linked by waiverId, with the date it takes effect, kept as a synced
 * ActiveAndroid row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBWaiverTerms", id = "_id")
public class DBWaiverTerms extends SyncableEntity {
    @Column
    public Integer waiverId;

    @Column
    public String terms;

    @Column
    public Date effectiveDate;
}
