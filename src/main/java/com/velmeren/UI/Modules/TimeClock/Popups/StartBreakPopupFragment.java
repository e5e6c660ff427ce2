/*
 * Shows the time worked so far, one button per break type in the list's order, and an End shift
 * button last. Each button dismisses the popup before calling the listener, passing the break type
 * its button was built for. setBreaks and setWorkedDuration must be called before the view is
 * created, because setupContent and getMessage read them then.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.R;

import java.util.List;

/**
 * Offered when a clocked-in employee presses the clock button while break types exist: one
 * button per break type, and one to end the shift.
 */
public class StartBreakPopupFragment extends TimeClockPopupFragment {
    private List<DBTimeClockDepartment> mBreaks;
    private long mWorkedDuration;
    private EventListener mEventListener;

    public interface EventListener {
        void onEndShiftClick(StartBreakPopupFragment popupFragment);

        void onBreakTaken(StartBreakPopupFragment popupFragment, DBTimeClockDepartment selectedBreak);
    }

    public void setBreaks(List<DBTimeClockDepartment> breaks) {
        mBreaks = breaks;
    }

    /** Milliseconds worked since the current clock-in. */
    public void setWorkedDuration(long workedDuration) {
        mWorkedDuration = workedDuration;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.time_clock);
    }

    @Override
    protected String getMessage() {
        // formatDuration shows hours:minutes, so 5400000 ms gives 1:30.
        return getString(R.string.time_clock_worked_duration, formatDuration(mWorkedDuration));
    }

    @Override
    protected void setupContent() {
        // A null list leaves only the End shift button.
        if (mBreaks != null) {
            for (DBTimeClockDepartment breakType : mBreaks) {
                // The label is the break type's toString; each lambda captures its own loop
                // variable, so the listener receives the type whose button was tapped.
                addButton(breakType.toString(), v -> {
                    dismiss();
                    if (mEventListener != null) {
                        mEventListener.onBreakTaken(this, breakType);
                    }
                });
            }
        }
        addButton(getString(R.string.time_clock_end_shift), v -> {
            dismiss();
            if (mEventListener != null) {
                mEventListener.onEndShiftClick(this);
            }
        });
    }
}
