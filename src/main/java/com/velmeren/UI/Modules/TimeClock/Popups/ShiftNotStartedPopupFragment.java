package com.velmeren.UI.Modules.TimeClock.Popups;

import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.R;

/**
 * Tells an employee that clocking in is refused by the shift check: there is no shift left today
 * (no schedule), or the next shift starts later than the settings allow.
 */
public class ShiftNotStartedPopupFragment extends TimeClockPopupFragment {
    private DBEmployeeSchedule mEarliestSchedule;

    public void setEarliestSchedule(DBEmployeeSchedule schedule) {
        mEarliestSchedule = schedule;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.clock_in_out_denied);
    }

    @Override
    protected String getMessage() {
        if (mEarliestSchedule == null || mEarliestSchedule.start == null) {
            return getString(R.string.time_clock_no_shift_today);
        }
        return getString(R.string.time_clock_shift_starts_at, formatTime(mEarliestSchedule.start));
    }
}
