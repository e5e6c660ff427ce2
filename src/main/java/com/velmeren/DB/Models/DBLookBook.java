/*
 * A syncable look book row for a company, holding its name and the URL of its image.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBLookBook", id = "_id")
public class DBLookBook extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String imageUrl;
}
