/*
 * Builds the form that puts a booking on the waitlist: a date range, service provider, service,
 * resource, customer, note and an employee-preference switch. When the view is created, setup
 * fills the option lists and modelToForm copies the current booking into the items.
 * onFormItemValueChanged keeps dependent items in step: a new provider resets the service, and a
 * new service defaults the resource and recomputes the price. formToModel writes the items back
 * into the booking with Waitlist status and returns the note and booking to sync.
 * mAppointmentPrice, set on a service change or from the numpad, overrides the computed price when
 * saving.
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
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaitlistFragment extends BaseNewBookingFragment implements ServicePickerItem.ShowNumpadListener {

    /**
     * Cached root view; once set, onCreateView hands it back unchanged, so the bound items and
     * whatever the user typed survive a second call.
     */
    private View view;
    private DateFormItem mStartDateItem;
    private DateFormItem mEndDateItem;
    private OptionFormItem mServiceProviderItem;
    private OptionFormItem mResourceItem;
    private ServicePickerItem mServiceItem;
    private TextInputFormItem mNotesItem;
    private CustomerPickerItem mCustomerPickerItem;
    private SwitchFormItem mEmployeePreferenceSwitchItem;

    /**
     * Price override; null means formToModel falls back to the employee-service price, then the
     * service's list price, then 0.
     */
    private Double mAppointmentPrice;

    @Override
    public Date getSelectedStartDate() {
        // Null until onCreateView has bound the items.
        if(mStartDateItem == null)
            return null;
        return mStartDateItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning early also skips setup and modelToForm, so the form is not reloaded from the
        // booking over the user's edits.
        if (view != null) { return view; }

        view = inflater.inflate(R.layout.fragment_waitlist, container, false);

        Form form = view.findViewById(R.id.form);
        this.setForm(form);

        mStartDateItem = view.findViewById(R.id.start_date_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mServiceItem = view.findViewById(R.id.service_item);
        mResourceItem = view.findViewById(R.id.resource_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = view.findViewById(R.id.customer_picker_item);
        mEndDateItem = view.findViewById(R.id.end_date_item);
        mEmployeePreferenceSwitchItem = view.findViewById(R.id.employee_preference_switch_item);

        // Provider, service and customer each get a non-empty validator; the dates, resource and
        // notes get none.
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.setNavigationFragment(getNavigationFragment());
        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());

        mServiceItem.setShowNumpadListener(this);

        // The option lists are filled first, then modelToForm sets the item values from the
        // booking.
        this.setup();
        this.modelToForm();

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);
        // Besides the base class's broadcasts, employee and customer change events re-run setup so
        // the option lists follow synced data.
        BroadcastManager.observeBroadcasts(isObserving, mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class));
    }

    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };

    // Private Methods

    private void setup() {
        // Can run many times through the receiver; it only replaces option lists and fragment
        // managers, never item values.
        setupFragmentManagerForItems(mEndDateItem);
        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersonsWithServices());
        mResourceItem.setOptionsModels(DBBookingResources.getResources(DBBooking.Type.Appointment));
        mServiceItem.setFragmentManager(getFragmentManager());
    }

    // Protected Methods
    @Override
    public boolean validateItemValues() {
        // Base validation runs first; the date check only follows if it passes. The raw values are
        // compared, so start 10 Mar 14:00 with end 10 Mar 09:00 is rejected even though
        // formToModel would later move the end to the end of that day.
        if (!super.validateItemValues()) {
            return false;
        }

        Date startDate = mStartDateItem.getValue();
        Date endDate = mEndDateItem.getValue();

        if (startDate.getTime() > endDate.getTime()) {
            onError(R.string.booking_start_time_greater_than_end_time);
            return false;
        }

        return true;
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> syncEntities = new ArrayList<SyncableEntity>();

        DBBooking booking = getBooking();
        Date startDateTime = mStartDateItem.getValue();
        // The end goes through DateUtil.endOfDay before storing, while the start keeps its time of
        // day.
        Date endDateTime = DateUtil.endOfDay(mEndDateItem.getValue());
        DBProductService productService = mServiceItem.getValue();
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
        // Pairs the chosen service with the chosen provider; when such a pair exists, its price
        // wins over the service's list price.
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, employee);
        DBBookingResources resources = (DBBookingResources) mResourceItem.getValue();
        DBCustomer customer = mCustomerPickerItem.getValue();
        String note = mNotesItem.getValue();

        DBCustomerNote customerNote = booking.getCustomerNote();

        // Non-empty text creates the note if the booking has none and clears its deleted flag.
        // Empty text leaves an existing note in place; it is still saved below, with the empty
        // text.
        if (!TextUtils.isEmpty(note)) {
            if (customerNote == null) {
                customerNote = new DBCustomerNote();
            }

            // The author changes to the chosen provider only when the text differs, so an
            // unchanged note keeps its employeeId. A new note has no text yet, so it always takes
            // the provider.
            if (!note.equals(customerNote.note)) {
                customerNote.employeeId = employee.id;
            }

            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        if (customerNote != null) {
            customerNote.note = note;
            customerNote.setType(getBookingNoteType());
            customerNote.setCustomer(customer);
            customerNote.markAsUpdated();

            syncEntities.add(customerNote);
        }

        // Price order: override, then employee-service price, then service price, then 0. Example:
        // service 50, employee service 45, no override gives 45; after entering 40 on the numpad,
        // 40.
        double productServicePrice = (productService != null && productService.price != null) ? productService.price : (double)0;
        double servicePrice = (employeeService != null) ? employeeService.price : productServicePrice;

        // setTimeInterval takes java.sql.Date values, built here from the same millisecond times.
        java.sql.Date startDate = new java.sql.Date(startDateTime.getTime());
        java.sql.Date endDate = new java.sql.Date(endDateTime.getTime());

        booking.setTimeInterval(startDate, endDate);
        booking.setProductService(productService);
        booking.price = mAppointmentPrice != null ? mAppointmentPrice : servicePrice;
        booking.setEmployee(employee);
        booking.setCustomer(customer);
        booking.setResource(resources);
        // The status is forced to Waitlist whatever the booking held before.
        booking.statusId = DBBooking.BookingStatus.Waitlist.getId();
        booking.employeePreference = mEmployeePreferenceSwitchItem.getValue();
        booking.setCustomerNote(customerNote);
        booking.markAsUpdated();

        // The returned list holds the note first when there is one, then the booking.
        syncEntities.add(booking);

        return syncEntities;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();
        // Without a booking or a current company nothing is loaded, and the items keep their
        // values.
        if (booking == null || company == null) {
            return;
        }

        setCustomer(booking.getCustomer());
        DBCustomerNote customerNote = booking.getCustomerNote();
        // A booking without an end date gets start plus 7 days in the form.
        Date endDate = (booking.endDate != null) ? booking.endDate : DateUtil.addDaysToDate(booking.startDate, 7);

        mStartDateItem.setValue(booking.startDate);
        mEndDateItem.setValue(endDate);
        mServiceProviderItem.setValue(booking.getEmployee());

        DBEmployeeService employeeService = booking.getEmployeeService();
        // The service item is set only when the booking has an employee service; otherwise it
        // keeps its current value.
        if (employeeService != null) {
            mServiceItem.setValue(employeeService.getProductService());
        }

        mResourceItem.setValue(booking.getResource());
        mCustomerPickerItem.setValue(getCustomer());
        mNotesItem.setValue( (customerNote != null) ? customerNote.note : null );

        // An unsaved booking takes the company's default; a saved one uses its stored flag, with
        // null read as false.
        if (!booking.isSaved()){
            mEmployeePreferenceSwitchItem.setValue(company.requestedServiceProviderDefaultValue);
        } else {
            mEmployeePreferenceSwitchItem.setValue(booking.employeePreference != null && booking.employeePreference);
        }

        // set dirty to false when you load data to any form. Dirty is used
        // to mark form's fields being changed prior to save it to DB.
        getForm().setDirty(false);
    }

    @Override
    public void updateBookingData(DBEmployee employee, Date startDate) {
        super.updateBookingData(employee, startDate);

        // Pushes the base class's new start date and provider into the items.
        mStartDateItem.setValue(startDate);
        mServiceProviderItem.setValue(employee);
    }

    private void reloadServicesItem() {
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
        // With no provider chosen, the service item keeps the employee it was last given.
        if (employee == null) {
            return;
        }

        mServiceItem.setEmployee(employee);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both pickers are invalidated on each resume to redraw their current values.
        mCustomerPickerItem.invalidate();
        mServiceItem.invalidate();
    }

    // FormItemListener
    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        if (item == mCustomerPickerItem) {
            DBCustomer customer = (DBCustomer) newValue;
            // Archived customers are refused with a toast, and the picker goes back to the
            // customer held by setCustomer; anyone else becomes the held customer.
            if (customer != null && customer.isArchived) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.customer_marked_as, getInactiveFieldLabel()));
                mCustomerPickerItem.setValue(getCustomer(), false, true, false);
            } else {
                setCustomer(mCustomerPickerItem.getValue());
            }
        }

        // The service list depends on the provider, so a new provider reloads it and clears the
        // chosen service.
        if (item == mServiceProviderItem) {
            reloadServicesItem();
            mServiceItem.setValue(null);
        }

        // The resource is only filled from the service when none is chosen. The recomputed price
        // replaces any earlier numpad entry.
        if (item == mServiceItem && mServiceItem != null) {
            DBProductService service = mServiceItem.getValue();
            DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
            DBEmployeeService employeeService = DBEmployeeService.findBy(service, employee);

            // Default the resource to the service's one if none is chosen yet
            if (service != null && mResourceItem.getValue() == null) {
                mResourceItem.setValue(service.getResource());
            }

            LogManager.log("%s Service is changed: %s", this, service);
            mAppointmentPrice = getAppointmentPrice(service, employeeService);
            mServiceItem.setNewEmployeeServicePrice(mAppointmentPrice);
            mServiceItem.invalidate();
        }
    }

    @Override
    public void showNumpad() {
        // Needs a chosen service, whose name goes into the dialog title. The entered value becomes
        // the override that formToModel stores as the booking price.
        final DBProductService productService = mServiceItem.getValue();
        if(productService == null){
            return;
        }

        String format = LocalizationManager.getString(R.string.new_price_for);
        String title = String.format(format, productService.name);

        showNumpad(mServiceItem.getValueTextView(), title, value -> {
            mAppointmentPrice = value.doubleValue();
            mServiceItem.setNewEmployeeServicePrice(mAppointmentPrice);
            mServiceItem.invalidate();
        });
    }
}
