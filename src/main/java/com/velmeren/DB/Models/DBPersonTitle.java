/*
 * A syncable person title row that holds only the title's name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPersonTitle", id = "_id")
public class DBPersonTitle extends SyncableEntity {
    @Column
    public String name;
}
