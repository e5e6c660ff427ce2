package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTimeClockSettings", id = "_id")
public class DBTimeClockSettings extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public boolean enableAutomaticSignOutUponClockOut;

    @Column
    public boolean enableClockInOutNotes;

    @Column
    public boolean requireClockInForSale;

    @Column
    public Boolean enableShiftCheckOnClockIn;

    @Column
    public Integer allowedMinutesClockInBeforeShiftStarts;

    @Column
    public boolean enforceBreakDuration;

    @Column
    public Integer enforceBreakDurationRoles;

    /**
     * The time clock settings of the current company (employee/timeclockSettings), or null.
     */
    public static DBTimeClockSettings currentTimeClockSettings() {
        return new Select().from(DBTimeClockSettings.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }

    /**
     * True when breaks may not end before their duration, for this employee: for every employee
     * when no roles are named, else for employees holding one of the roles.
     */
    public boolean shouldEnforceBreakDuration(DBEmployee employee) {
        if (!enforceBreakDuration) {
            return false;
        }
        return enforceBreakDurationRoles == null || enforceBreakDurationRoles == 0
                || (employee != null && employee.hasRole(enforceBreakDurationRoles));
    }
}
