/*
 * Static date and time helpers: day, week and month boundaries, calendar-field shifts, same-day
 * and range checks, age wording, and conversions to SQL dates, XML calendars and strings. The
 * boundary and shift methods clone the shared sCalendar template, so they follow its time zone,
 * which updateTimeZone can change, and its first day of week. The same-day checks, the of(...)
 * builders, setSameTime, setSameDate and the age methods use Calendar.getInstance in the default
 * zone instead, so after updateTimeZone the two groups can see different local days.
 * getElapsedPeriod fills the nested DatePeriod that getFormattedAge turns into text, and DayType
 * maps between its own 0-based ids and Calendar weekday constants.
 */
package com.velmeren.isskit.Helpers;

import android.text.format.DateUtils;

import com.velmeren.isskit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

@SuppressWarnings("unused")
public class DateUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Day-only pattern read in UTC, set in the static block, so a parsed string becomes midnight
     * UTC rather than local midnight; convertToDates parses with it.
     */
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    /**
     * Template that every boundary and shift method clones, so its zone, first day of week and
     * leniency carry into their results; it is public and mutable, and updateTimeZone changes it
     * for all later calls.
     */
    public static Calendar sCalendar;

    public static final int MINUTES_PER_HOUR = 60;
    public static final int SECONDS_PER_DAY = 60 * 60 * 24;
    public static final int MILLISECONDS_PER_MINUTE = 60 * 1000;
    public static final int DAYS_IN_LEAP_YEAR = 366;
    /**
     * Equals 86,400,000, which fits in int before widening to long; getFullDays divides by it.
     */
    public static final long MILLISECONDS_IN_DAY = 24 * 3600 * 1000;

    static {
        // The UTC zone here affects only sDateFormat; sCalendar starts in the device default zone
        // and locale.
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        sCalendar = new GregorianCalendar();
    }

    /**
     * Returns a fresh copy of the template rather than sCalendar itself, so callers may set fields
     * on it without changing shared state.
     */
    public static Calendar getCalendar(Date date) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(date);
        return calendar;
    }

    public static Calendar getCalendar(long millis) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Affects only copies made afterwards; calendars already returned keep their old zone, and
     * methods built on Calendar.getInstance keep the default zone.
     */
    public static void updateTimeZone(TimeZone timeZone) {
        sCalendar.setTimeZone(timeZone);
    }

    public static int dayOfWeek() {
        return dayOfWeek(now());
    }

    /**
     * Returns a Calendar constant from SUNDAY (1) to SATURDAY (7), read in the template's zone;
     * DayType.getByField maps it back.
     */
    public static int dayOfWeek(Date date) {
        return getCalendar(date).get(Calendar.DAY_OF_WEEK);
    }

    public static int dayOfWeek(long millis) {
        return getCalendar(millis).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Keeps year, month and day in the template's zone and zeroes the clock, so 15:42:07.311
     * becomes 00:00:00.000 of the same local day.
     */
    public static Date beginningOfDay(Date date) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date beginningOfDay() {
        return beginningOfDay(now());
    }

    /**
     * Last millisecond of the local day, so isInRange with beginningOfDay and endOfDay covers the
     * whole day inclusively.
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date endOfDay() {
        return endOfDay(now());
    }

    /**
     * Setting DAY_OF_WEEK moves within the week that the template's first day defines, so with
     * Monday first a Thursday maps back to that week's Monday at midnight.
     */
    public static Date beginningOfWeek(Date date) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(beginningOfDay(date));
        calendar.set(Calendar.DAY_OF_WEEK, sCalendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    public static Date beginningOfWeek() {
        return beginningOfWeek(now());
    }

    /**
     * The calendar's own first day of week stays the template's, so the requested weekday is
     * chosen inside that week and need not fall on or before the date: with Sunday first, a
     * Wednesday with Saturday requested gives the Saturday three days later.
     */
    public static Date beginningOfWeek(Date date, int calendarFirstDayOfWeek) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(beginningOfDay(date));
        calendar.set(Calendar.DAY_OF_WEEK, calendarFirstDayOfWeek);
        return calendar.getTime();
    }


    /**
     * Takes the end of the week's first day and adds six days, so a week starting Monday ends
     * Sunday at 23:59:59.999; DAY_OF_YEAR addition carries across month and year ends.
     */
    public static Date endOfWeek(Date date) {
        Date startOfWeek = beginningOfWeek(date);
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(endOfDay(startOfWeek));
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        return calendar.getTime();
    }

    public static Date endOfWeek() {
        return endOfWeek(now());
    }

    /**
     * Ends six days after whatever day the two-argument beginningOfWeek returns, at 23:59:59.999.
     */
    public static Date endOfWeek(Date date, int calendarFirstDayOfWeek) {
        Date startOfWeek = beginningOfWeek(date, calendarFirstDayOfWeek);
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(endOfDay(startOfWeek));
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        return calendar.getTime();
    }


    public static Date beginningOfMonth(Date date) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(beginningOfDay(date));
        calendar.set(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static Date beginningOfMonth() {
        return beginningOfMonth(now());
    }

    /**
     * Moves from 23:59:59.999 on the 1st forward one month and back one day, so the result lands
     * on the last day whatever the month's length: in a leap February, 1 February becomes 1 March
     * and then 29 February.
     */
    public static Date endOfMonth(Date date) {
        Date startOfMonth = beginningOfMonth(date);
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(endOfDay(startOfMonth));
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTime();
    }

    public static Date endOfMonth() {
        return endOfMonth(now());
    }

    /**
     * Plain instant arithmetic, unaffected by zone or daylight saving, unlike the calendar-field
     * shifts below.
     */
    public static Date addMillisToDate(Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    public static Date addSecondsToDate(Date date, int seconds) {
        return shiftDate(date, Calendar.SECOND, seconds);
    }

    public static Date addMinutesToDate(Date date, int minutes) {
        return shiftDate(date, Calendar.MINUTE, minutes);
    }

    public static Date addHoursToDate(Date date, int hours) {
        return shiftDate(date, Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * Adds calendar days, so across a daylight-saving change the clock time stays the same while
     * the elapsed time is 23 or 25 hours.
     */
    public static Date addDaysToDate(Date date, int days) {
        return shiftDate(date, Calendar.DAY_OF_YEAR, days);
    }

    public static Date addYearsToDate(Date date, int years) {
        return shiftDate(date, Calendar.YEAR, years);
    }

    public static Date addWeeksToDate(Date date, int weeks) {
        return shiftDate(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    /**
     * Calendar.add keeps the day within the target month, so 31 January plus one month gives the
     * last day of February.
     */
    public static Date addMonthsToDate(Date date, int months) {
        return shiftDate(date, Calendar.MONTH, months);
    }

    /**
     * Midnight of the following local day, whatever the input's time.
     */
    public static Date getNextDay(Date date) {
        return addDaysToDate(beginningOfDay(date), 1);
    }

    /**
     * Both ends are inclusive and any null argument yields false; a begin later than end leaves
     * every date outside.
     */
    public static boolean isInRange(Date targetDate, Date dateRangeBegin, Date dateRangeEnd) {
        if (targetDate == null || dateRangeBegin == null || dateRangeEnd == null) {
            return false;
        }
        long begin = dateRangeBegin.getTime();
        long end = dateRangeEnd.getTime();
        long date = targetDate.getTime();
        return (begin <= date && end >= date);
    }

    /**
     * Compares only DAY_OF_YEAR in the default zone, so the same day number in different years
     * matches, for example 10 January of any two years; isSameDate also checks the year.
     */
    public static boolean isOnTheSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Year plus day of year in the default zone identify a local date; null on either side gives
     * false.
     */
    public static boolean isSameDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar2.setTime(date2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Sets time part of a date to the same time of source.
     */
    public static Date setSameTime(Date target, Date source) {
        // A null target stands for now and a null source returns the target unchanged; the clock
        // fields are read from source in the default zone and written onto a template copy of
        // target, so if updateTimeZone set another zone the hour is read in one zone and written
        // in the other.
        if (target == null) {
            target = DateUtil.now();
        }
        if (source == null) {
            return target;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source);
        return of(DateUtil.getCalendar(target),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Sets date part of a date to the same day of source.
     */
    public static Date setSameDate(Date target, Date source) {
        // Nulls are handled as in setSameTime. set() defers recomputation until getTime, so
        // copying the month before the day does not roll a target on the 31st into the next month
        // when the source month is shorter.
        if (target == null) {
            target = DateUtil.now();
        }
        if (source == null) {
            return target;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source);
        Calendar targetCalendar = DateUtil.getCalendar(target);
        targetCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        targetCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        targetCalendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
        return targetCalendar.getTime();
    }

    /**
     * Accepts from midnight exactly 100 years before today up to, but not including, today's
     * midnight, so any time today is rejected while any moment yesterday passes; null gives false.
     */
    public static boolean isValidDoB(Date date) {
        Date today = DateUtil.beginningOfDay();
        Date dateHundredBack = addYearsToDate(today, -100);
        return date != null && date.compareTo(dateHundredBack) >= 0 && date.compareTo(today) < 0;
    }

    /**
     * Shared by the add*ToDate helpers; Calendar.add normalises overflow, so 50 minutes after
     * 23:30 becomes 00:20 the next day.
     */
    private static Date shiftDate(Date date, int calendarField, int amount) {
        Calendar calendar = (Calendar) sCalendar.clone();
        calendar.clear();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    public static long timeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since local midnight in the template's zone; 01:30 gives 5,400,000.
     */
    public static long millisSinceBeginningOfDay() {
        return timeInMillis() - beginningOfDay().getTime();
    }

    public static long millisSinceBeginningOfDay(Date date) {
        return date.getTime() - beginningOfDay(date).getTime();
    }

    public static java.sql.Date sqlNow() {
        return new java.sql.Date(timeInMillis());
    }

    public static java.sql.Date toSqlDate(Date date) {
        return new java.sql.Date(date.getTime());
    }

    public static Date fromSqlDate(java.sql.Date sqlDate) {
        return new Date(sqlDate.getTime());
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Today's date in the default zone at the given hour and minute, with zero seconds and
     * milliseconds.
     */
    public static java.sql.Date ofSql(int hours, int minutes) {
        return toSqlDate(of(Calendar.getInstance(), hours, minutes, 0, 0));
    }

    public static Date of(int hours, int minutes) {
        return of(Calendar.getInstance(), hours, minutes, 0, 0);
    }

    public static Date of(Date date, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return of(calendar, hours, minutes, 0, 0);
    }

    /**
     * Overwrites the clock fields of the calendar passed in, so the caller's Calendar changes too;
     * out-of-range values roll over through leniency, so hour 25 moves into the next day.
     */
    public static Date of(Calendar calendar, int hours, int minutes, int seconds, int milliSeconds) {
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, milliSeconds);

        return calendar.getTime();
    }

    /**
     * Month is 1-based here and shifted to Calendar's 0-based field, giving midnight in the
     * default zone; a null argument fails on unboxing and is logged with null returned, while
     * out-of-range numbers roll over, so month 13 gives January of the next year.
     */
    public static Date of(Integer year, Integer month, Integer day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day);
            return calendar.getTime();
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /**
     * Android words the span relative to now; the longer word is replaced first so "5 minutes ago"
     * becomes "5 min ago" rather than "5 mins ago". Only the English unit words are shortened.
     */
    public static String getRelativeTimeSpanDescription(Date date) {
        String relativeTimeSpanString = (String) DateUtils.getRelativeTimeSpanString(date.getTime());
        return relativeTimeSpanString.replace("minutes", "min")
                .replace("minute", "min")
                .replace("hours", "hr")
                .replace("hour", "hr");
    }

    /**
     * Subtracts end from start, so the result is positive when start is later; TimeUnit.convert
     * truncates toward zero, so 90 minutes in HOURS gives 1 and -90 gives -1.
     */
    public static long dateDifference(Date startDate, Date endDate, TimeUnit timeUnit) {
        long diffMS = startDate.getTime() - endDate.getTime();
        return timeUnit.convert(diffMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns date difference between the target date and the current date
     */
    public static long dateDifference(Date target, TimeUnit timeUnit) {
        // Passes now as the start, so past targets give positive values and future ones negative.
        return dateDifference(DateUtil.now(), target, timeUnit);
    }

    /**
     * Shifts the instant by the default zone's offset at that moment and returns whole seconds, so
     * a local clock reading of 10:00 in a UTC+2 zone yields the epoch seconds of 10:00 UTC; the
     * final division truncates.
     */
    public static long unixTimestamp(Date localDate) {
        // The particular date is only used to get the timezone offset
        long tzOffsetInSeconds = TimeUnit.SECONDS.convert(Calendar
                        .getInstance().getTimeZone()
                        .getOffset(localDate.getTime()),
                TimeUnit.MILLISECONDS);
        return addSecondsToDate(localDate, (int) tzOffsetInSeconds).getTime() / 1000;
    }

    public static String getFormattedAge(Date birthDate) {
        return getFormattedAge(birthDate, false);
    }

    /**
     * Measures from the birth day's midnight to the current moment; a future birth date gives an
     * empty string. The largest nonzero unit picks the wording: all zero means newborn, under a
     * month prints days, under a year months, one or two years add any months after the years, and
     * three years or more print years alone. With shorten set, the number and unit are joined
     * without a space.
     */
    public static String getFormattedAge(Date birthDate, boolean shorten) {
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(DateUtil.beginningOfDay(birthDate));
        Calendar nowCalendar = Calendar.getInstance();

        if (birthCalendar.after(nowCalendar)) {
            return "";
        }

        DatePeriod datePeriod = getElapsedPeriod(birthCalendar, nowCalendar);
        String dateString;
        if (datePeriod.years == 0 && datePeriod.months == 0 && datePeriod.days == 0) {
            dateString = LocalizationManager.getString(R.string.newborn);
        } else if (datePeriod.years == 0 && datePeriod.months == 0) {
            if (shorten) {
                dateString = String.format("%s%s", datePeriod.days, LocalizationManager.getString(R.string.short_days));
            } else {
                dateString = String.format("%s %s", datePeriod.days, LocalizationManager.getString(R.string.days));
            }
        } else if (datePeriod.years == 0) {
            if (shorten) {
                dateString = String.format("%s%s", datePeriod.months, LocalizationManager.getString(R.string.short_months));
            } else {
                dateString = String.format("%s %s", datePeriod.months, LocalizationManager.getString(R.string.months));
            }
        } else if (datePeriod.years < 3) {
            // Stays empty when months is zero, so exactly two years prints only the year part.
            String monthString = "";
            if (datePeriod.months > 0) {
                if (shorten) {
                    monthString = String.format("%s%s", datePeriod.months, LocalizationManager.getString(R.string.short_months));
                } else {
                    monthString = String.format("%s%s", datePeriod.months, " " + LocalizationManager.getString(R.string.months));
                }
            }
            if (shorten) {
                dateString = String.format("%s%s%s", datePeriod.years, LocalizationManager.getString(R.string.short_years), monthString);
            } else {
                dateString = String.format("%s %s%s", datePeriod.years, LocalizationManager.getString(R.string.yrs), monthString);
            }
        } else {
            if (shorten) {
                dateString = String.format("%s%s", datePeriod.years, LocalizationManager.getString(R.string.short_years));
            } else {
                dateString = String.format("%s %s", datePeriod.years, LocalizationManager.getString(R.string.yrs));
            }
        }

        return dateString;
    }

    /**
     * Collects day-of-year numbers from currDate through endDate inclusive, one calendar day at a
     * time. The loop stops only when isOnTheSameDay matches, which ignores the year, so an endDate
     * before currDate runs on until that day number comes round in the following year, and a range
     * over New Year mixes both years' numbers in one set.
     */
    public static Set<Integer> convertToDaysOfYear(Date currDate, Date endDate) {
        Set<Integer> days = new HashSet<>();

        Calendar calendar = DateUtil.getCalendar(currDate);
        days.add(calendar.get(Calendar.DAY_OF_YEAR));
        currDate = calendar.getTime();

        while (!isOnTheSameDay(currDate, endDate)) {
            currDate = addDaysToDate(currDate, 1);
            calendar = DateUtil.getCalendar(currDate);
            days.add(calendar.get(Calendar.DAY_OF_YEAR));
        }

        return days;
    }

    /**
     * Counts midnight-to-midnight gaps in the template's zone; rounding absorbs 23- or 25-hour
     * days at daylight-saving changes. The floor of 1 means the same day, or dateTo before
     * dateFrom, still returns 1.
     */
    public static long getFullDays(Date dateFrom, Date dateTo) {
        long timeFrom = beginningOfDay(dateFrom).getTime();
        long timeTo = beginningOfDay(dateTo).getTime();
        long days = Math.round((timeTo - timeFrom) / (double) MILLISECONDS_IN_DAY);
        return Math.max(1, days);
    }

    /**
     * Adds one for the first day unless both fall on the same local date, so Monday to Wednesday
     * gives 2 full days and 3 calendar days, while a single day gives 1.
     */
    public static long getCalendarDays(Date dateFrom, Date dateTo) {
        return getFullDays(dateFrom, dateTo) + (isSameDate(dateFrom, dateTo) ? 0 : 1);
    }

    /**
     * Immutable result of getElapsedPeriod, which keeps months within 0 to 11 and days
     * non-negative.
     */
    public static class DatePeriod {

        public final int years;
        public final int months;
        public final int days;

        public DatePeriod(int years, int months, int days) {
            this.years = years;
            this.months = months;
            this.days = days;
        }
    }

    /**
     * A reversed range gives all zeros. Otherwise the field differences, each read in its
     * calendar's own zone, are normalised by borrowing days first and then months: from 10
     * November of one year to 5 February two calendar years later the raw values are 2 years, -9
     * months, -5 days; borrowing January's 31 days gives 26 days and -10 months, then borrowing a
     * year gives 1 year, 2 months, 26 days.
     */
    public static DatePeriod getElapsedPeriod(Calendar fromDate, Calendar toDate) {
        if (fromDate.after(toDate)) {
            return new DatePeriod(0, 0, 0);
        }

        int years = toDate.get(Calendar.YEAR) - fromDate.get(Calendar.YEAR);
        int months = toDate.get(Calendar.MONTH) - fromDate.get(Calendar.MONTH);
        int days = toDate.get(Calendar.DAY_OF_MONTH) - fromDate.get(Calendar.DAY_OF_MONTH);

        if (days < 0) {
            // Borrowed days come from the month before toDate's month, but are at least fromDate's
            // day, so March 31 to May 1 gives 1 month 1 day. The Calendars passed in are not
            // modified. Example without borrowing: from the 10th to the 25th two months later
            // gives 0 years, 2 months, 15 days.
            Calendar previousMonth = (Calendar) toDate.clone();
            previousMonth.add(Calendar.MONTH, -1);
            days += Math.max(previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
            months--;
        }

        if (months < 0) {
            years--;
            months += 12;
        }

        return new DatePeriod(years, months, days);
    }

    /**
     * month is Calendar's 0-based value, so month 1 is February and gives 28 or 29 depending on
     * the year.
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // Avoid rolling over into the next month when today's day exceeds the target month's length
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * By this rule 2000 is a leap year while 1900 is not.
     */
    public static boolean isLeapYear(int year) {
        // Applies the Gregorian rule to positive years, and returns false for year 0 and below.
        return year > 0 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * Turns a 24-hour "HH:mm:ss" string into 12-hour text with a US AM/PM marker and no seconds,
     * so "14:05:00" becomes "02:05 PM"; an unparsable string is logged and gives null.
     */
    public static String formatTime(String stringTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);

        Date time;
        try {
            time = inputFormat.parse(stringTime);
        } catch (ParseException e) {
            LogManager.log(e, "Failed parse timeString.");
            return null;
        }

        if (time != null) {
            return outputFormat.format(time);
        } else {
            return null;
        }
    }

    /**
     * Null gives an empty string; unlike the String overload this uses the default locale, so the
     * AM/PM marker follows the device language.
     */
    public static String formatTime(Date date) {
        String returnVal = "";
        if (date == null) {
            return returnVal;
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return outputFormat.format(date);
    }

    /**
     * Expects a millisecond field and an ISO 8601 offset such as Z; any parse or factory failure
     * is logged and null returned. The GregorianCalendar uses the default zone, so the XML value
     * names the same instant with that zone's offset.
     */
    public static XMLGregorianCalendar parseToXMLGregorianCalendar(String date) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date data = df.parse(date);
            if (data == null) {
                throw new IllegalStateException("Date must be not null");
            }
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(data);
            DatatypeFactory dtf = DatatypeFactory.newInstance();
            return dtf.newXMLGregorianCalendar(gc);
        } catch (Exception exception) {
            LogManager.log(exception);
        }

        return null;
    }

    /**
     * Each string is read as a UTC day with sDateFormat; failures are logged and skipped, so the
     * result can be shorter than the input and positions need not match. Null or empty input gives
     * an empty list.
     */
    public static List<Date> convertToDates(List<String> dateStrings) {
        List<Date> dates = new ArrayList<>();
        if (dateStrings == null || dateStrings.isEmpty()) {
            return dates;
        }

        for (String dateString : dateStrings) {
            try {
                Date date = sDateFormat.parse(dateString);
                dates.add(date);
            } catch (ParseException e) {
                LogManager.log("Error parse string: %s, %s", dateString, e.getMessage());
            }
        }

        return dates;
    }


    public static long utcStartOfDayMillis() {
        return utcStartOfDayMillis(now());
    }

    /*
     * Helper function returning timestamp - number of milliseconds from January 1, 1970 00:00:00 GMT
     * That timestamp corresponds to the start of day (midnight: 12 AM) for the given date
     * The timestamp is calculated using UTC time-zone
     *
     * @param date input date moment, can be any hour/minute of selected day
     * @return number of milliseconds from January 1, 1970 00:00:00 GMT
     */
    public static long utcStartOfDayMillis(Date date) {
        // Null yields 0, the epoch itself. Because this calendar is in UTC rather than the
        // template's zone, 23:30 in a UTC-5 zone is already 04:30 UTC the next day, so the result
        // is that next day's UTC midnight.
        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        // Set 00:00:00.000
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    /**
     * id numbers the days 0 (Sunday) to 6, while the field holds Calendar's 1 (SUNDAY) to 7, so
     * getField is always getId plus one; fromId and getByField convert from each scheme.
     */
    public enum DayType {
        Sunday(0, Calendar.SUNDAY),
        Monday(1, Calendar.MONDAY),
        Tuesday(2, Calendar.TUESDAY),
        Wednesday(3, Calendar.WEDNESDAY),
        Thursday(4, Calendar.THURSDAY),
        Friday(5, Calendar.FRIDAY),
        Saturday(6, Calendar.SATURDAY);

        private final int id;
        private final int calendarField;

        DayType(int id, int calendarField) {
            this.id = id;
            this.calendarField = calendarField;
        }

        public int getId() {
            return id;
        }

        public int getField() {
            return calendarField;
        }

        @Override
        public String toString() {
            // Only the initial letter, so Sunday and Saturday both print S, and Tuesday and
            // Thursday both print T.
            return name().substring(0, 1).toUpperCase();
        }

        public String getShortName() {
            // First three letters of the constant name, such as Wed, and not localised.
            return name().substring(0, 3);
        }

        public static List<DayType> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Linear search over the seven values; null or an id outside 0 to 6 gives null.
         */
        public static DayType fromId(Integer id) {
            if (id == null) {
                return null;
            }

            for (DayType dayType : DayType.values()) {
                if (dayType.getId() == id) {
                    return dayType;
                }
            }

            return null;
        }

        /**
         * The same search against Calendar constants, so a dayOfWeek result maps straight to its
         * DayType; unknown values give null.
         */
        public static DayType getByField(Integer field) {
            if (field == null) {
                return null;
            }

            for (DayType dayType : DayType.values()) {
                if (dayType.getField() == field) {
                    return dayType;
                }
            }

            return null;
        }
    }

}
