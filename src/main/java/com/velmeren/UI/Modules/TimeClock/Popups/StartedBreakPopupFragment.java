/*
 * Information popup confirming a started break with the department name, the start time and the
 * planned length in minutes; it keeps the base class's OK button.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;

/**
 * Confirms the break just started, with its start time and length.
 */
public class StartedBreakPopupFragment extends TimeClockPopupFragment {
    private DBTimeClock mStartedBreak;

    public void setStartedBreak(DBTimeClock startedBreak) {
        mStartedBreak = startedBreak;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.time_clock_on_break);
    }

    @Override
    protected String getMessage() {
        if (mStartedBreak == null) return "";
        DBTimeClockDepartment department = mStartedBreak.getDepartment();
        // A missing department, name or duration shows as an empty name and 0 minutes instead of
        // failing.
        String name = department == null || department.name == null ? "" : department.name;
        int minutes = department == null || department.duration == null ? 0 : department.duration;
        // formatTime returns an empty string when timeIn is null.
        return getString(R.string.time_clock_break_started, name, formatTime(mStartedBreak.timeIn), minutes);
    }
}
