/*
 * Popup for an employee on break: the message shows the time since the break record's timeIn, and
 * the buttons are Cancel and End break. End break dismisses first and then passes this popup to
 * the listener, which can read the record back through getBreakTimeClock.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;

/**
 * Shows how long the current break has lasted and lets the employee end it.
 */
public class EndBreakPopupFragment extends TimeClockPopupFragment {
    private DBTimeClock mBreakTimeClock;
    private EventListener mEventListener;

    public interface EventListener {
        void onBreakEnded(EndBreakPopupFragment popupFragment);
    }

    public void setBreakTimeClock(DBTimeClock breakTimeClock) {
        mBreakTimeClock = breakTimeClock;
    }

    public DBTimeClock getBreakTimeClock() {
        return mBreakTimeClock;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.time_clock_on_break);
    }

    @Override
    protected String getMessage() {
        // Without a record or a start time the message is blank.
        if (mBreakTimeClock == null || mBreakTimeClock.timeIn == null) return "";
        // Elapsed time is measured once, when the view is built, so the shown duration does not
        // advance while the popup stays open.
        return getString(R.string.time_clock_break_duration,
                formatDuration(System.currentTimeMillis() - mBreakTimeClock.timeIn.getTime()));
    }

    @Override
    protected void setupContent() {
        addButton(getString(R.string.app_general_cancel), v -> dismiss());
        addButton(getString(R.string.time_clock_end_break), v -> {
            dismiss();
            if (mEventListener != null) {
                mEventListener.onBreakEnded(this);
            }
        });
    }
}
