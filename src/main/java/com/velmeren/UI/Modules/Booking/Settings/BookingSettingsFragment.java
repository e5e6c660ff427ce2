/*
 * Shows a form of booking calendar preferences, fills it from the Settings store, and writes each
 * edit back under a fixed key. onCreateView inflates the layout, finds every form row, and gives
 * the option rows their choices. onViewCreated then loads the stored values with the listener
 * detached, so that loading writes nothing back, and restores the listener afterwards.
 * onFormItemValueChanged matches the changed row by reference, saves its value, and for some rows
 * notifies the EventListener or sends a broadcast. invalidateView shows or hides the "from
 * previous" sub-options to match the two switches they depend on.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SeekBarFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Relies on FormFragment for the listener slot and for routing row changes into
 * onFormItemValueChanged; every stored value lives in Settings, so the fragment itself keeps no
 * preference state beyond its row references.
 */
public class BookingSettingsFragment extends FormFragment {
    /**
     * Used both as the Settings key for the "working today only" switch and in the change callback
     * that follows it.
     */
    public static final String BOOKING_SHOW_ONLY_WORKING_EMPLOYEES = "BOOKING_SHOW_ONLY_WORKING_EMPLOYEES";
    public static final String SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION_VALUE_CHANGED = "SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION_VALUE_CHANGED";
    public static final String TIME_SLOT_MODE_VALUE_CHANGED = "TIME_SLOT_MODE_VALUE_CHANGED";

    /**
     * Settings keys; each is paired with one form row in onViewCreated (read) and
     * onFormItemValueChanged (write), so renaming a key orphans previously saved values.
     */
    public static final String TIME_SLOT_MODE = "TIME_SLOT_MODE";
    public static final String SERVICE_PROVIDER_MATCH_REQUIRED = "SERVICE_PROVIDER_MATCH_REQUIRED";
    public static final String SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION = "SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION";
    public static final String PRICE_FROM_PREVIOUS = "PRICE_FROM_PREVIOUS";
    public static final String TIME_FROM_PREVIOUS = "TIME_FROM_PREVIOUS";
    public static final String ONLY_FOR_HIGHER_PRICE_FROM_PREVIOUS = "ONLY_FOR_HIGHER_PRICE_FROM_PREVIOUS";
    public static final String ONLY_FOR_LONGER_TIME_FROM_PREVIOUS = "ONLY_FOR_LONGER_TIME_FROM_PREVIOUS";
    /**
     * Also used as the action of the broadcast sent when the tooltip switch changes.
     */
    public static final String ENABLE_TOOLTIP = "ENABLE_TOOLTIP";
    public static final String ENABLE_BOOKING_QUICK_ACTION = "ENABLE_BOOKING_QUICK_ACTION";
    public static final String ALWAYS_SHOW_CHECKOUT_NOW = "ALWAYS_SHOW_CHECKOUT_NOW";
    public static final String MANDATORY_NOTES_REVIEW = "MANDATORY_NOTES_REVIEW";
    public static final String BOOKING_CALENDAR_GRID_SCALE = "BOOKING_CALENDAR_GRID_SCALE";
    public static final String BOOKING_CALENDAR_GRID_SCALE_HORIZONTAL = "BOOKING_CALENDAR_GRID_SCALE_HORIZONTAL";
    public static final String BOOKING_CALENDAR_GRID_DARKNESS = "BOOKING_CALENDAR_GRID_DARKNESS";
    public static final String BOOKING_CALENDAR_NOWLINE_THICKNESS = "BOOKING_CALENDAR_NOWLINE_THICKNESS";
    public static final String ENABLE_BOOKING_BOARD_MODE = "ENABLE_BOOKING_BOARD_MODE";
    public static final String BOOKING_SHOW_DEPARTMENT = "BOOKING_SHOW_DEPARTMENT";
    public static final String BOOKING_SHOW_EMPLOYEE = "BOOKING_SHOW_EMPLOYEE";
    public static final String BOOKING_SHOW_CANCELLED_APPOINTMENTS = "BOOKING_SHOW_CANCELLED_APPOINTMENTS";
    public static final String FAMILY_BOOKING_STATUS_BEHAVIOR = "FAMILY_BOOKING_STATUS_BEHAVIOR";
    public static final String ENABLE_BOOKING_STATISTICS_IN_REQUIRE_APPROVAL_DIALOG = "ENABLE_BOOKING_STATISTICS_IN_REQUIRE_APPROVAL_DIALOG";

