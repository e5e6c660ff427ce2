/*
 * A synced, company-defined reason for a return. Its flags say which extra details, health risk,
 * best-by date or lot code, go with the return.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBReturnReason", id = "_id")
public class DBReturnReason extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    /**
     * Like bestByDate and lotCode below, this flags a detail the reason calls for, matching the
     * same-named fields of a refund's details.
     */
    @Column
    public boolean healthRisk;

    @Column
    public boolean bestByDate;

    @Column
    public boolean lotCode;

    @Column
    public Integer displayOrder;

    /**
     * Undeleted reasons sorted by displayOrder, then name.
     */
    public static List<DBReturnReason> getReasons() {
        return new Select().from(DBReturnReason.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, name")
                .execute();
    }

    @Override
    public String toString() {
        // Returns an empty string for a null name so display lists never show "null".
        return name == null ? "" : name;
    }
}
