/*
 * Fills a boarding or daycare appointment form from the current booking and writes it back.
 * onCreateView inflates once, wires the items and calls modelToForm, which seeds defaults for a
 * new booking; formToModel returns the touched note, if any, and the booking for saving. The
 * check-in and check-out moments are each composed from a separate date item and time item.
 * onFormItemValueChanged pushes a check-out that is not after the check-in forward. A subclass
 * changes only the service type and whether the check-out falls on the check-in day, which also
 * hides the check-out date item.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The form of a boarding reservation: the pet's customer, the boarding service, the kennel, the
 * check-in and check-out day and time, and a note. The check-out is kept after the check-in.
 * An appointment editor (the walk-in popup holds either) with its own items: the appointment
 * form's service provider, employee service and customer details panel are not on it, so the
 * members that read those answer from this form's items.
 */
public class BoardingAppointmentFragment extends AppointmentFragment {
    protected CustomerPickerItem mCustomerPickerItem;
    protected OptionFormItem mServiceItem;
    protected OptionFormItem mKennelItem;
    protected DateFormItem mCheckInDateItem;
    protected DateFormItem mCheckInTimeItem;
    protected DateFormItem mCheckOutDateItem;
    protected DateFormItem mCheckOutTimeItem;
    protected TextInputFormItem mNotesItem;
    /**
     * The inflated root, kept so that a second onCreateView returns the same items with their
     * current values.
     */
    private View view;

    /** The kind of service this form books. */
    protected DBProductService.ServiceType getServiceType() {
        return DBProductService.ServiceType.Boarding;
    }

