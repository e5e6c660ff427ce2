/*
 * Shows a 12-hour TimePicker in an AlertDialog with OK and Cancel buttons, and lets AssetManager
 * set up the picker's minute steps for the given interval. The initial hour and minute are loaded
 * before this dialog registers as the picker's change listener. OK clears focus and passes the
 * picker's current hour and minute to the OnTimeSetListener, and Cancel cancels the dialog.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.AssetManager;

// Time picker dialog whose minutes step by a custom interval
public class CustomTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mOnTimeSetListener;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hoursOfDay, int minutes, int minutesInterval) {
        super(context);

        mOnTimeSetListener = listener;
        setButton(BUTTON_POSITIVE, context.getString(R.string.app_general_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(com.velmeren.isskit.R.string.action_cancel), this);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);

        mTimePicker = view.findViewById(R.id.time_picker);

        // Turning off the listener, further set receiver to it
        mTimePicker.setOnTimeChangedListener(null);
        // Set values into the TimePicker
        mTimePicker.setCurrentHour(hoursOfDay);
        mTimePicker.setCurrentMinute(minutes);
        mTimePicker.setIs24HourView(false);
        configureTimePicker(mTimePicker, hoursOfDay, minutes, minutesInterval);

        // Set now the listener
        mTimePicker.setOnTimeChangedListener(this);
    }

    private void configureTimePicker(TimePicker timePicker, int hoursOfDay, int minutes, int minutesInterval) {
        timePicker.setCurrentHour(hoursOfDay);
        // The minute is set as a step index, not in minutes: 45 with an interval of 15 gives 3,
        // and 50 also gives 3 because integer division truncates. minutesInterval must not be 0,
        // or the division throws ArithmeticException.
        timePicker.setCurrentMinute(minutes / minutesInterval);
        AssetManager.configureTimePickerInterval(timePicker, minutesInterval);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mOnTimeSetListener != null) {
                    // Clearing focus forces the dialog to commit any pending changes
                    mTimePicker.clearFocus();
                    mOnTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                        mTimePicker.getCurrentMinute());
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    /**
     * Receives the hour and minute exactly as the picker reports them when OK is pressed.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker picker, int hour, int minute);
    }

    /**
     * Registered after setup, so the values set in the constructor never reach it; later changes
     * are ignored too, and the time is read only when OK is pressed.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

    }
}
