/*
 * Records an employee's time clock entries. Each entry is open from creation, with timeIn set to
 * construction time, until clockOut sets timeOut. clockIn fills the employee, department type and
 * clock-in device. clockOut stamps the end time, device and notes and marks the row updated. Cash
 * tips declared against an entry are found by its mobileId, and onPermanentIdAssigned writes both
 * ids onto each tip. Helpers look up the department, the employee and the newest entry from the
 * last seven days.
 */
package com.velmeren.DB.Models;

import android.content.Intent;
import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;

@Table(name = "DBTimeClock", id = BaseColumns._ID)
public class DBTimeClock extends VersionedSyncableEntity {
    /**
     * Defaults to the session's current company when the object is constructed.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    @Column
    public Integer timeClockTypeId;

    @Column
    public Integer employeeId;

    /**
     * Clock-in time is the construction time; clockIn does not change it.
     */
    @Column
    public Date timeIn = DateUtil.sqlNow();

    @Column
    public Date timeOut;

    @Column
    public Date modifiedDate = DateUtil.sqlNow();

    @Column
    public String clockInDeviceId;

    @Column
    public String clockOutDeviceId;

    @Column
    public String clockInRegisterName;

    @Column
    public String clockOutRegisterName;

    @Column
    public String notesIn;

    @Column
    public String notesOut;

    @Column
    public Integer employeeMId;

    @Column
    public String remarks;

    public boolean isOpened() {
        return (timeOut == null);
    }

    public boolean isBreak() {
        DBTimeClockDepartment department = getDepartment();
        // A break is an entry whose department has type 2; a missing department or null type gives
        // false.
        return (department != null) && (department.type != null) && (department.type == 2);
    }

    /**
     * Checks whether the department's duration in minutes has passed since timeIn. Example: timeIn
     * 12:00 with duration 30 gives true from 12:30 on; with no department or duration it is true
     * as soon as timeIn is reached.
     */
    public boolean isEndedNow() {
        int breakDuration = 0;
        DBTimeClockDepartment breakDepartment = getDepartment();
        if (breakDepartment != null && breakDepartment.duration != null) {
            breakDuration = breakDepartment.duration;
        }

        Calendar breakEndCalendar = Calendar.getInstance();
        breakEndCalendar.setTime(timeIn);
        breakEndCalendar.add(Calendar.MINUTE, breakDuration);

        return System.currentTimeMillis() >= breakEndCalendar.getTimeInMillis();
    }

    public void clockIn(Integer employeeId, Integer typeId, String notes) {
        this.employeeId = employeeId;
        this.timeClockTypeId = typeId;
        this.clockInDeviceId = ICDevice.getDeviceId();
        this.clockInRegisterName = ICDevice.getUserDefinedName();
        this.notesIn = notes;

        LogManager.log("Clock in: %s", this);
    }

    public void clockOut(String notes) {
        // Logged before the fields change, so the log shows the entry while still open.
        LogManager.log("Clock out: %s", this);

        // timeOut and modifiedDate get the same timestamp.
        modifiedDate = timeOut = DateUtil.sqlNow();
        clockOutDeviceId = ICDevice.getDeviceId();
        clockOutRegisterName = ICDevice.getUserDefinedName();

        notesOut = notes;
        markAsUpdated();
    }

    public DBTimeClockDepartment getDepartment() {
        return (timeClockTypeId == null) ? null : findById(DBTimeClockDepartment.class, timeClockTypeId);
    }

    public void signOutIfNeeded() {
        DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        if ((timeClockSettings != null) && timeClockSettings.enableAutomaticSignOutUponClockOut) {
            BroadcastManager.sendBroadcast(new Intent("SIGN_OUT_REQUEST"));
        }
    }

    /**
     * Returns the newest non-deleted entry whose timeIn lies between seven days ago and now, or
     * null for a null or zero employee id. The bounds are passed as epoch milliseconds, so older
     * entries are not found even when still open.
     */
    public static DBTimeClock getLatestTimeInForEmployee(Integer employeeId) {
        if ((employeeId == null) || (employeeId == 0)) {
            return null;
        }

        java.util.Date now = DateUtil.now();
        java.util.Date oldestTimeClockLimit = DateUtil.addDaysToDate(now, -7);

        return new Select()
                .from(DBTimeClock.class)
                .where("isDeleted == 0")
                .and("employeeId == ?", employeeId)
                .and("timeIn >= ?", oldestTimeClockLimit.getTime())
                .and("timeIn <= ?", now.getTime())
                .orderBy("timeIn DESC")
                .executeSingle();
    }

    public DBEmployee getEmployee() {
        return new Select().from(DBEmployee.class).where("id == ?", employeeId).executeSingle();
    }

    /**
     * Matches tips by this entry's mobileId, and also by server id once id is set, so tips linked
     * either way are found.
     */
    private List<DBTip> getDeclaredCashTips() {
        From select = new Select().from(DBTip.class).where("timeClockMobileId == ?", mobileId);
        if (id != null) {
            select = select.or("timeClockId == ?", id);
        }
        return select.execute();
    }

    @Override
    protected void onPermanentIdAssigned(Integer id) {
        // super runs first; each matching tip then gets the passed permanent id plus this mobileId
        // and is saved without relations.
        super.onPermanentIdAssigned(id);

        List<DBTip> cashTips = getDeclaredCashTips();
        for (DBTip cashTip : cashTips) {
            cashTip.timeClockId = id;
            cashTip.timeClockMobileId = mobileId;
            cashTip.saveWithoutRelations();
        }
    }

    @Override
    public String toString() {
        // Prints employee name, in and out times with the send date formatter, and department id;
        // missing values print as null.
        DBEmployee employee = getEmployee();
        return String.format("%s:%s:in:%s:out:%s:type:%s",
                super.toString(),
                (employee != null) ? getEmployee().fullName : null,
                (timeIn != null) ? getSendDateFormatter().format(timeIn) : null,
                (timeOut != null) ? getSendDateFormatter().format(timeOut) : null,
                timeClockTypeId);
    }
}
