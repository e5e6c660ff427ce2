/*
 * Edits the tip levels from DBTip.defaultTipLevels(): one row per level, with a numeric field for
 * its value and a check box marking it as a fixed amount rather than a percentage. mLevels,
 * mValueEditTexts and mAmountCheckBoxes share indices because onCreateView fills them in one loop,
 * and onSave reads all three by that index. onSave validates every row with parseLevelValue before
 * it changes any level, then sets value and type on each level object and saves it.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The tip levels offered on the tip screens: each a percentage (0 to 100) or a fixed amount.
 * Nothing is stored unless every level is valid.
 */
public class TipSettingsFragment extends SettingsSubPageFragment {

    /**
     * Loaded once per fragment instance; onSave edits and saves these same level objects.
     */
    private final List<DBTip.Level> mLevels = DBTip.defaultTipLevels();
    private final List<EditText> mValueEditTexts = new ArrayList<>();
    private final List<CheckBox> mAmountCheckBoxes = new ArrayList<>();

    /** A level's value: a percentage is 0 to 100, an amount not negative; else null. */
    static Integer parseLevelValue(String text, boolean isAmount) {
        try {
            int value = Integer.parseInt(text.trim());
            // The allowed range depends on the check box: with isAmount false, 100 passes and 101
            // gives null; with isAmount true, 250 passes. A negative value fails either way.
            if (value < 0 || (!isAmount && value > 100)) {
                return null;
            }
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_levels, container, false);
        LinearLayout levelsContainer = view.findViewById(R.id.levels_container);
        // Both lists are cleared so a re-created view does not leave stale controls ahead of the
        // new rows, which would break the index match with mLevels.
        mValueEditTexts.clear();
        mAmountCheckBoxes.clear();
        for (DBTip.Level level : mLevels) {
            LinearLayout row = new LinearLayout(inflater.getContext());
            EditText valueEditText = new EditText(inflater.getContext());
            valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            valueEditText.setText(String.valueOf(level.getValue()));
            CheckBox amountCheckBox = new CheckBox(inflater.getContext());
            amountCheckBox.setText(R.string.tip_settings_fixed_amount);
            // Only Type.AMOUNT checks the box; any other type shows unchecked and is saved back as
            // PERCENT.
            amountCheckBox.setChecked(level.getType() == DBTip.Level.Type.AMOUNT);
            // Zero width with weight 1 lets the field take the row's remaining width beside the
            // check box.
            row.addView(valueEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(amountCheckBox);
            levelsContainer.addView(row);
            mValueEditTexts.add(valueEditText);
            mAmountCheckBoxes.add(amountCheckBox);
        }
        return view;
    }

    @Override
    protected boolean onSave() {
        List<Integer> values = new ArrayList<>();
        // The check box state at save time decides the allowed range, so switching a level to
        // percent while its value is over 100 is refused here.
        for (int i = 0; i < mLevels.size(); i++) {
            Integer value = parseLevelValue(mValueEditTexts.get(i).getText().toString(), mAmountCheckBoxes.get(i).isChecked());
            if (value == null) {
                ICAlertDialog.toastError(R.string.tip_settings_invalid_level);
                return false;
            }
            values.add(value);
        }
        // Reached only when every row is valid; the type is read again from the same check box
        // that decided the range during validation.
        for (int i = 0; i < mLevels.size(); i++) {
            DBTip.Level level = mLevels.get(i);
            level.setValue(values.get(i));
            level.setType(mAmountCheckBoxes.get(i).isChecked() ? DBTip.Level.Type.AMOUNT : DBTip.Level.Type.PERCENT);
            level.save();
        }
        return true;
    }
}
