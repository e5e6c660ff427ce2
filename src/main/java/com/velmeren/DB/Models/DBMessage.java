/*
 * A syncable company message with a subject, a body and its creation date, stored in the DBMessage
 * table.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBMessage", id = "_id")
public class DBMessage extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String subject;

    @Column
    public String message;

    @Column
    public Date createdDate;
}