    /**
     * Fallbacks passed to Settings reads; keys read with the one-argument getBool take whatever
     * default Settings applies instead.
     */
    public static final boolean DEFAULT_SHOW_ONLY_WORKING_EMPLOYEES = true;
    public static final boolean DEFAULT_TIME_SLOT_MODE = true;
    public static final boolean DEFAULT_PROVIDER_MATCH_REQUIRED = true;
    public static final boolean DEFAULT_BOOKING_QUICK_ACTION = true;
    public static final boolean DEFAULT_BOOKING_BOARD_MODE = true;
    public static final boolean DEFAULT_SHOW_CANCELLED_APPOINTMENTS = false;
    public static final boolean DEFAULT_SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION = true;
    public static final int DEFAULT_FAMILY_BOOKING_STATUS_BEHAVIOR_ID = 0;
    /**
     * Matches ThicknessLevel.Normal's value, so a missing setting resolves to Normal.
     */
    public static final int DEFAULT_NOWLINE_THICKNESS = 1;
    /**
     * Used for both the vertical and horizontal grid scale; it lies within the 0..99 range set on
     * the seek bars.
     */
    public static final int DEFAULT_GRID_SCALE = 50;
    public static final int DEFAULT_GRID_DARKNESS = 0;

    /**
     * Row references filled in onCreateView; onFormItemValueChanged compares the changed item
     * against them with ==, so each must be the same instance the form reports.
     */
    private SwitchFormItem mShowOnlyWorkingTodayItem;
    private OptionFormItem mDepartmentItem;
    private OptionFormItem mEmployeeItem;
    private SwitchFormItem mTimeSlotItem;
    private SwitchFormItem mPriceFromPreviousItem;
    private SwitchFormItem mTimeFromPreviousItem;
    private SwitchFormItem mOnlyForHigherPriceFromPreviousItem;
    private SwitchFormItem mOnlyForLongerTimeFromPreviousItem;
    private SwitchFormItem mServiceProviderMatchRequiredItem;
    private SwitchFormItem mCheckoutNowItem;
    private SwitchFormItem mMandatoryNotesReviewItem;
    private SwitchFormItem mEnableTooltipItem;
    private SwitchFormItem mQuickActionItem;
    private SwitchFormItem mBookingBoardModeItem;
    /**
     * Seek bars for grid row height (BOOKING_CALENDAR_GRID_SCALE), column width (the horizontal
     * scale key) and grid darkness.
     */
    private SeekBarFormItem mHourHeightItem;
    private SeekBarFormItem mColumnWidthItem;
    private SeekBarFormItem mDarknessItem;
    private OptionFormItem mNowLineThickness;
    private SwitchFormItem mShowCancelledAppointmentsItem;
    private SwitchFormItem mAlertsOnlyForThisLocation;
    private OptionFormItem mFamilyBookingStatusItem;
    private SwitchFormItem mBookingStatisticsItem;

    // region Fragment initialization
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each findViewById result is cast straight to its form type, so a layout row of another
        // class would throw ClassCastException here.
        View view = inflater.inflate(R.layout.fragment_booking_settings, container, false);

        mDepartmentItem = (OptionFormItem) view.findViewById(R.id.departments_item);
        mEmployeeItem = (OptionFormItem) view.findViewById(R.id.employee_item);
        mShowOnlyWorkingTodayItem = (SwitchFormItem) view.findViewById(R.id.show_only_working_today_item);
        mShowCancelledAppointmentsItem = (SwitchFormItem) view.findViewById(R.id.show_cancelled_appts_item);
        mAlertsOnlyForThisLocation = (SwitchFormItem) view.findViewById(R.id.alerts_only_current_location_item);
        mTimeSlotItem = (SwitchFormItem) view.findViewById(R.id.time_slot_item);
        mHourHeightItem = (SeekBarFormItem) view.findViewById(R.id.hour_height_item);
        mColumnWidthItem = (SeekBarFormItem) view.findViewById(R.id.column_width_item);
        mDarknessItem = (SeekBarFormItem) view.findViewById(R.id.darkness_item);
        mNowLineThickness = (OptionFormItem) view.findViewById(R.id.nowLineThickness_item);
        mPriceFromPreviousItem = (SwitchFormItem) view.findViewById(R.id.price_from_previous_item);
        mTimeFromPreviousItem = (SwitchFormItem) view.findViewById(R.id.time_from_previous_item);
        mFamilyBookingStatusItem = (OptionFormItem) view.findViewById(R.id.family_booking_status_item);
        mCheckoutNowItem = (SwitchFormItem) view.findViewById(R.id.checkout_now_item);
        mOnlyForHigherPriceFromPreviousItem = (SwitchFormItem) view.findViewById(R.id.only_for_higher_price_from_previous_item);
        mOnlyForLongerTimeFromPreviousItem = (SwitchFormItem) view.findViewById(R.id.only_for_longer_time_from_previous_item);
        mServiceProviderMatchRequiredItem = (SwitchFormItem) view.findViewById(R.id.service_provider_match_required_item);
        mMandatoryNotesReviewItem = (SwitchFormItem) view.findViewById(R.id.notes_review_item);
        mEnableTooltipItem = (SwitchFormItem) view.findViewById(R.id.enable_tooltip_item);
        mQuickActionItem = (SwitchFormItem) view.findViewById(R.id.quick_action_item);
        mBookingBoardModeItem = (SwitchFormItem) view.findViewById(R.id.board_mode_item);
        mBookingStatisticsItem = (SwitchFormItem) view.findViewById(R.id.show_appts_statistic_item);

