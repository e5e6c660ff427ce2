/*
 * A company's named modifier option with its options text, stored as a synced row. getAll lists
 * the undeleted options sorted by name, and toString gives the name for display.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBMenuModifierOption", id = "_id")
public class DBMenuModifierOption extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String options;

    public static List<DBMenuModifierOption> getAll() {
        return new Select().from(DBMenuModifierOption.class)
                .where("isDeleted = 0")
                .orderBy("name")
                .execute();
    }

    @Override
    public String toString() {
        // A nameless option gives an empty string, so it displays as blank instead of "null".
        return name == null ? "" : name;
    }
}
