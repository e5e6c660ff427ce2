/*
 * ActiveAndroid table of employee schedule entries: start and end, lunch bounds, note, colour,
 * department and type. Both schedulesForDay overloads build one query over the current company's
 * rows whose isDeleted is 0, and the single-argument form passes a null employeeId.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.List;

@Table(name = "DBEmployeeSchedule", id = "_id")
public class DBEmployeeSchedule extends SyncableEntity {
    @Column
    public Integer employeeId;

    @Column
    public Integer companyId;

    @Column
    public Date start;

    @Column
    public Date end;

    @Column
    public Date startLunch;

    @Column
    public Date endLunch;

    @Column
    public Date createdDt;

    @Column
    public String overrideColor;

    @Column
    public String note;

    @Column
    public Integer departmentId;

    @Column
    public Integer scheduleTypeId;

    /**
     * The schedules of the current company that overlap the day of the date, by start.
     */
    public static List<DBEmployeeSchedule> schedulesForDay(java.util.Date date) {
        return schedulesForDay(date, null);
    }

    /**
     * As schedulesForDay(date), of one employee when employeeId is not null.
     */
    public static List<DBEmployeeSchedule> schedulesForDay(java.util.Date date, Integer employeeId) {
        // A schedule overlaps the day when it starts before the end of the day and ends after its
        // beginning, with both bounds compared as getTime() milliseconds. For example, a shift
        // from 22:00 on the previous day to 02:00 matches, because its end is after midnight.
        // Because both comparisons are strict, a shift ending exactly at the beginning of the day
        // does not match.
        From query = new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("start < ?", DateUtil.endOfDay(date).getTime())
                .and("end > ?", DateUtil.beginningOfDay(date).getTime());
        // From.and adds the condition to the same builder, so its return value can be ignored. A
        // null employeeId leaves every employee of the company in the result.
        if (employeeId != null) {
            query.and("employeeId = ?", employeeId);
        }
        // Sorted by start, so overnight shifts carried over from the previous day come first.
        return query.orderBy("start ASC").execute();
    }
}
