/*
 * Restricts the material date picker to the chosen days of the week by checking each candidate
 * date's weekday in UTC against a private copy of those days. It is Parcelable, writing that list
 * and rebuilding the validator from it.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.datepicker.CalendarConstraints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Lets the date picker select only the enabled days of the week (Calendar.SUNDAY ...
 * Calendar.SATURDAY). Dates are UTC millis, as the material date picker gives them.
 */
public class WeekDayValidator implements CalendarConstraints.DateValidator {

    private final List<Integer> mEnabledWeekDays;

    public WeekDayValidator(List<Integer> enabledWeekDays) {
        // The list is copied, so later changes to the caller's list have no effect; null gives an
        // empty list, and then no date is selectable.
        mEnabledWeekDays = enabledWeekDays != null ? new ArrayList<>(enabledWeekDays) : new ArrayList<>();
    }

    @Override
    public boolean isValid(long date) {
        // UTC is used because the picker gives midnight UTC millis. In a zone west of UTC, Monday
        // 00:00 UTC would read as Sunday.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(date);
        return mEnabledWeekDays.contains(calendar.get(Calendar.DAY_OF_WEEK));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must match the readList call in CREATOR, because the list is the only state
        // written.
        dest.writeList(mEnabledWeekDays);
    }

    public static final Parcelable.Creator<WeekDayValidator> CREATOR = new Parcelable.Creator<WeekDayValidator>() {
        @Override
        public WeekDayValidator createFromParcel(Parcel source) {
            List<Integer> days = new ArrayList<>();
            source.readList(days, Integer.class.getClassLoader());
            return new WeekDayValidator(days);
        }

        @Override
        public WeekDayValidator[] newArray(int size) {
            return new WeekDayValidator[size];
        }
    };
}
