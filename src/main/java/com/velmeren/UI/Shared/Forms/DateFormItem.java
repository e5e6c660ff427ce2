/*
 * A form row that holds a Date, shows it as text in a title/value row, and edits it in one of four
 * ways: inline date/time spinners in an expandable container, a time popup, a Material calendar
 * popup, or a birth-date dialog. Picker callbacks do not write the value directly. They cache the
 * picked date or time part and post a delayed runnable on a main-thread handler, so a burst of
 * spinner changes ends in a single setValue after 500 ms. invalidateView rebuilds the text and
 * picker positions from the value, and it raises mInvalidating so its own picker updates are not
 * fed back as edits. Before showing the calendar popup, findAvailableDate and isSelectable choose
 * a starting day that fits the min/max bounds, the enabled week days and the list of available
 * dates, compared as UTC start-of-day millis.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.Specific.CustomTimePickerDialog;
import com.velmeren.UI.Shared.Forms.Validation.WeekDayValidator;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;


import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every editing path ends in onDateChanged or onTimeChanged: the inline pickers, the Material and
 * time popups through their listener fields, and the birth-date dialog through ageDateSelected.
 */
public class DateFormItem extends TitleValueFormItem<Date> implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, BirthDatePickerDialog.AgeListener {

    private boolean mShowHours;
    private boolean mShowDate;
    /**
     * Step of the minute spinner. The spinner works in step indexes, so real minutes equal the
     * index times this value. setMinutesInterval keeps it at 1 or more, which protects the
     * divisions in invalidateView and showTimePopup.
     */
    private int mMinutesInterval;

    /**
     * Epoch millis, with null meaning no bound. The bounds go to the inline picker when set and
     * again on each click, and to the calendar popup when it opens.
     */
    private Long mMinDate;
    private Long mMaxDate;

    private boolean mIsExpanded;
    private TextView mValueTextView;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private View mTitleValueContainer;
    private View mDateTimeContainer;
    /**
     * When true, the inline container stays hidden and a click on the row opens
     * CustomTimePickerDialog instead.
     */
    private boolean mShowTimeInPopup;
    private boolean mSelectOnlyDate;
    private boolean mShowTodayButton;
    private boolean mAgeMode;
    private boolean mShowDateInput;
    private boolean mIsExpirationDate;
    private boolean mIsRelatedFormat;
    public boolean mIsDeleteMode;
    /**
     * -1 means the datePickerStyle attribute was absent, and the calendar popup then keeps its own
     * theme.
     */
    private int mThemeResId;

    /**
     * Null or empty means no week-day restriction in the calendar popup.
     */
    @Nullable
    private List<Integer> mEnabledWeekDays;

    /**
     * Null or empty means every day is allowed. Otherwise only these days, normalised to UTC start
     * of day, pass AvailableDatesValidator.
     */
    @Nullable
    private List<Date> mAvailableDates;

    @Nullable
    private String mBirthdayDialogDescription;

    /**
     * Held weakly so this view does not keep the FragmentManager alive. Both dialogs are skipped
     * and logged once it has been cleared.
     */
    private WeakReference<FragmentManager> mFragmentManager;

