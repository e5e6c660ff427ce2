/*
 * The constructor turns year, month and day into UTC midnight milliseconds, which is the form
 * Material's picker uses. The setters chain and only store values until show builds the
 * constraints and the picker. On OK the chosen milliseconds are read back in UTC into year, month
 * and day for the listener. Min and max dates bound both the months shown and the days that can be
 * picked.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.velmeren.UI.Shared.Forms.Validation.WeekDayValidator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Material's date picker behind the shape of the platform's DatePickerDialog: built with a year,
 * month (0-based) and day, optionally bounded by min/max dates and limited to available dates and
 * week days, and answering through OnDateSetListener. Material's picker marks today itself;
 * with setShowTodayButton it opens at today's month instead of the selection's.
 */
public class MaterialDatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int dayOfMonth);
    }

    private final FragmentManager mFragmentManager;
    private final OnDateSetListener mListener;
    private final long mSelection;
    private Long mMinDate;
    private Long mMaxDate;
    private int mThemeResId;
    private boolean mShowTodayButton;
    private List<Date> mAvailableDates;
    private List<Integer> mEnabledWeekDays;

    /**
     * context must be a FragmentActivity, or the cast fails.
     */
    public MaterialDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        this(((FragmentActivity) context).getSupportFragmentManager(), context, listener, year, month, dayOfMonth);
    }

    public MaterialDatePickerDialog(FragmentManager fragmentManager, Context context, OnDateSetListener listener,
                                    int year, int month, int dayOfMonth) {
        mFragmentManager = fragmentManager;
        mListener = listener;
        // clear() zeroes the time fields so the selection is exactly midnight UTC. Calendar is
        // lenient, so month 0 with day 32 becomes day 1 of month 1.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        mSelection = calendar.getTimeInMillis();
    }

    public MaterialDatePickerDialog setMinDate(Long minDate) {
        mMinDate = minDate;
        return this;
    }

    public MaterialDatePickerDialog setMaxDate(Long maxDate) {
        mMaxDate = maxDate;
        return this;
    }

    public MaterialDatePickerDialog setThemeResId(int themeResId) {
        mThemeResId = themeResId;
        return this;
    }

    public MaterialDatePickerDialog setShowTodayButton(boolean showTodayButton) {
        mShowTodayButton = showTodayButton;
        return this;
    }

    public MaterialDatePickerDialog setAvailableDates(List<Date> availableDates) {
        mAvailableDates = availableDates;
        return this;
    }

    public MaterialDatePickerDialog setEnabledWeekDays(List<Integer> enabledWeekDays) {
        mEnabledWeekDays = enabledWeekDays;
        return this;
    }

    /**
     * allOf makes a day selectable only when it passes every validator, and an empty list lets
     * every day through. The forward and backward validators both include their own boundary day.
     */
    private CalendarConstraints buildConstraints() {
        List<CalendarConstraints.DateValidator> validators = new ArrayList<>();
        if (mMinDate != null) {
            validators.add(DateValidatorPointForward.from(mMinDate));
        }
        if (mMaxDate != null) {
            validators.add(DateValidatorPointBackward.before(mMaxDate));
        }
        // An empty list adds no validator, so it allows every day rather than none.
        if (mAvailableDates != null && !mAvailableDates.isEmpty()) {
            validators.add(new DateFormItem.AvailableDatesValidator(mAvailableDates));
        }
        if (mEnabledWeekDays != null && !mEnabledWeekDays.isEmpty()) {
            validators.add(new WeekDayValidator(mEnabledWeekDays));
        }
        CalendarConstraints.Builder builder = new CalendarConstraints.Builder()
                .setOpenAt(mShowTodayButton ? MaterialDatePicker.todayInUtcMilliseconds() : mSelection)
                .setValidator(CompositeDateValidator.allOf(validators));
        // Start and end limit which months can be browsed, while the validators above limit which
        // days can be picked.
        if (mMinDate != null) {
            builder.setStart(mMinDate);
        }
        if (mMaxDate != null) {
            builder.setEnd(mMaxDate);
        }
        return builder.build();
    }

    public void show() {
        // Showing a fragment after state is saved throws, so the call is silently dropped instead.
        if (mFragmentManager == null || mFragmentManager.isStateSaved()) {
            return;
        }
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker()
                .setSelection(mSelection)
                .setCalendarConstraints(buildConstraints());
        // Both 0, the field's default, and -1 mean no theme was given, and the app's
        // MaterialDatePickerTheme is used.
        builder.setTheme(mThemeResId != 0 && mThemeResId != -1 ? mThemeResId : com.velmeren.R.style.MaterialDatePickerTheme);
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(selection -> {
            if (selection == null || mListener == null) {
                return;
            }
            // Reading the milliseconds in UTC gives back the day that was tapped; in a local zone
            // west of UTC the same value would fall on the previous day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(selection);
            mListener.onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        });
        picker.show(mFragmentManager, MaterialDatePickerDialog.class.getName());
    }
}
