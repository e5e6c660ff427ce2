/*
 * Lets the user pick a date either on a DatePicker or on three stepper fields, and keeps the two
 * in sync. In age mode the steppers hold an elapsed age in years, months and days before now, and
 * the picker cannot go past today. Otherwise the steppers hold a calendar date (day, 1-based
 * month, year), and the picker spans MAX_AGE years either side of now. setCalendar must be called
 * before the dialog is created, because onCreateDialog reads it; setAgeMode must also come first.
 * Picker changes reach the steppers through updateAgeFieldsFromDatePicker, and stepper edits reach
 * the picker through onFormItemEndEditing and updateDatePicker.
 */
package com.velmeren.UI.Shared.Forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.Calendar;

public class BirthDatePickerDialog extends ICDialogFragment implements FormItem.EventListener {
    /**
     * Caps the years stepper in age mode and sets how far the picker and year ranges reach from
     * the current year.
     */
    public static final int MAX_AGE = 200;
    /**
     * Age type listener
     */
    public interface AgeListener {
        public void ageDateSelected(int year, int month, int day);
    }

    private DatePicker mDatePicker;
    private Calendar mCalendar;
    private AgeListener mListener;
    private StepperNumberInputFromItem mMonthOld;
    private StepperNumberInputFromItem mYearOld;
    private StepperNumberInputFromItem mDayOld;
    private String mDescription;
    private TextView mDescriptionTextView;
    /**
     * When false, the picker's change callback skips rewriting the steppers, so a stepper-driven
     * picker update is not echoed back.
     */
    private boolean mShouldUpdateAgeFields = true;
    private boolean mAgeMode = true;

    public void setAgeMode(boolean ageMode) {
        mAgeMode = ageMode;
    }

    public boolean isAgeMode() {
        return mAgeMode;
    }

    public void setDescription(String descr) {
        mDescription = descr;
    }


    public AgeListener getListener() {
        return mListener;
    }