    public DateFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.DateFormItem, 0, 0);
        // No attribute exists for the interval, so it starts at one-minute steps.
        mMinutesInterval = 1;
        mValueTextView = findViewById(com.velmeren.R.id.valueTextView);
        mDatePicker = findViewById(com.velmeren.R.id.date_picker);
        mTimePicker = findViewById(com.velmeren.R.id.time_picker);
        mTitleValueContainer = findViewById(com.velmeren.R.id.title_value_container);
        mDateTimeContainer = findViewById(com.velmeren.R.id.date_time_container);
        mAccessoryView = findViewById(com.velmeren.R.id.accessoryView);
        mDeleteButton = findViewById(com.velmeren.R.id.deleteButton);
        mAgeTextView = findViewById(com.velmeren.R.id.ageTextView);
        mShowHours = arr.getBoolean(R.styleable.DateFormItem_showHours, true);
        mShowDate = arr.getBoolean(R.styleable.DateFormItem_showDate, true);
        mSelectOnlyDate = arr.getBoolean(R.styleable.DateFormItem_selectOnlyDate, false);
        mShowTodayButton = arr.getBoolean(R.styleable.DateFormItem_showTodayButton, false);
        mShowDateInput = arr.getBoolean(R.styleable.DateFormItem_showDateInput, false);
        mBirthdayDialogDescription = arr.getString(R.styleable.DateFormItem_dateInputTitle);
        // Age mode has a visible effect only together with showDateInput; the age text needs both
        // flags.
        mAgeMode = arr.getBoolean(R.styleable.DateFormItem_isAgeMode, true);
        mIsExpirationDate = arr.getBoolean(R.styleable.DateFormItem_isExpirationDate, false);
        mIsExpanded = arr.getBoolean(R.styleable.DateFormItem_isExpanded, false);
        mIsDeleteMode = arr.getBoolean(R.styleable.DateFormItem_isDeleteMode, false);
        mIsRelatedFormat = arr.getBoolean(R.styleable.DateFormItem_isRelatedFormat, false);
        mThemeResId = arr.getResourceId(R.styleable.DateFormItem_datePickerStyle, -1);

        // The pickers are left out of the parent's state save, so a restored hierarchy does not
        // overwrite the positions that invalidateView derives from the value.
        mDatePicker.setSaveFromParentEnabled(false);
        mDatePicker.setSaveEnabled(true);
        mTimePicker.setSaveFromParentEnabled(false);
        mTimePicker.setSaveEnabled(true);
        mTitleValueContainer.setOnClickListener(this);
        if (mDeleteButton != null) mDeleteButton.setOnClickListener(this);

        // All attributes are read above; arr must not be used after recycle.
        arr.recycle();
    }

    /**
     * A FragmentManager must be set before either dialog can show.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = new WeakReference<>(fragmentManager);
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager == null ? null : mFragmentManager.get();
    }

    public void setShowTodayButton(boolean showTodayButton) {
        mShowTodayButton = showTodayButton;
    }

    /**
     * Like setShowTodayButton, setShowDateInput, setAgeMode and setRelatedFormat, this does not
     * refresh the view. The new setting is read the next time it is used.
     */
    public void setAvailableDates(@Nullable List<Date> dates) {
        mAvailableDates = dates;
    }

    public void setEnabledWeekDays(@Nullable List<Integer> weekDays) {
        mEnabledWeekDays = weekDays;
    }

    public boolean shouldShowDateInput() {
        return mShowDateInput;
    }

    public void setBirthdayDialogDescription(@Nullable String dialogDescription) {
        mBirthdayDialogDescription = dialogDescription;
    }

    public void setShowDateInput(boolean showDateInput) {
        mShowDateInput = showDateInput;
    }

    public void setAgeMode(boolean ageMode) {
        mAgeMode = ageMode;
    }

    public boolean isAgeMode() {
        return mAgeMode;
    }

    public void setMinutesInterval(int minutesInterval) {
        // For example, 0 or -5 becomes 1. invalidateMinutesInterval then reconfigures the time
        // spinner.
        mMinutesInterval = Math.max(1, minutesInterval);
        invalidateMinutesInterval();
    }

    public boolean isExpirationDate() {
        return mIsExpirationDate;
    }

    public void setIsExpirationDate(boolean isExpirationDate) {
        mIsExpirationDate = isExpirationDate;
        invalidateView();
    }

    public boolean isRelatedFormat() {
        return mIsRelatedFormat;
    }

    public void setRelatedFormat(boolean isRelatedFormat) {
        mIsRelatedFormat = isRelatedFormat;
    }

    public boolean isShowHours() {
        return mShowHours;
    }

    public void setShowHours(boolean showHours) {
        mShowHours = showHours;
        invalidateView();
    }

    public boolean isShowDate() {
        return mShowDate;
    }

    public void setShowDate(boolean isShowDate) {
        mShowDate = isShowDate;
        invalidateView();
    }

    public boolean isSelectOnlyDate() {
        return mSelectOnlyDate;
    }

    public void setSelectOnlyDate(boolean selectOnlyDate) {
        mSelectOnlyDate = selectOnlyDate;
        invalidateView();
    }

    private OnDeleteListener mDeleteListener;

    public void setOnDeleteListener(@Nullable OnDeleteListener listener) {
        mDeleteListener = listener;
    }

    public OnDeleteListener getDeleteListener() {
        return mDeleteListener;
    }

    public void setDeleteMode(boolean isDeleteMode) {
        setDeleteMode(isDeleteMode, null);
    }

    /**
     * The listener is replaced on every call. The one-argument overload passes null, which clears
     * any listener set through setOnDeleteListener.
     */
    public void setDeleteMode(boolean isDeleteMode, @Nullable OnDeleteListener deleteListener) {
        mIsDeleteMode = isDeleteMode;
        mDeleteListener = deleteListener;
        invalidateView();
    }

    public boolean isDeleteModeEnabled() {
        return mIsDeleteMode;
    }

    public boolean isExpanded() { return mIsExpanded; }
    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
        invalidateView();
    }

    /**
     * Only the pickers are bounded; the current value is not clamped here.
     */
    public void setMinDate(long minDate) {
        mMinDate = minDate;
        if (mDatePicker != null) mDatePicker.setMinDate(mMinDate);
    }

    public void setMaxDate(long maxDate) {
        mMaxDate = maxDate;
        if (mDatePicker != null) mDatePicker.setMaxDate(mMaxDate);
    }

    private Date mDefaultDate;

    public Date getDefaultDate() {
        return mDefaultDate;
    }

    public void setDefaultDate(Date date) {
        mDefaultDate = date;
        invalidateView();
    }

    private MaterialGlyphView mAccessoryView;
    private Button mDeleteButton;
    private TextView mAgeTextView;
    /**
     * Applied to the accessory glyph only while the row is collapsed. When expanded the glyph
     * rotation is 0.
     */
    public float accessoryRotation = 0f;

    public void setShowTimeInPopup(boolean showTimeInPopup) { mShowTimeInPopup = showTimeInPopup; }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        TextView valueTextView = mValueTextView;
        // Returns early in the layout editor preview, or when the value view was not found in the
        // layout.
        if (valueTextView == null || valueTextView.isInEditMode()) return;

        // While this is set, onDateChanged and onTimeChanged ignore calls, so the picker updates
        // below do not schedule a write back into the value.
        mInvalidating = true;
        Calendar c = getCalendar();
        boolean isToday = DateUtil.isOnTheSameDay(DateUtil.now(), c.getTime());
        // The relative format applies only when the displayed day is today. For example, today
        // with hours shown gives the localized "today" string, a comma and the formatted time.
        boolean useDaysFormat = isRelatedFormat() && isToday;

        // The flags are built up step by step. With date and hours shown and no expiration mode,
        // the result is SHOW_YEAR|ABBREV_MONTH|SHOW_DATE|SHOW_TIME. Expiration mode leaves only
        // year and abbreviated month, and that text is replaced further down.
        int dateFormat = 0;
        if (!useDaysFormat && (isShowDate() || isExpirationDate())) {
            dateFormat |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
            if (!isExpirationDate()) {
                dateFormat |= DateUtils.FORMAT_SHOW_DATE;
            }
        }
        if (isShowHours() && !isExpirationDate()) {
            dateFormat |= DateUtils.FORMAT_SHOW_TIME;
        }

        // Formatting runs even with a null value, using the fallback day from getCalendar, but the
        // text is cleared below in that case.
        String value = LocalizationManager.formatDate(c.getTime(), dateFormat);

        if (useDaysFormat) {
            value = LocalizationManager.getString(com.velmeren.R.string.quick_date_today);
            if (isShowHours()) {
                value = String.format(
                        "%s, %s",
                        value,
                        LocalizationManager.formatDate(c.getTime(), DateUtils.FORMAT_SHOW_TIME));
            }
        }

        if (isExpirationDate()) {
            // Expiration dates are month/year only, so the day spinner is hidden
            int dayOfMonthId = getResources().getIdentifier("day", "id", "android");
            mDatePicker.findViewById(dayOfMonthId).setVisibility(View.GONE);
            // Expiration mode ignores the locale formatting above and uses the fixed two-digit
            // month, slash, four-digit year pattern.
            value = sDateFormat.format(c.getTime());
        } else {
            View dayOfMonthView = mDatePicker.findViewById(getResources().getIdentifier("day", "id", "android"));
            if (dayOfMonthView != null) dayOfMonthView.setVisibility(View.VISIBLE);
        }

        Date currentDate = getValue();
        // With no value the text stays empty, while the pickers still show the default date or
        // now.
        mValueTextView.setText(currentDate != null ? value : null);

        // DatePicker months start at 0, the same as Calendar.MONTH. onDateChanged adds 1 before
        // building the date.
        mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), this);

        // The listener is detached while hour and minute are set, so these calls schedule no
        // update even apart from mInvalidating.
        mTimePicker.setOnTimeChangedListener(null);
        mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        // The minute picker shows interval steps, not raw minutes
        mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE) / mMinutesInterval);
        mTimePicker.setOnTimeChangedListener(this);

        // The time spinner is shown only with hours on, not date-only selection and not expiration
        // mode.
        mTimePicker.setVisibility(isShowHours() && !isSelectOnlyDate() && !isExpirationDate() ? View.VISIBLE : View.GONE);
        mDatePicker.setVisibility(isShowDate() || isExpirationDate() ? View.VISIBLE : View.GONE);

        // The age is written as " (age)" after the value, and only when date input and age mode
        // are both on and a value exists.
        if (shouldShowDateInput() && isAgeMode() && currentDate != null) {
            String age = DateUtil.getFormattedAge(currentDate);
            mAgeTextView.setText(String.format(" (%s)", age));
        } else {
            mAgeTextView.setText(null);
        }
        mAgeTextView.setVisibility(shouldShowDateInput() && isAgeMode() ? View.VISIBLE : View.GONE);


        mValueTextView.setEnabled(isInEditableState());
        mDatePicker.setEnabled(isInEditableState());
        mTimePicker.setEnabled(isInEditableState());
        invalidateExpandedState();

        if (mDeleteButton != null) {
            mDeleteButton.setVisibility(isDeleteModeEnabled() ? View.VISIBLE : View.GONE);
            mDeleteButton.setEnabled(isInEditableState());
        }

        // The flag is cleared only after every picker update above, so none of them reach the
        // change callbacks.
        mInvalidating = false;
    }

    /**
     * The inline container is visible only when expanded and not in popup mode. The arrow points
     * down when expanded; when collapsed it points right, turned by accessoryRotation. It is
     * hidden when read-only or in popup mode.
     */
    private void invalidateExpandedState() {
        mDateTimeContainer.setVisibility(isExpanded() && !mShowTimeInPopup ? View.VISIBLE : View.GONE);
        mValueTextView.setGravity(mShowTimeInPopup ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        mAccessoryView.setVisibility(isReadOnly() || mShowTimeInPopup ? View.GONE : View.VISIBLE);
        mAccessoryView.setText(isExpanded() ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right);
        mAccessoryView.setRotation(isExpanded() ? 0f : accessoryRotation);
    }

    public void setAccessoryRotation(float accessoryRotation) {
        this.accessoryRotation = accessoryRotation;
        invalidateView();
    }

    @Override
    protected int getLayoutResourceId() {
        return com.velmeren.R.layout.form_item_date;
    }

    private boolean mInvalidating = false;

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        if (mInvalidating)
            return;

        // The month arrives 0-based and DateUtil.of takes it 1-based. Only this cached day is
        // kept; the runnable later merges it into the value's time of day.
        mDateCache = DateUtil.of(year, (month + 1), day);
        // Throttle: if three days are scrolled within half a second, each call cancels the pending
        // runnable, so only the last cached day is applied, 500 ms after the last change.
        mThrottlingHandler.removeCallbacks(mDateUpdateRunnable);
        mThrottlingHandler.postDelayed(mDateUpdateRunnable, UI_UPDATE_DELAY);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        if (mInvalidating)
            return;

        // The minute argument is a step index. With a 15-minute interval, index 3 gives 45
        // minutes; invalidateView maps 47 back to index 3 the same way.
        mTimeCache = DateUtil.of(hour, mMinutesInterval * minute);
        mThrottlingHandler.removeCallbacks(mTimeUpdateRunnable);
        mThrottlingHandler.postDelayed(mTimeUpdateRunnable, UI_UPDATE_DELAY);
    }

    @Override
    public void onClick(View view) {
        // The delete button is handled before anything else and never toggles expansion.
        if (view == mDeleteButton) {
            if (mDeleteListener != null) {
                mDeleteListener.onDelete();
            }
            return;
        }

        // Date-only setups open a dialog instead of expanding. For example, showDate on, showHours
        // on and selectOnlyDate off fails this test and falls through to the inline expand path.
        if (isInEditableState() && isShowDate() && !isExpirationDate()
                && (!isShowHours() || isSelectOnlyDate())) {
            if (shouldShowDateInput()) {
                showBirthDatePickerDialog();
            } else {
                showCalendarPopup();
            }
            return;
        }

        // The bounds are applied again on each click, because the picker's limits are not
        // re-derived in invalidateView.
        if (mMinDate != null) mDatePicker.setMinDate(mMinDate);
        if (mMaxDate != null) mDatePicker.setMaxDate(mMaxDate);

        // The toggle reads the container's real visibility. In popup mode the container is always
        // gone, so every click counts as opening and shows the time popup.
        mIsExpanded = mDateTimeContainer.getVisibility() != View.VISIBLE;

        // The default date is seeded only when opening a row that has no value.
        if (mIsExpanded && getValue() == null && getDefaultDate() != null) {
            setValue(getDefaultDate());
        }

        // When not editable, mIsExpanded still flips, but the visuals are not refreshed here.
        if (isInEditableState()) {
            invalidateExpandedState();
        }

        if (mIsExpanded && isInEditableState()) {
            if (mShowTimeInPopup) {
                showTimePopup();
            } else {
                notifyListenerOfStartEditing();
            }
        }
    }

    /**
     * Sends the Material popup's pick through onDateChanged, so it gets the same month shift and
     * throttle as the inline picker.
     */
    private final MaterialDatePickerDialog.OnDateSetListener mMaterialDatePickerDialogDateSetListener =
            (year, month, dayOfMonth) -> onDateChanged(null, year, month, dayOfMonth);

    private void showCalendarPopup() {
        FragmentManager fragmentManager = getFragmentManager();
        // A dialog fragment cannot be committed after state has been saved, so the popup is
        // skipped and only logged.
        if (fragmentManager == null || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
            LogManager.log("FragmentManager is not set or already destroyed, cannot show MaterialDatePicker.");
            return;
        }
        // A UTC calendar is used so the selected day lines up with the UTC start-of-day millis
        // that the validators compare.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (getValue() != null) {
            c.setTime(getValue());
        } else if (getDefaultDate() != null) {
            c.setTime(getDefaultDate());
        }

        // The today button is offered only if mShowTodayButton is set and today's UTC start of day
        // passes both validators; a null validator counts as passing.
        long now = DateUtil.utcStartOfDayMillis();
        WeekDayValidator weekDayValidator =
                mEnabledWeekDays != null && !mEnabledWeekDays.isEmpty() ? new WeekDayValidator(mEnabledWeekDays) : null;
        AvailableDatesValidator dateValidator =
                mAvailableDates != null && !mAvailableDates.isEmpty() ? new AvailableDatesValidator(mAvailableDates) : null;
        boolean isValidToday = dateValidator == null || dateValidator.isValid(now);
        boolean showTodayButton = isValidToday && (weekDayValidator == null || weekDayValidator.isValid(now));

        // The selection may move to another day before the popup opens, and the year, month and
        // day are then read from the UTC calendar.
        long selection = c.getTimeInMillis();
        selection = findAvailableDate(selection, dateValidator, weekDayValidator);
        c.setTimeInMillis(selection);

        MaterialDatePickerDialog datePicker = new MaterialDatePickerDialog(fragmentManager,
                getContext(),
                mMaterialDatePickerDialogDateSetListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        if (mMinDate != null) {
            datePicker.setMinDate(mMinDate);
        }
        if (mMaxDate != null) {
            datePicker.setMaxDate(mMaxDate);
        }
        if (mThemeResId != -1) {
            datePicker.setThemeResId(mThemeResId);
        }

        datePicker.setShowTodayButton(mShowTodayButton && showTodayButton)
                .setAvailableDates(mAvailableDates)
                .setEnabledWeekDays(mEnabledWeekDays)
                .show();
    }

    /**
     * Tried in order: the current selection; the first entry of mAvailableDates, in list order,
     * that is selectable; otherwise a week-day search or the earliest listed date; and finally
     * clamping into the min/max bounds.
     */
    private long findAvailableDate(long selection,
                                   @Nullable AvailableDatesValidator dateValidator,
                                   @Nullable WeekDayValidator weekDayValidator) {
        if (isSelectable(selection, dateValidator, weekDayValidator)) {
            return selection;
        }
        boolean useAvailableDays = mAvailableDates != null && !mAvailableDates.isEmpty();
        if (useAvailableDays) {
            for (Date date : mAvailableDates) {
                long millis = date.getTime();
                if (isSelectable(millis, dateValidator, weekDayValidator)) {
                    return millis;
                }
            }
        }
        // The week-day search runs only without a date list. For example, a value on a disabled
        // week day with no listed dates moves to the first following day that passes the week-day
        // check.
        if (dateValidator == null && weekDayValidator != null) {
            selection = getNextAvailableWeekDay(selection, weekDayValidator);
        }
        // When a date list exists, the validator is non-null, so this picks the earliest listed
        // date even if that date fails the week-day check.
        if (dateValidator != null && useAvailableDays) {
            Date minAvailableDate = Collections.min(mAvailableDates);
            selection = minAvailableDate.getTime();
        }
        // Clamping runs last, so the result can land on a bound that fails the validators.
        if (mMinDate != null && selection < mMinDate) {
            selection = mMinDate;
        } else if (mMaxDate != null && selection > mMaxDate) {
            selection = mMaxDate;
        }
        return selection;
    }

    /**
     * Looks at most DayType.values().length days ahead and returns the UTC start of day of the
     * first match. With no match the selection is returned unchanged.
     */
    private long getNextAvailableWeekDay(long selection, @NonNull WeekDayValidator weekDayValidator) {
        Date dateFrom = new Date(selection);
        for (int i = 1; i <= DateUtil.DayType.values().length; i++) {
            Date nextDate = DateUtil.addDaysToDate(dateFrom, i);
            long nextDay = DateUtil.utcStartOfDayMillis(nextDate);
            if (isSelectable(nextDay, null, weekDayValidator)) {
                return nextDay;
            }
        }
        return selection;
    }

    /**
     * Bounds are compared against the raw millis, and validators against that day's UTC start. A
     * null validator lets every day pass.
     */
    private boolean isSelectable(long millis,
                                 @Nullable AvailableDatesValidator dateValidator,
                                 @Nullable WeekDayValidator weekDayValidator) {
        if (mMinDate != null && millis < mMinDate) {
            return false;
        }
        if (mMaxDate != null && millis > mMaxDate) {
            return false;
        }
        long dateUTC = DateUtil.utcStartOfDayMillis(new Date(millis));
        if (weekDayValidator != null && !weekDayValidator.isValid(dateUTC)) {
            return false;
        }
        return dateValidator == null || dateValidator.isValid(dateUTC);
    }

    /**
     * Takes the local-time calendar from getCalendar. The picked day comes back through
     * ageDateSelected.
     */
    private void showBirthDatePickerDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
            LogManager.log("FragmentManager is not set or already destroyed, cannot show BirthDatePickerDialog.");
            return;
        }
        Calendar c = getCalendar();
        BirthDatePickerDialog birthDatePickerDialog = new BirthDatePickerDialog();
        birthDatePickerDialog.setCalendar(c);
        birthDatePickerDialog.setListener(this);
        birthDatePickerDialog.setDescription(mBirthdayDialogDescription);
        birthDatePickerDialog.setAgeMode(isAgeMode());
        birthDatePickerDialog.show(fragmentManager, BirthDatePickerDialog.class.getName());
    }

    /**
     * The dialog gets the minute as a step index plus the interval. Its result comes back through
     * onTimeChanged, which multiplies the index again.
     */
    private void showTimePopup() {
        Calendar c = getCalendar();
        CustomTimePickerDialog dlg = new CustomTimePickerDialog(getContext(),
                mTimePickerDialogSetListener,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE) / mMinutesInterval,
                mMinutesInterval);
        dlg.show();
    }

    private final CustomTimePickerDialog.OnTimeSetListener mTimePickerDialogSetListener = this::onTimeChanged;

    /**
     * Falls back from the value to the default date to now, in the device's default time zone.
     */
    private Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        if (getValue() != null) {
            c.setTime(getValue());
        } else if (getDefaultDate() != null) {
            c.setTime(getDefaultDate());
        } else {
            c.setTime(DateUtil.now());
        }
        return c;
    }

    private void invalidateMinutesInterval() {
        if (mTimePicker == null) return;

        AssetManager.configureTimePickerInterval(mTimePicker, this.mMinutesInterval);
    }

    /**
     * Both runnables post to the main looper and are cancelled separately, so a pending date
     * change and a pending time change are both applied.
     */
    private final Handler mThrottlingHandler = new Handler(Looper.getMainLooper());
    private static final long UI_UPDATE_DELAY = 500;

    /**
     * The runnables read getValue when they run, so each merges its cached part into whatever the
     * value is at that moment.
     */
    private final Runnable mTimeUpdateRunnable = () -> setValue(DateUtil.setSameTime(getValue(), this.mTimeCache));
    private final Runnable mDateUpdateRunnable = () -> setValue(DateUtil.setSameDate(getValue(), this.mDateCache));

    /**
     * Fixed to the US locale, so the month/year digits do not follow the app's language.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("MM/yyyy", Locale.US);

    private Date mTimeCache;
    private Date mDateCache;

    public interface OnDeleteListener {
        void onDelete();
    }

    @Override
    public void ageDateSelected(int year, int monthOfYear, int dayOfMonth) {
        onDateChanged(null, year, monthOfYear, dayOfMonth);
    }

    /**
     * Allows only days whose UTC start-of-day millis appear in the set. isValid needs an exact
     * match, so callers must pass normalised start-of-day millis, as isSelectable and
     * showCalendarPopup do.
     */
    public static class AvailableDatesValidator implements CalendarConstraints.DateValidator {

        private final Set<Long> enabledDays = new HashSet<>();

        public AvailableDatesValidator(@Nullable List<Date> availableDates) {
            if (availableDates == null || availableDates.isEmpty()) {
                return;
            }
            for (Date date : availableDates) {
                long dateUTC = DateUtil.utcStartOfDayMillis(date);
                enabledDays.add(dateUTC);
            }
        }

        @Override
        public boolean isValid(long date) {
            return enabledDays.contains(date);
        }

        /**
         * Reads back the array written by writeToParcel. A null array leaves the set empty, and an
         * empty set rejects every day.
         */
        private AvailableDatesValidator(Parcel parcel) {
            long[] data = parcel.createLongArray();
            if (data != null) {
                for (long item : data) {
                    enabledDays.add(item);
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The HashSet gives the values in no set order. This does not matter, because they are
            // read back into a set.
            long[] result = new long[enabledDays.size()];
            int i = 0;
            for (Long item : enabledDays) {
                result[i++] = item;
            }
            dest.writeLongArray(result);
        }

        public static final Parcelable.Creator<AvailableDatesValidator> CREATOR =
                new Parcelable.Creator<AvailableDatesValidator>() {

                    @Override
                    public AvailableDatesValidator createFromParcel(Parcel source) {
                        return new AvailableDatesValidator(source);
                    }

                    @Override
                    public AvailableDatesValidator[] newArray(int size) {
                        return new AvailableDatesValidator[size];
                    }
                };
    }
}