        // Maximums are set here, before onViewCreated assigns stored values, so values up to 99
        // fit the bar when loaded.
        mHourHeightItem.setMaxValue(99);
        mColumnWidthItem.setMaxValue(99);
        mDarknessItem.setMaxValue(99);
        // The department row is hidden when no booking groups exist, but its options are still set
        // so setValue in onViewCreated has a list to match against.
        List<DBBookingGroups> bookingGroups = DBBookingGroups.getGroups();
        mDepartmentItem.setOptionsModels(bookingGroups);
        mDepartmentItem.setHidden(bookingGroups.isEmpty());
        mEmployeeItem.setOptionsModels(DBEmployee.getSalesPersonsForCurrentUser());

        // Copied into an ArrayList because setOptionsModels takes a List and Arrays.asList gives a
        // fixed-size view.
        mNowLineThickness.setOptionsModels(new ArrayList<>(Arrays.asList(ThicknessLevel.values())));
        mFamilyBookingStatusItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBBooking.FamilyBookingStatusBehavior.values())));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The early return on a null listener in onFormItemValueChanged is what makes detaching it
        // suppress writes: each setValue below may raise a change event, and without this it would
        // save the value just read and fire callbacks before the host is ready.
        EventListener listener = getListener();
        // Temporarily disable the listener to prevent handling changes
        // which happen during the initial view setup
        setListener(null);

        // Entity lookups for the department and employee filters; whatever Settings returns for a
        // missing key is handed straight to setValue.
        DBBookingGroups bookingGroupToShow = Settings.getEntity(BOOKING_SHOW_DEPARTMENT, DBBookingGroups.class);
        DBEmployee employeeToShow = Settings.getEntity(BOOKING_SHOW_EMPLOYEE, DBEmployee.class);
        int thickness = Settings.getInt(BOOKING_CALENDAR_NOWLINE_THICKNESS, DEFAULT_NOWLINE_THICKNESS);
        int defaultBehaviorId = Settings.getInt(FAMILY_BOOKING_STATUS_BEHAVIOR, DEFAULT_FAMILY_BOOKING_STATUS_BEHAVIOR_ID);

        // Order here matters only in that every row must be set before the listener is restored;
        // these calls and the ones down to the family status row all run with no listener
        // attached.
        mShowOnlyWorkingTodayItem.setValue(Settings.getBool(BOOKING_SHOW_ONLY_WORKING_EMPLOYEES, DEFAULT_SHOW_ONLY_WORKING_EMPLOYEES));
        mShowCancelledAppointmentsItem.setValue(Settings.getBool(BOOKING_SHOW_CANCELLED_APPOINTMENTS, DEFAULT_SHOW_CANCELLED_APPOINTMENTS));
        mAlertsOnlyForThisLocation.setValue(Settings.getBool(SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION, DEFAULT_SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION));
        mTimeSlotItem.setValue(Settings.getBool(TIME_SLOT_MODE, DEFAULT_TIME_SLOT_MODE));
        mPriceFromPreviousItem.setValue(Settings.getBool(PRICE_FROM_PREVIOUS));
        mTimeFromPreviousItem.setValue(Settings.getBool(TIME_FROM_PREVIOUS));
        mOnlyForHigherPriceFromPreviousItem.setValue(Settings.getBool(ONLY_FOR_HIGHER_PRICE_FROM_PREVIOUS));
        mOnlyForLongerTimeFromPreviousItem.setValue(Settings.getBool(ONLY_FOR_LONGER_TIME_FROM_PREVIOUS));
        mServiceProviderMatchRequiredItem.setValue(Settings.getBool(SERVICE_PROVIDER_MATCH_REQUIRED, DEFAULT_PROVIDER_MATCH_REQUIRED));
        mCheckoutNowItem.setValue(Settings.getBool(ALWAYS_SHOW_CHECKOUT_NOW));
        mMandatoryNotesReviewItem.setValue(Settings.getBool(MANDATORY_NOTES_REVIEW));
        mEnableTooltipItem.setValue(Settings.getBool(ENABLE_TOOLTIP));
        mQuickActionItem.setValue(Settings.getBool(ENABLE_BOOKING_QUICK_ACTION, DEFAULT_BOOKING_QUICK_ACTION));
        mBookingBoardModeItem.setValue(Settings.getBool(ENABLE_BOOKING_BOARD_MODE, DEFAULT_BOOKING_BOARD_MODE));
        mBookingStatisticsItem.setValue(Settings.getBool(ENABLE_BOOKING_STATISTICS_IN_REQUIRE_APPROVAL_DIALOG));
        mDepartmentItem.setValue(bookingGroupToShow);
        mEmployeeItem.setValue(employeeToShow);
        mHourHeightItem.setValue(Settings.getInt(BOOKING_CALENDAR_GRID_SCALE, DEFAULT_GRID_SCALE));
        mColumnWidthItem.setValue(Settings.getInt(BOOKING_CALENDAR_GRID_SCALE_HORIZONTAL, DEFAULT_GRID_SCALE));
        mDarknessItem.setValue(Settings.getInt(BOOKING_CALENDAR_GRID_DARKNESS, DEFAULT_GRID_DARKNESS));
        // A stored thickness outside 1..3 falls back to Normal through fromValue, e.g. 5 gives
        // Normal, so the option row always gets a valid level.
        mNowLineThickness.setValue(ThicknessLevel.fromValue(thickness));
        // Uses the stored behavior id, defaulting to 0, and maps it back to an enum constant for
        // the option row.
        mFamilyBookingStatusItem.setValue(DBBooking.FamilyBookingStatusBehavior.fromId(defaultBehaviorId));

        // Restore the listener after initializing the view
        setListener(listener);

        // Runs after the values are loaded so the dependent sub-options match the restored
        // switches; during loading the listener was null, so the change handler never called it.
        invalidateView();
    }

    private void invalidateView() {
        // Guards calls made when no view exists, since the row fields would then refer to views
        // that are not on screen.
        if (getView() == null) {
            return;
        }

        boolean isPriceFromPreviousEnabled = mPriceFromPreviousItem.getValue();
        boolean isTimeFromPreviousEnabled = mTimeFromPreviousItem.getValue();

        // Provider matching applies to either copy mode, so it stays visible while at least one of
        // the two switches is on.
        boolean showHigherPriceSubsetting = isPriceFromPreviousEnabled || isTimeFromPreviousEnabled;

        // Example: price on and time off shows "only higher price" and "provider match" and hides
        // "only longer time". Hidden rows keep their stored values; nothing here clears them.
        mOnlyForHigherPriceFromPreviousItem.setVisibility(isPriceFromPreviousEnabled ? View.VISIBLE : View.GONE);
        mOnlyForLongerTimeFromPreviousItem.setVisibility(isTimeFromPreviousEnabled ? View.VISIBLE : View.GONE);
        mServiceProviderMatchRequiredItem.setVisibility(showHigherPriceSubsetting ? View.VISIBLE : View.GONE);
    }
    // endregion

    // region Events handling
    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // The super call runs before the null check, so the base class sees every change,
        // including those during initial loading; only persistence and callbacks are skipped.
        super.onFormItemValueChanged(item, newValue);
        // With no listener attached, as during onViewCreated, no change is saved at all, not only
        // the notifications.
        if (getListener() == null) {
            return;
        }

        // Checks are independent ifs rather than else-ifs; since item matches at most one row
        // reference, exactly one branch acts per event.
        if (item == mShowOnlyWorkingTodayItem) {
            // newValue is unboxed to boolean, while the callback reads the row's current value;
            // both are expected to agree for a switch.
            Settings.putBool(BOOKING_SHOW_ONLY_WORKING_EMPLOYEES, (Boolean) newValue);
            getListener().onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(mShowOnlyWorkingTodayItem.getValue());
        }

        if (item == mShowCancelledAppointmentsItem) {
            Settings.putBool(BOOKING_SHOW_CANCELLED_APPOINTMENTS, (Boolean) newValue);
            getListener().onBookingSettingsShowCancelledAppointmentsValueChanged(mShowCancelledAppointmentsItem.getValue());
        }

        if (item == mAlertsOnlyForThisLocation) {
            Settings.putBool(SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION, (Boolean) newValue);
            getListener().onBookingSettingsShowAlertsValueChanged(mAlertsOnlyForThisLocation.getValue());
        }

        if (item == mTimeSlotItem) {
            Settings.putBool(TIME_SLOT_MODE, (Boolean) newValue);
            getListener().onBookingSettingsTimeSlotValueChanged(mTimeSlotItem.getValue());
        }

        // Both copy-from-previous switches re-run invalidateView so their sub-options appear or
        // disappear immediately.
        if (item == mPriceFromPreviousItem) {
            Settings.putBool(PRICE_FROM_PREVIOUS, (Boolean) newValue);
            invalidateView();
        }

        if (item == mTimeFromPreviousItem) {
            Settings.putBool(TIME_FROM_PREVIOUS, (Boolean) newValue);
            invalidateView();
        }

        // These switches and several below are only persisted; no listener callback exists for
        // them, so consumers must read Settings when they need the value.
        if (item == mOnlyForHigherPriceFromPreviousItem) {
            Settings.putBool(ONLY_FOR_HIGHER_PRICE_FROM_PREVIOUS, (Boolean) newValue);
        }

        if (item == mOnlyForLongerTimeFromPreviousItem) {
            Settings.putBool(ONLY_FOR_LONGER_TIME_FROM_PREVIOUS, (Boolean) newValue);
        }

        if (item == mServiceProviderMatchRequiredItem) {
            Settings.putBool(SERVICE_PROVIDER_MATCH_REQUIRED, (Boolean) newValue);
        }

        if (item == mCheckoutNowItem) {
            Settings.putBool(ALWAYS_SHOW_CHECKOUT_NOW, (Boolean) newValue);
        }

        if (item == mMandatoryNotesReviewItem) {
            Settings.putBool(MANDATORY_NOTES_REVIEW, (Boolean) newValue);
        }

        if (item == mEnableTooltipItem) {
            Settings.putBool(ENABLE_TOOLTIP, (Boolean) newValue);

            // The broadcast carries no extras, only the action, so receivers have to read
            // ENABLE_TOOLTIP from Settings to learn the new state.
            Intent tooltipIntent = new Intent(ENABLE_TOOLTIP);
            BroadcastManager.sendBroadcast(tooltipIntent);
        }

        if (item == mQuickActionItem) {
            Settings.putBool(ENABLE_BOOKING_QUICK_ACTION, (Boolean) newValue);
        }

        if (item == mBookingBoardModeItem) {
            // Unboxed once so the stored value and the callback argument are the same.
            boolean value = (Boolean) newValue;
            Settings.putBool(ENABLE_BOOKING_BOARD_MODE, value);
            getListener().onBookingSettingsBoardModeValueChanged(value);
        }

        if (item == mBookingStatisticsItem) {
            Settings.putBool(ENABLE_BOOKING_STATISTICS_IN_REQUIRE_APPROVAL_DIALOG, (Boolean) newValue);
        }

        if (item == mDepartmentItem) {
            // Read from the row rather than from newValue, so the cast is to the option model the
            // row was given in onCreateView.
            DBBookingGroups group = (DBBookingGroups) mDepartmentItem.getValue();
            Settings.putEntity(BOOKING_SHOW_DEPARTMENT, group);
            getListener().onBookingSettingsDepartmentToShowValueChanged(group);
        }

        if (item == mEmployeeItem) {
            DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();
            Settings.putEntity(BOOKING_SHOW_EMPLOYEE, employee);
            getListener().onBookingSettingsEmployeeToShowValueChanged(employee);
        }

        if (item == mNowLineThickness) {
            ThicknessLevel thickness = (ThicknessLevel) mNowLineThickness.getValue();
            // With no level selected nothing is stored or sent; returning here ends the handler,
            // which is harmless since no later branch can match this item.
            if (thickness == null) {
                return;
            }

            // Stores the level's number (1, 2 or 3), not the enum name, so onViewCreated can
            // rebuild it with fromValue.
            int val = thickness.getValue();
            Settings.putInt(BOOKING_CALENDAR_NOWLINE_THICKNESS, val);
            getListener().onBookingSettingsNowLineThicknessValueChanged(val);
        }

        if (item == mFamilyBookingStatusItem) {
            // The instanceof test also rejects null, so a cleared selection leaves the stored id
            // unchanged; only the id is saved and no callback is sent.
            if (!(newValue instanceof DBBooking.FamilyBookingStatusBehavior)) {
                return;
            }

            Settings.putInt(FAMILY_BOOKING_STATUS_BEHAVIOR, ((DBBooking.FamilyBookingStatusBehavior) newValue).getId());
        }

        if (item == mHourHeightItem) {
            // Seek bar values arrive as Integer and are stored unchanged, so they follow the 0..99
            // range set in onCreateView.
            int value = (Integer) newValue;
            Settings.putInt(BOOKING_CALENDAR_GRID_SCALE, value);
            EventListener listener = getListener();
            if (listener == null) {
                return;
            }

            listener.onBookingSettingsGridScaleValueChanged(value);
        }

        if (item == mColumnWidthItem) {
            int value = (Integer) newValue;
            Settings.putInt(BOOKING_CALENDAR_GRID_SCALE_HORIZONTAL, value);
            EventListener listener = getListener();
            if (listener == null) {
                return;
            }

            listener.onBookingSettingsGridScaleHorizontalValueChanged(value);
        }

        if (item == mDarknessItem) {
            int value = (Integer) newValue;
            Settings.putInt(BOOKING_CALENDAR_GRID_DARKNESS, value);
            EventListener listener = getListener();
            if (listener == null) {
                return;
            }

            listener.onBookingSettingsGridDarknessValueChanged(value);
        }
    }
    // endregion

    // region Event listener
    @Override
    public EventListener getListener() {
        // The host attached through setListener must implement this EventListener, or this cast
        // throws ClassCastException on the first change.
        return (EventListener) super.getListener();
    }

    // Define this interface to respond to the fragment's events
    public interface EventListener extends ICFragment.EventListener {
        /**
         * The argument is the switch's value at the moment it changed.
         */
        void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean onlyShowToday);

        void onBookingSettingsShowCancelledAppointmentsValueChanged(boolean showCancelledAppointments);

        void onBookingSettingsShowAlertsValueChanged(boolean forCurrentLocationOnly);

        void onBookingSettingsGridScaleValueChanged(int gridScale);

        void onBookingSettingsGridScaleHorizontalValueChanged(int gridScale);

        void onBookingSettingsGridDarknessValueChanged(int gridDarkness);

        void onBookingSettingsTimeSlotValueChanged(boolean value);

        void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups value);

        void onBookingSettingsEmployeeToShowValueChanged(DBEmployee value);

        /**
         * Receives the level's number (1 to 3), not the enum.
         */
        void onBookingSettingsNowLineThicknessValueChanged(int value);

        /**
         * Sent with the same value that was stored under ENABLE_BOOKING_BOARD_MODE.
         */
        void onBookingSettingsBoardModeValueChanged(boolean bookingBoardMode);
    }
    // endregion

    // region Static helper methods

    public static boolean forCurrentLocationOnly() {
        return Settings.getBool(SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION, DEFAULT_SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION);
    }
    // endregion

    public enum ThicknessLevel {
        Normal(1, R.string.thickness_level_1x),
        Thick(2, R.string.thickness_level_2x),
        Thicker(3, R.string.thickness_level_3x);

        private final int mValue;
        private final int mDescription;

        ThicknessLevel(int value, int description) {
            mValue = value;
            mDescription = description;
        }

        /**
         * Returned boxed; fromValue's comparison with an int unboxes it, so the test compares
         * numbers, not references.
         */
        public Integer getValue() {
            return mValue;
        }

        public int getDescription() {
            return mDescription;
        }

        @Override
        public String toString() {
            // Resolves the label through LocalizationManager on each call rather than caching it.
            return LocalizationManager.getString(getDescription());
        }

        /**
         * Linear search over the three levels; any unmatched value, such as 0 or a corrupted
         * setting, yields Normal instead of null, so callers need no null check.
         */
        public static ThicknessLevel fromValue(int value) {
            for (ThicknessLevel thickness: ThicknessLevel.values()) {
                if (thickness.getValue() == value) {
                    return thickness;
                }
            }
            return Normal;
        }
    }
}
