/*
 * Booking groups of a company. getGroups lists the rows that are not deleted, ordered by
 * displayOrder and then by name for ties.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBBookingGroups", id = "_id")
public class DBBookingGroups extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer companyId;

    @Column
    public Integer displayOrder;

    public static List<DBBookingGroups> getGroups() {
        return new Select().from(DBBookingGroups.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, name")
                .execute();
    }

    @Override
    public String toString() {
        // A null name shows as an empty string, never as the text "null".
        return name == null ? "" : name;
    }
}
