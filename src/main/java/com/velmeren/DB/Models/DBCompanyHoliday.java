package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.List;

@Table(name = "DBCompanyHoliday", id = "_id")
public class DBCompanyHoliday extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String description;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    /**
     * The holidays of the current company that include the day of the date.
     */
    public static List<DBCompanyHoliday> getOfRange(java.util.Date date) {
        return new Select().from(DBCompanyHoliday.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("startDate <= ?", DateUtil.endOfDay(date).getTime())
                .and("IFNULL(endDate, startDate) >= ?", DateUtil.beginningOfDay(date).getTime())
                .orderBy("startDate")
                .execute();
    }

    /**
     * For each of the days from the date's day on, whether a holiday of the current company falls
     * on it.
     */
    public static boolean[] getHolidayFlagsForRange(java.util.Date start, int days) {
        boolean[] flags = new boolean[Math.max(days, 0)];
        java.util.Date day = DateUtil.beginningOfDay(start);
        for (int i = 0; i < flags.length; i++) {
            flags[i] = !getOfRange(day).isEmpty();
            day = DateUtil.addDaysToDate(day, 1);
        }
        return flags;
    }

    /**
     * The holidays' names (or descriptions when unnamed), comma-separated; empty for none.
     */
    public static String getHolidayDescription(List<DBCompanyHoliday> holidays) {
        StringBuilder builder = new StringBuilder();
        if (holidays == null) {
            return "";
        }
        for (DBCompanyHoliday holiday : holidays) {
            String text = TextUtils.isEmpty(holiday.name) ? holiday.description : holiday.name;
            if (TextUtils.isEmpty(text)) continue;
            if (builder.length() > 0) builder.append(", ");
            builder.append(text);
        }
        return builder.toString();
    }
}
