/*
 * Stores advertisement and promotion records and decides whether one should be shown at this
 * moment. After the inherited JSON mapping fills the columns, mapPropertyValuesFromJSON also
 * converts the date and time fields to milliseconds. isActualForThisMoment checks those
 * millisecond values against the current date and time of day. The weekday mask is decoded once
 * into a cached list of day numbers. currentPromoCampaigns fetches the active, non-deleted
 * promotions for the company in the current session.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;


import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@Table(id = "_id", name = "DBAdvertisements")
public class DBAdvertisements extends SyncableEntity {

    public static final int AD_TYPE = 1;
    public static final int PROMO_TYPE = 2;

    @Column
    public Integer companyId;

    @Column
    public Date createdDate;

    @Column
    public Date endDate;

    @Column
    public Long endDateMilliseconds;

    @Column
    public Date endTime;

    @Column
    public Long endTimeMilliseconds;

    @Column
    public String adImageUrl;

    @Column
    public boolean isActive;

    @Column
    public String sku;

    @Column
    public Date startDate;

    @Column
    public Long startDateMilliseconds;

    @Column
    public Date startTime;

    @Column
    public Long startTimeMilliseconds;

    @Column
    public String title;

    @Column
    public String slideImageUrl1;

    @Column
    public String slideImageUrl2;

    @Column
    public String slideImageUrl3;

    @Column
    public Integer weekDays;

    @Column
    public Integer advertisementType;


    /**
     * Decoded on the first call to getWeekDays and then reused; a later change to weekDays does
     * not rebuild it.
     */
    private List<Integer> mActiveDays;
    public List<Integer> getWeekDays() {
        if (mActiveDays == null) {
            // Day numbers 1..7; bit (day - 1) of weekDays marks the day as active.
            // A null mask means every day is active.
            mActiveDays = new ArrayList<>();
            for (int i = 1; i <= 7; i++) {
                // The shift applies to i - 1, because subtraction binds tighter than the shift.
                // For example, weekDays 5 (binary 101) yields days 1 and 3.
                if (weekDays == null || (weekDays & (1 << i - 1)) != 0) {
                    mActiveDays.add(i);
                }
            }
        }
        return mActiveDays;
    }

    // strict UTC format used for the time-of-day fields
    private static final SimpleDateFormat sUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
        // Time-of-day fields are parsed in UTC so the device time zone does not shift them.
        sUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing makes out-of-range values such as hour 25 fail instead of rolling
        // over into the next day.
        sUtcDateFormat.setLenient(false);
    }

    public static List<DBAdvertisements> currentPromoCampaigns() {
        return new Select()
                .from(DBAdvertisements.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("advertisementType = ?", PROMO_TYPE)
                .and("isActive = 1")
                .and("isDeleted = 0")
                .execute();
    }

    /**
     * Checks run in a fixed order: deleted or inactive, then weekday, then the date window, then
     * the daily time window. The first check that fails returns false.
     */
    public boolean isActualForThisMoment() {
        if (isDeleted || !isActive) {
            return false;
        }

        int dayOfWeek = DateUtil.dayOfWeek();
        if (!getWeekDays().contains(dayOfWeek)) {
            return false;
        }

        long timeInMillis = DateUtil.timeInMillis();
        boolean isNotYetActive = startDateMilliseconds != null && startDateMilliseconds > timeInMillis;
        // The start is inclusive and the end is exclusive, so an ad whose end equals now has
        // already expired. A null bound means that side is open.
        boolean isAlreadyInactive = endDateMilliseconds != null && endDateMilliseconds <= timeInMillis;
        if (isNotYetActive || isAlreadyInactive) {
            return false;
        }

        // A missing start or end time removes the daily limit. When start is later than end, the
        // window wraps past midnight: 22:00 to 02:00 accepts both 23:00 and 01:00. An equal start
        // and end falls into the wrap branch and accepts every moment.
        long now = DateUtil.millisSinceBeginningOfDay();
        return startTimeMilliseconds == null || endTimeMilliseconds == null || (startTimeMilliseconds < endTimeMilliseconds
                ? now >= startTimeMilliseconds && now < endTimeMilliseconds
                : now >= startTimeMilliseconds || now < endTimeMilliseconds);
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // A null JSON object leaves every field unchanged.
        if (json == null) {
            return;
        }

        super.mapPropertyValuesFromJSON(json);

        // Here we perform additional parsing for our dates: convert dates to milliseconds.
        startDateMilliseconds = convertDateFieldToMillis(json, "startDate", getReceiveDateFormatter());
        endDateMilliseconds = convertDateFieldToMillis(json, "endDate", getReceiveDateFormatter());
        startTimeMilliseconds = convertDateFieldToMillis(json, "startTime", sUtcDateFormat);
        endTimeMilliseconds = convertDateFieldToMillis(json, "endTime", sUtcDateFormat);
    }

    /**
     * A parse failure is logged and gives null, just like an absent date. isActualForThisMoment
     * treats null as an open bound.
     */
    private static Long convertDateFieldToMillis(JSONObject json, String fieldName, SimpleDateFormat format) {
        java.util.Date date = null;
        try {
            date = parseDate(json, fieldName, format);
        } catch (ParseException e) {
            LogManager.log(e);
        }
        return date == null ? null : date.getTime();
    }
}
