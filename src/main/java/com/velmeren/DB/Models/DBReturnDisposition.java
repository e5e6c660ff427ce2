/*
 * A synced, company-defined choice of what happens to a returned item, such as whether it goes
 * back into stock. It is listed for pickers by display order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBReturnDisposition", id = "_id")
public class DBReturnDisposition extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public boolean returnItemToStock;

    @Column
    public Integer displayOrder;

    /**
     * Ties in displayOrder are broken by name; deleted rows are left out.
     */
    public static List<DBReturnDisposition> getDispositions() {
        return new Select().from(DBReturnDisposition.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, name")
                .execute();
    }

    @Override
    public String toString() {
        // A null name shows as blank rather than "null" in lists that print this.
        return name == null ? "" : name;
    }
}
