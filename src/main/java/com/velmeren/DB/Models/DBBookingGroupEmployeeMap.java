/*
 * Maps employees to booking groups. isEmployeeInGroup checks whether a non-deleted link exists
 * between the two server ids.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBBookingGroupEmployeeMap", id = "_id")
public class DBBookingGroupEmployeeMap extends SyncableEntity {
    @Column
    public Integer bookingGroupId;

    @Column
    public Integer employeeId;

    public static boolean isEmployeeInGroup(DBBookingGroups group, DBEmployee employee) {
        // A group or an employee without a server id can't appear in this table, so it counts as
        // not in the group.
        if (group.id == null || employee.id == null) {
            return false;
        }
        return new Select().from(DBBookingGroupEmployeeMap.class)
                .where("bookingGroupId = ?", group.id)
                .and("employeeId = ?", employee.id)
                .and("isDeleted = 0")
                .exists();
    }
}
