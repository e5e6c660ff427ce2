/*
 * Information popup for a running break: the title is the break department's name, falling back to
 * the on-break string, and the message is the time the break ends. It keeps the base class's
 * single OK button.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;

import java.util.Date;

/**
 * Shown while an enforced break has not ended: tells when it ends. Nothing is changed.
 */
public class BreakEndsPopupFragment extends TimeClockPopupFragment {
    private DBTimeClock mBreakTimeClock;

    public void setBreakTimeClock(DBTimeClock breakTimeClock) {
        mBreakTimeClock = breakTimeClock;
    }

    @Override
    protected String getTitle() {
        // A null break record or a missing department also falls back to the generic title.
        DBTimeClockDepartment department = mBreakTimeClock == null ? null : mBreakTimeClock.getDepartment();
        return department == null || department.name == null ? getString(R.string.time_clock_on_break) : department.name;
    }

    @Override
    protected String getMessage() {
        if (mBreakTimeClock == null || mBreakTimeClock.timeIn == null) return "";
        DBTimeClockDepartment department = mBreakTimeClock.getDepartment();
        int minutes = department == null || department.duration == null ? 0 : department.duration;
        // The end is timeIn plus the department duration in minutes: timeIn 12:00 with duration 30
        // gives 12:30. A missing duration counts as 0, so the start time is shown. 60000L keeps
        // the product in long arithmetic.
        Date end = new Date(mBreakTimeClock.timeIn.getTime() + minutes * 60000L);
        return getString(R.string.time_clock_break_ends_at, formatTime(end));
    }
}
