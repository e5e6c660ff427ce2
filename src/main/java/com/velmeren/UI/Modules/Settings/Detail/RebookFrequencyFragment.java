/*
 * Builds a settings page of INTERVALS numeric fields, each filled with the stored rebook frequency
 * for its interval index, and writes them back in onSave. onCreateView fills mValueEditTexts in
 * interval order, so list position i is interval i, and onSave relies on that when it creates a
 * RebookFrequency for each index. Every field is checked with parseFrequency before anything is
 * written, so a single bad field leaves all stored values unchanged.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The four rebook frequencies offered when booking the next visit. Each is a whole number from
 * 1 up; nothing is stored unless all are.
 */
public class RebookFrequencyFragment extends SettingsSubPageFragment {

    /**
     * Number of interval rows; indices 0 to INTERVALS-1 are passed to RebookFrequency both when
     * reading and when saving.
     */
    static final int INTERVALS = 4;

    private final List<EditText> mValueEditTexts = new ArrayList<>();

    /**
     * Returns the trimmed text as an int when it is 1 or more, else null: " 3 " gives 3, while
     * "0", "-2", "" or "abc" give null, and text too large for an int also lands in the catch and
     * gives null.
     */
    static Integer parseFrequency(String text) {
        try {
            int value = Integer.parseInt(text.trim());
            return value >= 1 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_levels, container, false);
        LinearLayout levelsContainer = view.findViewById(R.id.levels_container);
        // Cleared because the view can be re-created while this fragment instance lives on; stale
        // fields left in the list would shift the position-to-interval match used by onSave.
        mValueEditTexts.clear();
        for (int interval = 0; interval < INTERVALS; interval++) {
            EditText valueEditText = new EditText(inflater.getContext());
            valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            valueEditText.setText(String.valueOf(DBBooking.RebookFrequency.getValueByInterval(interval)));
            levelsContainer.addView(valueEditText);
            mValueEditTexts.add(valueEditText);
        }
        return view;
    }

    @Override
    protected boolean onSave() {
        List<Integer> values = new ArrayList<>();
        // Validation-only pass: the first invalid field shows an error toast and returns false
        // before any interval is saved.
        for (EditText editText : mValueEditTexts) {
            Integer value = parseFrequency(editText.getText().toString());
            if (value == null) {
                ICAlertDialog.toastError(R.string.rebook_frequency_invalid);
                return false;
            }
            values.add(value);
        }
        // Reached only when every value parsed; it creates a RebookFrequency for each interval
        // index in turn, sets its value and saves it.
        for (int interval = 0; interval < values.size(); interval++) {
            DBBooking.RebookFrequency frequency = new DBBooking.RebookFrequency(interval);
            frequency.setValue(values.get(interval));
            frequency.save();
        }
        return true;
    }
}