    public void setListener(AgeListener listener) {
        this.mListener = listener;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public void setCalendar(Calendar date) {
        this.mCalendar = date;
    }



    /**
     * Create age date picker dialog.
     *
     * @param savedInstanceState instance
     * @return dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an activity there is nothing to inflate from, so the base dialog is returned
        // without this layout.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.age_date_picker_dialog, null);
        mDatePicker = (DatePicker) layout.findViewById(R.id.date_picker);
        mMonthOld = (StepperNumberInputFromItem) layout.findViewById(R.id.monthOld);
        mYearOld = (StepperNumberInputFromItem) layout.findViewById(R.id.yearOld);
        mDayOld = (StepperNumberInputFromItem) layout.findViewById(R.id.dayOld);
        mDescriptionTextView = (TextView)layout.findViewById(R.id.description_text_view);

        mMonthOld.setFragmentManager(getChildFragmentManager());
        mYearOld.setFragmentManager(getChildFragmentManager());
        mDayOld.setFragmentManager(getChildFragmentManager());

        // Stepper ranges depend on the age mode, so they are set before any value is written into
        // the steppers.
        setupInputFields();

        mDayOld.setListener(this);
        mMonthOld.setListener(this);
        mYearOld.setListener(this);
        // The picker starts at mCalendar, so a null calendar fails here.
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (mShouldUpdateAgeFields) {
                    updateAgeFieldsFromDatePicker();
                }
            }
        });

        // If the current year is Y, the earliest selectable date is this moment in year Y -
        // MAX_AGE.
        Calendar minData = Calendar.getInstance();
        minData.add(Calendar.YEAR, -MAX_AGE);
        mDatePicker.setMinDate(minData.getTimeInMillis());

        // Age mode forbids future birth dates; date mode allows up to 200 years ahead.
        mDatePicker.setMaxDate(isAgeMode() ? System.currentTimeMillis():
                DateUtil.addYearsToDate(DateUtil.now(), 200).getTime());
        builder.setView(layout);

        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    // The month comes straight from the picker, so it is 0-based.
                    mListener.ageDateSelected(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                }
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setLeftTopButton(R.string.app_general_cancel, onCancelClickListener);
        builder.seRightTopButton(R.string.app_general_ok, onOkClickListener);

        AlertDialog dialog = builder.create();
        if (mDescription != null)
            mDescriptionTextView.setText(mDescription);
        dialog.show();



        // Fills the steppers from the picker's starting date.
        updateAgeFieldsFromDatePicker();

        return dialog;
    }

    /**
     * In date mode the year range is found by stepping back MAX_AGE years and then forward 2 *
     * MAX_AGE. For a current year Y, that gives Y-200 to Y+200.
     */
    private void setupInputFields() {
        if (isAgeMode()) {
            mDayOld.setMinValue(0);
            mDayOld.setMaxValue(31);
            mMonthOld.setMinValue(0);
            mMonthOld.setMaxValue(11);
            mYearOld.setMinValue(0);
            mYearOld.setMaxValue(MAX_AGE);
        } else {
            mDayOld.setMinValue(1);
            mDayOld.setMaxValue(31);
            mMonthOld.setMinValue(1);
            mMonthOld.setMaxValue(12);
            Calendar minDate = Calendar.getInstance();
            minDate.add(Calendar.YEAR, -MAX_AGE);
            mYearOld.setMinValue(minDate.get(Calendar.YEAR));
            minDate.add(Calendar.YEAR, 2 * MAX_AGE);
            mYearOld.setMaxValue(minDate.get(Calendar.YEAR));
        }
    }

    private void updateDatePicker() {
        // Blocks the echo while updateDate below fires the picker callback.
        mShouldUpdateAgeFields = false;
        int year = mYearOld.getValue().intValue();
        int month = mMonthOld.getValue().intValue();
        int day = mDayOld.getValue().intValue();

        if (isAgeMode()) {
            Calendar calendar = Calendar.getInstance();
            // Subtracts years, then months, then days from now. For 1 year, 2 months and 3 days,
            // the result is that far before the current moment.
            calendar.add(Calendar.YEAR, -year);
            calendar.add(Calendar.MONTH, -month);
            calendar.add(Calendar.DAY_OF_MONTH, -day);

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // The stepper month is 1-based and the picker month is 0-based. Day 31 with month 2
            // becomes month 1, with the day clamped to that month's length.
            month--;
            day = Math.min(day, DateUtil.getDaysInMonth(year, month));
            // Turning the flag back on before updateDate lets the callback refresh the day
            // stepper's maximum for the new month.
            mShouldUpdateAgeFields = true;
        }

        mDatePicker.updateDate(year, month, day);
        mShouldUpdateAgeFields = true;
    }

    private void updateAgeFieldsFromDatePicker() {
        int year = mDatePicker.getYear();
        int month = mDatePicker.getMonth();
        int day = mDatePicker.getDayOfMonth();

        // Age mode turns the picked date into the elapsed years, months and days up to now.
        if (isAgeMode()) {
            Calendar birthDate = Calendar.getInstance();
            birthDate.set(year, month, day);

            Calendar currDate = Calendar.getInstance();
            DateUtil.DatePeriod datePart = DateUtil.getElapsedPeriod(birthDate, currDate);

            mDayOld.setValue(datePart.days);
            mMonthOld.setValue(datePart.months);
            mYearOld.setValue(datePart.years);
        } else {
            mDayOld.setValue(day);
            mMonthOld.setValue(month + 1);
            mYearOld.setValue(year);

            // The day stepper cannot go past the picked month's length.
            mDayOld.setMaxValue(DateUtil.getDaysInMonth(year, month));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {

    }

    @Override
    public void onFormItemEndEditing(FormItem item) {
        // The picker updates only when a stepper finishes editing, not on each value change.
        updateDatePicker();
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean isVisible) {

    }
}
