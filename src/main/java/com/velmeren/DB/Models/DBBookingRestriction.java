/*
 * Holds booking limits for one employee or for everyone, each with an optional date range, and
 * sums the limits in force for an employee on a day. getTotalLimitPerPeriodFor caches each sum in
 * a static map keyed by employee and start of day. Until clearEmployeeLimitsCache runs, a cached
 * total is returned even after the rows change.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBBookingRestriction", id = "_id")
public class DBBookingRestriction extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    @Column
    public Integer limitPerPeriod;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    private static final Map<String, Integer> sEmployeeLimitsCache = new HashMap<>();

    public static void clearEmployeeLimitsCache() {
        synchronized (sEmployeeLimitsCache) {
            sEmployeeLimitsCache.clear();
        }
    }

    /**
     * The sum of the daily booking limits in force on the date for the employee (rows without
     * an employee apply to all); null when none is set. Cached by employee and day.
     */
    public static Integer getTotalLimitPerPeriodFor(Integer employeeId, java.util.Date date) {
        long dayStart = DateUtil.beginningOfDay(date).getTime();
        // For example, employee 12 on a day starting at D gives the key "12_D". A null employee
        // gives "null_D", so the total for rows without an employee gets its own key.
        String key = employeeId + "_" + dayStart;
        synchronized (sEmployeeLimitsCache) {
            // The lookup uses containsKey rather than a null check, so a cached null, meaning no
            // limits, is also returned without a query.
            if (sEmployeeLimitsCache.containsKey(key)) {
                return sEmployeeLimitsCache.get(key);
            }
        }
        List<DBBookingRestriction> restrictions = new Select().from(DBBookingRestriction.class)
                .where("isDeleted = 0")
                .and("limitPerPeriod IS NOT NULL")
                .and(employeeId == null ? "employeeId IS NULL" : "(employeeId IS NULL OR employeeId = " + employeeId + ")")
                .and("(startDate IS NULL OR startDate <= ?)", DateUtil.endOfDay(date).getTime())
                .and("(endDate IS NULL OR endDate >= ?)", dayStart)
                .execute();
        Integer total = null;
        for (DBBookingRestriction restriction : restrictions) {
            // For example, a limit of 5 with no employee plus the employee's own limit of 3 gives
            // 8. With no rows, total stays null.
            total = (total == null ? 0 : total) + restriction.limitPerPeriod;
        }
        synchronized (sEmployeeLimitsCache) {
            sEmployeeLimitsCache.put(key, total);
        }
        return total;
    }
}
