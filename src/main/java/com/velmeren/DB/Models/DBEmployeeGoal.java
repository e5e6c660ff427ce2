/*
 * ActiveAndroid table holding an employee's productAmount and serviceAmount for a company on a
 * given date, synced through SyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBEmployeeGoal", id = "_id")
public class DBEmployeeGoal extends SyncableEntity {
    @Column
    public Integer employeeId;

    @Column
    public Integer companyId;

    @Column
    public Date date;

    /**
     * Primitive doubles, so these can never be null, unlike the Integer ids.
     */
    @Column
    public double productAmount;

    @Column
    public double serviceAmount;
}
