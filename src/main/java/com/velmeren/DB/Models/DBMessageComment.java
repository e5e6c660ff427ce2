/*
 * A syncable comment on a message, linked to it by messageId, holding the comment text and its
 * creation date.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBMessageComment", id = "_id")
public class DBMessageComment extends SyncableEntity {
    @Column
    public Integer messageId;

    @Column
    public String comment;

    @Column
    public Date createdDate;
}
