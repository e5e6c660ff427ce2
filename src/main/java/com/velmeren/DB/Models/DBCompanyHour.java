/*
 * Stores a company's opening and closing time for each weekday and answers whether a moment falls
 * inside those hours for the company in the current user session. Each static check loads the
 * session company's non-deleted row, picks that weekday's pair through getWorkingTimeForDate and
 * getOpenCloseDateForDay, then lays the stored time of day onto the date being tested. A missing
 * row or a missing value for the weekday counts as closed. getWorkingTimeForWeek folds all seven
 * days into one span.
 */
package com.velmeren.DB.Models;

import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@Table(name = "DBCompanyHour", id = "_id")
public class DBCompanyHour extends SyncableEntity {
    public static final float DEFAULT_MIN_WORKING_HOUR = 0.0f;
    public static final float DEFAULT_MAX_WORKING_HOUR = 24.0f;

    @Column
    public Integer companyId;

    /**
     * Each weekday has one opening and one closing column. The checks below read a null value as
     * no hours on that day.
     */
    @Column
    public Date sundayOpen;
    @Column
    public Date sundayClose;

    @Column
    public Date mondayOpen;
    @Column
    public Date mondayClose;

    @Column
    public Date tuesdayOpen;
    @Column
    public Date tuesdayClose;

    @Column
    public Date wednesdayOpen;
    @Column
    public Date wednesdayClose;

    @Column
    public Date thursdayOpen;
    @Column
    public Date thursdayClose;

    @Column
    public Date fridayOpen;
    @Column
    public Date fridayClose;

    @Column
    public Date saturdayOpen;
    @Column
    public Date saturdayClose;

