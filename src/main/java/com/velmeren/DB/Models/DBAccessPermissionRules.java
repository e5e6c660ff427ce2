/*
 * An ActiveAndroid synced row holding an access permission rule's name and an access permission
 * id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBAccessPermissionRules", id = "_id")
public class DBAccessPermissionRules extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer accessPermissionId;
}
