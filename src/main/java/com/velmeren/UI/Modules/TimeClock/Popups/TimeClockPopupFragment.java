/*
 * Abstract base that inflates popup_time_clock, fills the title and message from the subclass
 * hooks, and lets the subclass add controls through setupContent. getTitle and getMessage are
 * called during onCreateView, so any data they read must be set before the popup is shown.
 * addButton needs mButtonsLayout, which is set only once onCreateView has found it.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * Base of the time clock popups: a title, a message, an area for the popup's own controls and a
 * row of buttons.
 */
abstract class TimeClockPopupFragment extends PopupFragment {
    protected LinearLayout mContentLayout;
    private LinearLayout mButtonsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_time_clock, container, false);
        mContentLayout = view.findViewById(R.id.time_clock_popup_content);
        mButtonsLayout = view.findViewById(R.id.time_clock_popup_buttons);
        ((TextView) view.findViewById(R.id.time_clock_popup_title)).setText(getTitle());
        ((TextView) view.findViewById(R.id.time_clock_popup_message)).setText(getMessage());
        // Runs after both layouts are found, so overrides can use mContentLayout and addButton.
        setupContent();
        return view;
    }

    protected abstract String getTitle();

    protected abstract String getMessage();

    /** Adds the popup's controls and buttons; the default is a single close button. */
    protected void setupContent() {
        addButton(getString(R.string.app_general_ok), v -> dismiss());
    }

    protected Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(listener);
        // Zero width with weight 1 gives every button an equal share of the row.
        mButtonsLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    protected String formatTime(java.util.Date date) {
        // Follows the device's 12- or 24-hour time setting; a null date gives an empty string.
        return date == null ? "" : android.text.format.DateFormat.getTimeFormat(requireContext()).format(date);
    }

    protected static String formatDuration(long millis) {
        // Negative input is clamped to 0 and seconds are dropped: 3725000 ms is 62 minutes, shown
        // as 1:02.
        long minutes = Math.max(0, millis) / 60000;
        return String.format(java.util.Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }
}