    /**
     * Returns null when no non-deleted row matches the session's company id, and a single row if
     * several do.
     */
    public static DBCompanyHour getCurrentCompanyWorkingHours() {
        return new Select()
                .from(DBCompanyHour.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("isDeleted = 0")
                .executeSingle();
    }

    /**
     * Each half runs its own query. With no row, or no hours for the weekday, both halves return
     * true, so the result is false and the moment counts as closed.
     */
    public static boolean isWithinWorkingHours(final java.util.Date date) {
        return !isBeforeOpen(date)
                && !isAfterClose(date);
    }

    public static boolean isBeforeOpen(final java.util.Date date) {
        final DBCompanyHour workingHours = getCurrentCompanyWorkingHours();
        if (workingHours == null) {
            return true;
        }

        final Pair<java.util.Date, java.util.Date> workingTime = workingHours.getWorkingTimeForDate(date);
        // If no opening time is stored for this weekday, the date counts as not yet open.
        if (workingTime.first == null) {
            return true;
        }

        // Only the time of day of the stored opening is kept, laid onto the beginning of the given date's day.
        java.util.Date openingTime = DateUtil.addMillisToDate(DateUtil.beginningOfDay(date),
                DateUtil.millisSinceBeginningOfDay(workingTime.first));
        // The comparison is in whole seconds, and the sign of the difference between the date and
        // that day's opening decides the answer.
        return DateUtil.dateDifference(date, openingTime, TimeUnit.SECONDS) < 0;
    }

    public static boolean isAfterClose(final java.util.Date date) {
        final DBCompanyHour workingHours = getCurrentCompanyWorkingHours();
        if (workingHours == null) {
            return true;
        }

        final Pair<java.util.Date, java.util.Date> workingTime = workingHours.getWorkingTimeForDate(date);
        if (workingTime.second == null) {
            return true;
        }

        java.util.Date closingTime = DateUtil.addMillisToDate(DateUtil.beginningOfDay(date),
                DateUtil.millisSinceBeginningOfDay(workingTime.second));
        // This uses the same seconds comparison as isBeforeOpen, with the sign reversed, so only a
        // moment past closing returns true.
        return DateUtil.dateDifference(date, closingTime, TimeUnit.SECONDS) > 0;
    }

    /**
     * Either element may be null when that weekday has no stored value.
     */
    public Pair<java.util.Date, java.util.Date> getWorkingTimeForDate(final java.util.Date date) {
        int dayOfWeek = DateUtil.dayOfWeek(date);
        java.util.Date openHour = getOpenCloseDateForDay(dayOfWeek, true);
        java.util.Date closeHour = getOpenCloseDateForDay(dayOfWeek, false);
        return new Pair<>(openHour, closeHour);
    }

    /**
     * Returns (null, null) when the date is null, the company has no row, or either hour is
     * missing for that weekday, so callers get both times or neither.
     */
    public static Pair<java.util.Date, java.util.Date> setWorkingTimeToDate(java.util.Date date) {
        if (date == null) {
            return new Pair<>(null, null);
        }

        Pair<java.util.Date, java.util.Date> companyWorkingTime = null;
        DBCompanyHour companyHours = DBCompanyHour.getCurrentCompanyWorkingHours();
        if (companyHours != null) {
            companyWorkingTime = companyHours.getWorkingTimeForDate(date);
        }
        if (companyWorkingTime == null || companyWorkingTime.first == null || companyWorkingTime.second == null) {
            return new Pair<>(null, null);
        }

        // Two calendars are needed because each set call changes its calendar in place.
        Calendar newDatePocket = DateUtil.getCalendar(date);
        Calendar newDateClose = DateUtil.getCalendar(date);

        Calendar calendarOpenTime = DateUtil.getCalendar(companyWorkingTime.first);
        Calendar calendarCloseTime = DateUtil.getCalendar(companyWorkingTime.second);

        // Only the hour and minute are copied, and the given date keeps its own seconds and
        // milliseconds. For a date at 14:25:37 and an opening stored as 09:00, the result is
        // 09:00:37.
        int hour = calendarOpenTime.get(Calendar.HOUR_OF_DAY);
        int min = calendarOpenTime.get(Calendar.MINUTE);
        newDatePocket.set(Calendar.HOUR_OF_DAY, hour);
        newDatePocket.set(Calendar.MINUTE, min);
        java.util.Date newOpenTime = newDatePocket.getTime();

        hour = calendarCloseTime.get(Calendar.HOUR_OF_DAY);
        min = calendarCloseTime.get(Calendar.MINUTE);
        newDateClose.set(Calendar.HOUR_OF_DAY, hour);
        newDateClose.set(Calendar.MINUTE, min);
        java.util.Date newCloseTime = newDateClose.getTime();

        return new Pair<>(newOpenTime, newCloseTime);
    }

    /**
     * Returns null for any number outside Calendar.SUNDAY to Calendar.SATURDAY, which are 1 to 7.
     */
    private java.util.Date getOpenCloseDateForDay(int dayOfWeek, boolean returnOpenHour) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY: return returnOpenHour ? sundayOpen : sundayClose;
            case Calendar.MONDAY: return returnOpenHour ? mondayOpen : mondayClose;
            case Calendar.TUESDAY: return returnOpenHour ? tuesdayOpen : tuesdayClose;
            case Calendar.WEDNESDAY: return returnOpenHour ? wednesdayOpen : wednesdayClose;
            case Calendar.THURSDAY: return returnOpenHour ? thursdayOpen : thursdayClose;
            case Calendar.FRIDAY: return returnOpenHour ? fridayOpen : fridayClose;
            case Calendar.SATURDAY: return returnOpenHour ? saturdayOpen : saturdayClose;
            default: return null;
        }
    }

    public Pair<java.util.Date, java.util.Date> getWorkingTimeForWeek(final java.util.Date date) {
        java.util.Date beginOfWeek = null;
        // A null running value is always replaced, even by another null. A non-null one is
        // replaced only by a non-null day whose minute difference is positive, so days without an
        // opening never displace one that has it.
        for (int i = 1; i <= 7; i++) {
            java.util.Date beginHour = getOpenCloseDateForDay(i, true);
            if (beginOfWeek == null || (beginHour != null && DateUtil.dateDifference(beginOfWeek, beginHour, TimeUnit.MINUTES) > 0)) {
                beginOfWeek = beginHour;
            }
        }

        java.util.Date endOfWeek = null;
        // Closing times use the same selection, except that a day wins when the minute difference
        // is negative.
        for (int i = 1; i <= 7; i++) {
            java.util.Date endHour = getOpenCloseDateForDay(i, false);
            if (endOfWeek == null || (endHour != null && DateUtil.dateDifference(endOfWeek, endHour, TimeUnit.MINUTES) < 0)) {
                endOfWeek = endHour;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The given date is used only here. With no opening on any day, the span starts at the
        // beginning of that date's day; with no closing, it ends at the end of that day.
        if (beginOfWeek == null) {
            beginOfWeek = DateUtil.beginningOfDay(calendar.getTime());
        }
        if (endOfWeek == null) {
            endOfWeek = DateUtil.endOfDay(calendar.getTime());
        }

        return new Pair<>(beginOfWeek, endOfWeek);
    }
}
