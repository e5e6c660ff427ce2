/*
 * Builds the form for blocking an employee's time, fills it from the current booking and turns it
 * back into blocked bookings and customer notes to save. onCreateView inflates the layout once and
 * then runs setup, modelToForm and invalidateView in that order; because the view is cached, later
 * calls reuse the same form items. formToModel gives each chosen employee a booking and writes the
 * first day through formToBooking. When the standing switch is on, it repeats every period days
 * until the standing end date, creating new bookings that copy the recurring id. Value changes
 * keep end times after start times and refresh which standing fields are shown.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyMultiSelectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BlockTimeFragment extends BaseNewBookingFragment {
    private DateFormItem mStartDateItem;
    private OptionFormItem mServiceProviderItem;
    private TextInputFormItem mNotesItem;
    private DateFormItem mStartTimeItem;
    private DateFormItem mEndTimeItem;
    private SwitchFormItem mStandingAppointmentSwitchItem;
    private OptionFormItem mStandingAppointmentDaysItem;
    private NumberInputFormItem mStandingAppointmentNumberOfDaysItem;
    private DateFormItem mStandingAppointmentEndDateItem;

    private View view;

    /**
     * Refreshes the service provider options when employee data changes. The booking check matches
     * setup, which configures nothing when there is no booking.
     */
    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getBooking() != null) {
                mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersons());
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Registers or unregisters this receiver using the same flag the base class gets, so both
        // change together.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mModelsDataDidChangeReceiver);
    }

    @Override
    public Date getSelectedStartDate() {
        // Null until onCreateView has looked up the items.
        if (mStartDateItem == null) {
            return null;
        }

        return mStartDateItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the cached view, so setup does not run again on the same items and values
        // already entered are kept.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_block_time, container, false);
        Form form = view.findViewById(R.id.form);
        setForm(form);

        mStartDateItem = view.findViewById(R.id.start_date_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mStartTimeItem = view.findViewById(R.id.start_time_item);
        mEndTimeItem = view.findViewById(R.id.end_time_item);
        mStandingAppointmentSwitchItem = view.findViewById(R.id.standing_appointment_switch_item);
        mStandingAppointmentDaysItem = view.findViewById(R.id.standing_appointment_days_item);
        mStandingAppointmentNumberOfDaysItem = view.findViewById(R.id.standing_appointment_number_of_days_item);
        mStandingAppointmentEndDateItem = view.findViewById(R.id.standing_appointment_end_date_item);

        // Order matters: setup sets single or multi selection before modelToForm writes a list or
        // a single employee, and invalidateView reads values only after they are loaded.
        setup();

        modelToForm();

        invalidateView();

        return view;
    }

    private void setup() {
        DBBooking booking = getBooking();

        if (booking == null) {
            return;
        }

        setupFragmentManagerForItems(mStartDateItem);
        setupFragmentManagerForItems(mStandingAppointmentEndDateItem);

        // A saved booking is edited for one employee with a single-object validator. A new booking
        // allows several employees, and formToModel creates one booking per employee.
        boolean isEditMode = booking.isSaved();
        mServiceProviderItem.setAlwaysShowEmptyValue(!isEditMode);
        mServiceProviderItem.setMultiSelection(!isEditMode);
        mServiceProviderItem.addValidator(isEditMode ? new NonEmptyObjectValidator() : new NonEmptyMultiSelectValidator());
        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersons());
        mStartTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());
        mEndTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());

        mStandingAppointmentNumberOfDaysItem.setFragmentManager(getFragmentManager());
        mStandingAppointmentNumberOfDaysItem.addValidator(new NumberValidator(1.0, 100.0));

        mStandingAppointmentDaysItem.addValidator(new NonEmptyObjectValidator());

        // The standing end date can be picked from the start of today up to one year from now.
        Date currentDate = DateUtil.now();
        Date nextYearDate = DateUtil.addYearsToDate(currentDate, 1);
        mStandingAppointmentEndDateItem.setMinDate(DateUtil.beginningOfDay(currentDate).getTime());
        mStandingAppointmentEndDateItem.setMaxDate(nextYearDate.getTime());

        mStandingAppointmentDaysItem.setOptionsModels(StandingInterval.getIntervals());
    }

    protected void invalidateView() {
        if (view == null) {
            return;
        }

        StandingInterval standingInterval = (StandingInterval)mStandingAppointmentDaysItem.getValue();

        // Standing options are offered only while the booking has no id.
        boolean isNew = getBooking() == null || getBooking().getId() == null;
        boolean isStandingAppointment = mStandingAppointmentSwitchItem.getValue();

        boolean showStandingAppointment = isNew && isStandingAppointment;
        boolean showNumberOfDays = showStandingAppointment && standingInterval != null && standingInterval.isInDaysMode();

        mStandingAppointmentSwitchItem.setHidden(!isNew);
        mStandingAppointmentDaysItem.setHidden(!showStandingAppointment);
        mStandingAppointmentNumberOfDaysItem.setHidden(!showStandingAppointment);
        mStandingAppointmentEndDateItem.setHidden(!showStandingAppointment);
        // Runs after the line that showed this item, so the days-mode check wins. With the switch
        // on and an interval not in days mode, the item is first shown and then hidden again.
        mStandingAppointmentNumberOfDaysItem.setHidden(!showNumberOfDays);
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }

        // A missing start falls back to now, and a missing end to one hour after the start, so a
        // 10:00 start gives 11:00.
        java.sql.Date defaultDate = booking.startDate == null ? DateUtil.sqlNow() : booking.startDate;
        boolean isNew = !booking.isSaved();
        DBCustomerNote note = booking.getCustomerNote();
        Date selectedEndDate = (booking.endDate != null ? booking.endDate : DateUtil.addHoursToDate(defaultDate, 1));

        mStartDateItem.setValue(defaultDate);
        mStartTimeItem.setValue(defaultDate);
        mEndTimeItem.setValue(selectedEndDate);

        // The value type must match the selection mode chosen in setup: a list for a new booking,
        // one employee for a saved one.
        mServiceProviderItem.setValue(isNew ? Collections.singletonList(booking.getEmployee()): booking.getEmployee());
        mNotesItem.setValue(note != null ? note.note : null);
        mStandingAppointmentEndDateItem.setValue(new Date());

        // Clears the dirty flag so values loaded here do not count as user edits.
        getForm().setDirty(false);
    }

    /**
     * Marks the booking as Blocked with the given interval and employee, and returns its note, if
     * any, followed by the booking.
     */
    private List<SyncableEntity> formToBooking(DBBooking booking, DBEmployee employee, Date startDate, Date endDate) {
        List<SyncableEntity> formItems = new ArrayList<>();
        String notes = mNotesItem.getValue();

        booking.statusId = DBBooking.BookingStatus.Blocked.getId();
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()), new java.sql.Date(endDate.getTime()));
        booking.setEmployee(employee);
        booking.markAsUpdated();

        DBCustomerNote note = booking.getCustomerNote();

        // Non-empty text creates a note or reuses the existing one and clears its deleted flag.
        if (!TextUtils.isEmpty(notes)) {
            note = note != null ? note : new DBCustomerNote();
            // The author id changes only when the text changes, so saving unchanged text keeps the
            // original author.
            if (!notes.equals(note.note)) {
                note.employeeId = employee.id;
            }
            note.isDeleted = false;
            note.markAsUpdated();
        }

        // An existing note whose text was cleared is still saved, with its text overwritten by the
        // empty value.
        if (note != null) {
            note.note = notes;
            note.setType(getBookingNoteType());
            note.markAsUpdated();
            note.setCustomer(employee);
            formItems.add(note);
        }

        // Sets the note to null when there was neither a note nor any text.
        booking.setCustomerNote(note);

        formItems.add(booking);

        return formItems;
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> formItems = new ArrayList<>();
        DBBooking booking = getBooking();
        // Keeps an existing recurring id or creates one. Repeats for the first employee copy it,
        // while repeats for other employees copy the id held by their own first booking.
        booking.reccuringId = booking.reccuringId != null ? booking.reccuringId : UUID.randomUUID().toString();

        Date startDateWithTime = getDateAndTime();
        // Without a standing interval the end equals the start, so the repeat loop below never
        // runs and only the first day is written.
        Date endDate = startDateWithTime;
        boolean isStandingAppointment = mStandingAppointmentSwitchItem.getValue();
        int period = 0;

        if (isStandingAppointment) {
            StandingInterval standingInterval = (StandingInterval)mStandingAppointmentDaysItem.getValue();
            // In days mode the typed number of days, which the validator limits to 1–100, replaces
            // the interval's own period.
            period = standingInterval.getPeriod();

            if (standingInterval.isInDaysMode()) {
                period = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            // Repeats stop at the standing end date combined with the end time.
            endDate = getDateAndTime(mStandingAppointmentEndDateItem.getValue(), mEndTimeItem.getValue());
        }

        // Builds each occurrence's end: the start day with the end time's hour and minute and zero
        // seconds. A 09:00 start with an 11:30 end time ends at 11:30 that day.
        Calendar pickedCal = Calendar.getInstance();
        Calendar updatedCal = Calendar.getInstance();

        updatedCal.setTime(startDateWithTime);
        pickedCal.setTime(getDateAndTime(mStartDateItem.getValue(), mEndTimeItem.getValue()));
        updatedCal.set(Calendar.HOUR_OF_DAY, pickedCal.get(Calendar.HOUR_OF_DAY));
        updatedCal.set(Calendar.MINUTE, pickedCal.get(Calendar.MINUTE));
        updatedCal.set(Calendar.SECOND, 0);

        boolean isNew = !booking.isSaved();

        Map<DBEmployee, DBBooking> employeesAndBookingsMap = new HashMap<>();

        // For a new booking the first selected employee keeps the current booking and each further
        // employee gets a fresh one.
        if (isNew) {
            Object value = mServiceProviderItem.getValue();
            List<DBEmployee> employees = (List<DBEmployee>) value;
            employeesAndBookingsMap.put(employees.get(0), booking);

            for (int i = 1; i < employees.size(); i++) {
                DBBooking newBooking = new DBBooking();
                employeesAndBookingsMap.put(employees.get(i), newBooking);
            }
        } else {
            // In edit mode the item holds a single employee, so only the current booking is
            // written.
            employeesAndBookingsMap.put((DBEmployee) mServiceProviderItem.getValue(), booking);
        }

        //Need at least 1 booking for the first day
        for (Map.Entry<DBEmployee, DBBooking> entry: employeesAndBookingsMap.entrySet()) {
            formItems.addAll(formToBooking(entry.getValue(), entry.getKey(), startDateWithTime, updatedCal.getTime()));
        }

        // Start and end move forward together by the same number of days.
        startDateWithTime = DateUtil.addDaysToDate(startDateWithTime, period);
        updatedCal.add(Calendar.DAY_OF_YEAR, period);

        // With a start of day D at 09:00, a period of 7 and an end date of D+14 with a 17:00 end
        // time, bookings are made for D, D+7 and D+14, because D+14 at 09:00 is still before
        // 17:00.
        while (startDateWithTime.getTime() < endDate.getTime()) {
            for (Map.Entry<DBEmployee, DBBooking> entry: employeesAndBookingsMap.entrySet()) {
                DBBooking newBooking = new DBBooking();
                // Each repeat gets its own new header.
                newBooking.setHeader(new DBBookingHeader());
                newBooking.reccuringId = entry.getValue().reccuringId;
                formItems.addAll(formToBooking(newBooking, entry.getKey(), startDateWithTime, updatedCal.getTime()));
            }

            startDateWithTime = DateUtil.addDaysToDate(startDateWithTime, period);
            updatedCal.add(Calendar.DAY_OF_YEAR, period);
        }

        return formItems;
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        super.onFormItemValueChanged(formItem, newValue);

        // If the start time is at or after the end time, the end becomes the start plus one hour.
        // A start of 14:00 with an end of 13:00 turns the end into 15:00.
        if ((formItem == mStartTimeItem || formItem == mEndTimeItem) && mStartTimeItem.getValue() != null && mEndTimeItem.getValue() != null) {
            validateAndUpdateEndDate(mStartTimeItem.getValue(), mEndTimeItem.getValue(), mEndTimeItem, Calendar.HOUR_OF_DAY, 1);
        }

        // The standing end date must fall after the end of the start day; otherwise it is moved
        // one day past it.
        if ((formItem == mStartDateItem || formItem == mStandingAppointmentEndDateItem) &&
                mStandingAppointmentEndDateItem != null && getDateAndTime() != null && mStandingAppointmentEndDateItem.getValue() != null) {
            validateAndUpdateEndDate(DateUtil.endOfDay(getDateAndTime()), mStandingAppointmentEndDateItem.getValue(), mStandingAppointmentEndDateItem, Calendar.DAY_OF_YEAR, 1);
        }

        // Changing the switch or the interval changes which standing fields should be visible.
        if (formItem == mStandingAppointmentSwitchItem || formItem == mStandingAppointmentDaysItem) {
            invalidateView();
        }
    }

    /**
     * Changes the item only when the start is not before the end, setting it to the start plus
     * updateValue units of calendarField.
     */
    private void validateAndUpdateEndDate(Date startDate, Date endDate, FormItem item, int calendarField, int updateValue) {
        if (startDate.getTime() >= endDate.getTime()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(calendarField, updateValue);
            item.setValue(calendar.getTime(), true, true, false);
        }
    }

    /**
     * Combines the picked start date with the picked start time.
     */
    private Date getDateAndTime() {
        return getDateAndTime(mStartDateItem.getValue(), mStartTimeItem.getValue());
    }

    /**
     * Applies an employee and start date chosen elsewhere. The employee is wrapped in a list for
     * an unsaved booking to match multi selection.
     */
    @Override
    public void updateBookingData(DBEmployee employee, Date startDate) {
        super.updateBookingData(employee, startDate);

        mStartDateItem.setValue(startDate);
        mServiceProviderItem.setValue(!getBooking().isSaved() ? Collections.singletonList(employee) : employee);
    }
}