    @Override
    public Date getSelectedStartDate() {
        // There is no start until the form is inflated and a check-in day is chosen; the check-in
        // time item then supplies the hour.
        if (mCheckInDateItem == null || mCheckInDateItem.getValue() == null) return null;
        return getDateAndTime(mCheckInDateItem.getValue(), mCheckInTimeItem.getValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the first view keeps the entered values; a fresh inflate would rebuild every
        // item and refill it in modelToForm.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_boarding_appointment, container, false);
        Form form = view.findViewById(R.id.form);
        setForm(form);
        mCustomerPickerItem = view.findViewById(R.id.customer_picker_item);
        mServiceItem = view.findViewById(R.id.service_item);
        mKennelItem = view.findViewById(R.id.kennel_item);
        mCheckInDateItem = view.findViewById(R.id.check_in_date_item);
        mCheckInTimeItem = view.findViewById(R.id.check_in_time_item);
        mCheckOutDateItem = view.findViewById(R.id.check_out_date_item);
        mCheckOutTimeItem = view.findViewById(R.id.check_out_time_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);

        setupFragmentManagerForItems(mCheckInDateItem, mCheckOutDateItem);
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());
        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        // The customer and the service must be set for the form to validate; the kennel has no
        // validator and may stay empty.
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.setOptionsModels(getServices());
        mKennelItem.setOptionsModels(DBBookingResources.getResources(DBBooking.Type.Boarding));
        // Both time pickers step by the booking time-slot increment.
        mCheckInTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());
        mCheckOutTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());
        // For daycare the check-out date is hidden, and getCheckOut takes the day from the
        // check-in item instead.
        mCheckOutDateItem.setHidden(isSameDayCheckOut());

        modelToForm();
        return view;
    }

    /** Daycare ends on its check-in day. */
    protected boolean isSameDayCheckOut() {
        return false;
    }

    /**
     * Returns the non-deleted services of this form's service type, sorted by name.
     */
    protected List<DBProductService> getServices() {
        return new Select().from(DBProductService.class)
                .where("isDeleted = 0")
                .and("isService = 1")
                .and("serviceTypeId = ?", getServiceType().getId())
                .orderBy("name")
                .execute();
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        // When called before inflation this does nothing, since the items do not exist yet.
        if (booking == null || view == null) return;
        Date checkIn = booking.startDate == null ? DateUtil.now() : booking.startDate;
        // Defaults for a new booking: check-in now, and check-out eight hours later for daycare or
        // one day later for boarding. A check-in at 09:00 Monday gives 17:00 Monday for daycare or
        // 09:00 Tuesday for boarding.
        Date checkOut = booking.endDate != null ? booking.endDate
                : isSameDayCheckOut() ? DateUtil.addHoursToDate(checkIn, 8) : DateUtil.addDaysToDate(checkIn, 1);
        // A booking without its own customer takes the editor's customer.
        DBCustomer customer = booking.getCustomer() != null ? booking.getCustomer() : getCustomer();
        mCustomerPickerItem.setValue(customer);
        mServiceItem.setValue(booking.getProductService());
        mKennelItem.setValue(booking.bookingResourceId == null ? null
                : SyncableEntity.findById(DBBookingResources.class, booking.bookingResourceId));
        mCheckInDateItem.setValue(checkIn);
        mCheckInTimeItem.setValue(checkIn);
        mCheckOutDateItem.setValue(checkOut);
        mCheckOutTimeItem.setValue(checkOut);
        DBCustomerNote note = booking.getCustomerNote();
        mNotesItem.setValue(note != null ? note.note : null);
        // Clearing the dirty flag keeps the values set here from counting as user edits.
        getForm().setDirty(false);
    }

    /** The check-out moment; for daycare on the check-in day. */
    protected Date getCheckOut() {
        // Example: check-in on the 5th, check-out date the 7th and check-out time 11:00 give the
        // 7th at 11:00 for boarding, and the 5th at 11:00 for daycare.
        Date day = isSameDayCheckOut() ? mCheckInDateItem.getValue() : mCheckOutDateItem.getValue();
        return getDateAndTime(day, mCheckOutTimeItem.getValue());
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> result = new ArrayList<>();
        DBBooking booking = getBooking();
        // A booking keeps its existing recurrence id; one without gets a new random UUID.
        booking.reccuringId = booking.reccuringId != null ? booking.reccuringId : UUID.randomUUID().toString();
        booking.typeId = DBBooking.Type.Boarding.getId();
        // Only a booking with no status starts as not checked in; an existing status is kept.
        if (booking.statusId == null) {
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }
        booking.setCustomer(mCustomerPickerItem.getValue());
        booking.setProductService((DBProductService) mServiceItem.getValue());
        booking.setResource((DBBookingResources) mKennelItem.getValue());
        // The start and end are composed the same way the form shows them, then converted to SQL
        // dates.
        booking.setTimeInterval(DateUtil.toSqlDate(getSelectedStartDate()), DateUtil.toSqlDate(getCheckOut()));
        booking.markAsUpdated();

        String notes = mNotesItem.getValue();
        DBCustomerNote note = booking.getCustomerNote();
        // A non-empty note creates or updates the booking's note, revives it if it was deleted,
        // and records the current user when there is one. An empty note marks an existing note as
        // deleted instead of removing it.
        if (!TextUtils.isEmpty(notes)) {
            note = note != null ? note : new DBCustomerNote();
            note.note = notes;
            note.isDeleted = false;
            note.setType(getBookingNoteType());
            note.setCustomer(booking.getCustomer());
            DBEmployee employee = DBEmployee.getCurrentUser();
            note.employeeId = employee == null ? null : employee.id;
            note.markAsUpdated();
            result.add(note);
            booking.setCustomerNote(note);
        } else if (note != null) {
            note.isDeleted = true;
            note.markAsUpdated();
            result.add(note);
        }
        // A touched note comes before the booking in the returned list.
        result.add(booking);
        return result;
    }

    /** A check-out not after the check-in moves to one day (daycare: one hour) later. */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // Nothing is checked until a check-in day and a check-out time exist.
        if (mCheckInDateItem == null || mCheckInDateItem.getValue() == null || mCheckOutTimeItem.getValue() == null) return;
        Date checkIn = getSelectedStartDate();
        Date checkOut = getCheckOut();
        if (checkIn != null && checkOut != null && !checkOut.after(checkIn)) {
            // Example: check-in Monday 10:00 with check-out Monday 09:00 becomes Tuesday 10:00 for
            // boarding, or Monday 11:00 for daycare. A check-out equal to the check-in is
            // corrected too.
            Date corrected = isSameDayCheckOut() ? DateUtil.addHoursToDate(checkIn, 1) : DateUtil.addDaysToDate(checkIn, 1);
            mCheckOutDateItem.setValue(corrected, true, true, false);
            mCheckOutTimeItem.setValue(corrected, true, true, false);
        }
    }

    @Override
    public void updateBookingData(DBEmployee employee, Date startDate) {
        // After the parent's update, the check-in date and check-in time both take the new start.
        super.updateBookingData(employee, startDate);
        mCheckInDateItem.setValue(startDate);
        mCheckInTimeItem.setValue(startDate);
    }

    @Override
    protected Date getDateAndTime() {
        // The parent's no-argument getDateAndTime is answered with the check-in moment.
        return getSelectedStartDate();
    }

    @Override
    protected Date getSelectedEndDate() {
        return getCheckOut();
    }

    /** A stay is booked on a kennel, not with an employee. */
    @Override
    protected DBEmployee getSelectedServiceProvider() {
        return null;
    }

    @Override
    protected boolean validateEmployeeService() {
        // There is no employee service on this form, so this step always passes.
        return true;
    }

    /** The customer shows in the picker only; there is no details panel to refresh. */
    @Override
    protected void invalidateCustomerInfo() {
    }

    /**
     * The stay may not lie wholly in the past, nor overlap another stay of the customer or of the
     * kennel; all warnings are thrown together.
     */
    @Override
    protected boolean checkIfAppointmentIsValid(DBBooking booking, Date date) throws Exception {
        // The overlap queries below exclude the booking by its mobile id, so both the booking and
        // its mobile id must be present.
        if (booking == null || booking.mobileId == null) {
            throw new Exception("Cannot check the appointment: booking or mobileId is null");
        }
        Date endDate = getSelectedEndDate();
        ArrayList<String> errorList = new ArrayList<>();
        long nowMs = DateUtil.timeInMillis();
        // Only a stay that ends in the past is warned about. With now at 12:00, a check-in
        // yesterday and a check-out tomorrow pass. The start is the given date; the end is the
        // form's check-out.
        if (date.getTime() < nowMs && endDate.getTime() < nowMs) {
            errorList.add(getString(R.string.booking_appointment_creation_warning_past_time));
        }
        DBCustomer customer = mCustomerPickerItem.getValue();
        // Excluding the booking's own mobile id keeps an edited stay from overlapping itself.
        if (DBBooking.customerOverlappingSelection(customer, booking.getType(), date, endDate)
                .and("DBBooking.mobileId != ?", booking.mobileId).count() > 0) {
            errorList.add(getString(R.string.booking_appointment_creation_warning_overlapping_customer));
        }
        DBBookingResources kennel = (DBBookingResources) mKennelItem.getValue();
        // The kennel check runs only when a kennel is chosen.
        if (kennel != null && DBBooking.resourceOverlappingSelection(kennel.id, booking.getType(), date, endDate)
                .and("DBBooking.mobileId != ?", booking.mobileId).count() > 0) {
            errorList.add(getString(R.string.booking_appointment_creation_warning_no_resource));
        }
        if (!errorList.isEmpty()) {
            // With no warnings collected, the method returns true.
            throw BookingValidationException.createFormattedException(errorList, true);
        }
        return true;
    }
}
