/*
 * ActiveAndroid table of a company's GL codes, each with a code string and a name, synced through
 * SyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBGLCode", id = "_id")
public class DBGLCode extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String code;

    @Column
    public String name;
}
