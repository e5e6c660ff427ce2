/*
 * ActiveAndroid table linking an employee to a store, with an allowAccess flag. getForEmployee
 * reads the rows of one employee whose isDeleted is 0.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBEmployeeLocationsMap", id = "_id")
public class DBEmployeeLocationsMap extends SyncableEntity {
    @Column
    public Integer employeeId;

    @Column
    public Integer storeId;

    @Column
    public boolean allowAccess;

    /**
     * Returns the employee's rows whatever their allowAccess value, so checking the flag is left
     * to the caller. An employee with no rows gets an empty list.
     */
    public static List<DBEmployeeLocationsMap> getForEmployee(int employeeId) {
        return new Select().from(DBEmployeeLocationsMap.class)
                .where("employeeId = ?", employeeId)
                .and("isDeleted = 0")
                .execute();
    }
}
