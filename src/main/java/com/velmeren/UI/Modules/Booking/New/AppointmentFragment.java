/*
 * Edits one appointment booking through a form and turns the form back into database entities.
 * onCreateView looks up the form items, orders the form groups and derives the duration parts from
 * the booking. setup then wires validators and options, and modelToForm fills the items from the
 * booking. onFormItemValueChanged reacts to each edit by refreshing the providers' working flags,
 * price, durations, alerts and the calendar preview. Price and total duration live in fields
 * shared by the form handlers, the network callbacks and formToModel. Before saving,
 * checkIfAppointmentsIsValid checks every occurrence of a standing series for overlaps and
 * schedules; formToModel then writes the booking, its optional last part, the note and the
 * add-ons, repeating them for each further occurrence.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.AlertCriteria;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.Syncronization.Specific.AppointmentStatisticsGetTask;
import com.velmeren.Syncronization.Specific.BookingTimeSlotsGetTask;
import com.velmeren.Syncronization.Specific.LastAppointmentTimeAndPriceGetTask;
import com.velmeren.UI.Modules.Booking.AddonAttributesFragment;
import com.velmeren.UI.Modules.Booking.AddonAttributesPopup;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;

/**
 * The fragment serves as the listener for several pieces of UI: edits from the add-on attributes
 * screen, detail requests from add-on pickers, numpad requests from the service picker and slot
 * picks from TimeSlotDialog.
 */
public class AppointmentFragment extends BaseNewBookingFragment implements AddonAttributesFragment.AddonListener, AddOnPickerItem.ShowDetailsForItemListener, ServicePickerItem.ShowNumpadListener, TimeSlotDialog.EventListener {
    /**
     * Keys into mAccumulatedCustomerAlerts. Alerts from expiring dates and alerts from customer
     * notes are stored separately, so one source can be refreshed without losing the other.
     */
    protected static final String ALERTS_SOURCE_DATES = "ALERTS_SOURCE_DATES";
    protected static final String ALERTS_SOURCE_NOTES = "ALERTS_SOURCE_NOTES";

    /**
     * Must be called before onCreateView runs setup. setup, addAddon, updateLayoutOrder and
     * createAppointmentPreview all read the flag, and the service picker receives it only once,
     * inside setup.
     */
    public void setMultiBookingMode(boolean multiBookingMode) {
        this.mIsMultiBookingMode = multiBookingMode;
    }

    protected boolean mIsMultiBookingMode;

    /**
     * Cached root view. onCreateView returns it unchanged on later calls, so the form keeps its
     * values when the fragment's view is requested again.
     */
    protected View view;

    protected Button mAddAddonButton;

    protected ViewGroup mAddonContainer;
    protected DateFormItem mDateItem;

    protected CustomerPickerItem mCustomerPickerItem;

    protected OptionFormItem mServiceProviderItem;

    protected ServicePickerItem mServiceItem;

    protected StepperNumberInputFromItem mServiceTimeItem;

    private StepperNumberInputFromItem mProcessTimeItem;

    private StepperNumberInputFromItem mFinishTimeItem;

    protected TextInputFormItem mNotesItem;

    protected DateFormItem mTimeItem;

    protected OptionFormItem mResourceItem;

    protected SwitchFormItem mChargeDepositSwitchItem;

    private SwitchFormItem mEmployeePreferenceSwitchItem;

    private SwitchFormItem mStandingAppointmentSwitchItem;
    private OptionFormItem mStandingAppointmentDaysItem;
    private DateFormItem mStandingAppointmentEndDateItem;
    private NumberInputFormItem mStandingAppointmentNumberOfDaysItem;

    private OptionFormItem mRetentionTypeItem;

    protected Button mBookMoreButton;

    protected Button mCustomerDetailsButton;

    protected View mAlertsProgress;

    protected TextView mCustomerAlertsTextView;

    protected TextView mApptStatisticTextView;

    private TextView mHolidayDescriptionTextView;

    private TextView mServiceDurationTextView;

    private TextView mAddonsDurationTextView;

    private TextView mExtraDurationTextView;

    private LinearLayout mFormGroup2;

    private LinearLayout mFormGroup3;

    private LinearLayout mFormGroup4;

    private View mTimeSlotMagicButton;

    private AppointmentStatisticsGetTask mAppointmentStatisticsGetTask = null;

    private LastAppointmentTimeAndPriceGetTask mLastAppointmentTimeAndPriceGetTask = null;

    /**
     * Base price of the main service, or a price the user typed in. Add-on prices are added to it
     * only when the total is computed, never stored here.
     */
    protected Double mAppointmentPrice;

    private boolean mShowBookMore = true;

    /**
     * One formatted alert text per source key. The text view shows all of them joined with blank
     * lines.
     */
    private final Map<String, String> mAccumulatedCustomerAlerts = new ArrayMap<>();

    /**
     * Wrappers of every provider that has services. They are built once in setup and used as the
     * provider spinner's options, so their working flags can be updated in place.
     */
    private final List<ScheduleEmployee> mScheduleEmployees = new ArrayList<>();

    protected Integer mOriginalStatusId;

    /**
     * Schedules for the day currently selected in the date item. isEmployeeAvailable reads them,
     * so they must be reloaded whenever the date changes.
     */
    private List<DBEmployeeSchedule> mEmployeeSchedules = new ArrayList<>();

    private boolean mHasAlert;
    /**
     * Layout mode that was last applied. updateLayoutOrder compares against it and reorders the
     * form groups only when the mode actually changes.
     */
    private boolean mTimeSlotMode;

    /**
     * Total minutes of the appointment. It always equals the service time plus the add-on time
     * plus the extra time: each part is stored separately so the extra part survives when the
     * service or add-ons change.
     */
    protected int mTotalDuration = 0;
    private int mExtraTimeDuration = 0;
    private int mAddonDuration = 0;
    private int mServiceDuration = 0;

    public boolean isHasAlert() {
        return mHasAlert;
    }


    protected int getLayoutResourceId() {
        return R.layout.fragment_appointment;
    }

    @Override
    public Date getSelectedStartDate() {
        // Before onCreateView has looked up both items there is no start date to report, so null
        // is returned instead of reading the items.
        if (mDateItem != null && mTimeItem != null) {
            return getDateAndTime();
        }

        return null;
    }

    public boolean shouldShowBookMore() {
        return mShowBookMore;
    }

    public void setShowBookMore(boolean showBookMore) {
        // The book-more button's visibility is applied only in invalidateView, so the view is
        // refreshed right away.
        mShowBookMore = showBookMore;
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Data changes to retention types, employees and resources re-run setup, which rebuilds
        // the option lists. Note changes and the location-filter setting clear the accumulated
        // alerts, a time-slot mode change reorders the form, and a newly created customer is put
        // into the picker.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe, mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBBookingRetentionType.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBBookingResources.class));

        BroadcastManager.observeBroadcasts(observe, mNotesChangesReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class),
                "SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION_VALUE_CHANGED");

        BroadcastManager.observeBroadcasts(observe, mTimeSlotModeReceiver,
                "TIME_SLOT_MODE_VALUE_CHANGED");

        BroadcastManager.observeBroadcasts(observe, mNewCustomerCreatedReceiver,
                "NEW_CUSTOMER_CREATED");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A second call returns the same view, so setup and modelToForm do not run twice and
        // overwrite the user's edits.
        if (view != null) return view;

        view = inflater.inflate(getLayoutResourceId(), container, false);

        Form form = view.findViewById(R.id.form);
        setForm(form);

        // Every lookup below must happen before updateLayoutOrder and setup, because both use
        // these fields without checking for null; only the time slot button is allowed to be
        // absent from the layout.
        mRetentionTypeItem = view.findViewById(R.id.retention_type_item);

        mDateItem = view.findViewById(R.id.date_item);
        mTimeItem = view.findViewById(R.id.time_item);
        mServiceProviderItem = view.findViewById(R.id.service_provider_item);
        mServiceItem = view.findViewById(R.id.service_item);
        mAddonContainer = view.findViewById(R.id.addon_container);
        mAddAddonButton = view.findViewById(R.id.add_addon);

        mResourceItem = view.findViewById(R.id.resource_item);
        mServiceTimeItem = view.findViewById(R.id.service_time_item);
        mProcessTimeItem = view.findViewById(R.id.process_time_item);
        mFinishTimeItem = view.findViewById(R.id.finish_time_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = view.findViewById(R.id.customer_picker_item);
        mChargeDepositSwitchItem = view.findViewById(R.id.charge_deposit_switch_item);
        mEmployeePreferenceSwitchItem = view.findViewById(R.id.employee_preference_switch_item);
        mStandingAppointmentSwitchItem = view.findViewById(R.id.standing_appointment_switch_item);
        mStandingAppointmentDaysItem =  view.findViewById(R.id.standing_appointment_days_item);
        mStandingAppointmentNumberOfDaysItem =  view.findViewById(R.id.standing_appointment_number_of_days_item);
        mStandingAppointmentEndDateItem =  view.findViewById(R.id.standing_appointment_end_date_item);

        mBookMoreButton = view.findViewById(R.id.book_more_button);
        mCustomerDetailsButton = view.findViewById(R.id.show_customer_details_button);

        mAlertsProgress = view.findViewById(R.id.alerts_progress);

        mCustomerAlertsTextView = view.findViewById(R.id.customer_alerts_text_view);
        mApptStatisticTextView = view.findViewById(R.id.apptStat_text_view);
        mHolidayDescriptionTextView = view.findViewById(R.id.holidayDescription_textView);

        mServiceDurationTextView = view.findViewById(R.id.service_duration_text_view);
        mAddonsDurationTextView = view.findViewById(R.id.addons_duration_text_view);
        mExtraDurationTextView = view.findViewById(R.id.extra_duration_text_view);

        mFormGroup2 = view.findViewById(R.id.container_group2);
        mFormGroup3 = view.findViewById(R.id.container_group3);
        mFormGroup4 = view.findViewById(R.id.container_group4);

        mTimeSlotMagicButton = view.findViewById(R.id.time_slot_magic_button);
        if (mTimeSlotMagicButton != null) {
            mTimeSlotMagicButton.setOnClickListener(v -> showTimeSlotDialog());
        }

        // Order matters. initDurations must fill mTotalDuration before modelToForm copies it into
        // the service time item, and setup must add the option models before modelToForm selects
        // values among them.
        updateLayoutOrder();
        initDurations();
        setup();
        modelToForm();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dividers are set only once the activity exists, and invalidateView then applies the
        // visibility rules to the freshly built form.
        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        invalidateView();
    }

    @Override
    protected void notifyListenerAboutCancel() {
        super.notifyListenerAboutCancel();
        // Cancelling the booking also stops the customer notes sync that a customer selection may
        // have started.
        CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
    }

    /**
     * Subclasses override this to pick add-ons and statistics for other service types; a
     * boarding-related type switches requestAppointmentStatistic to boarding bookings.
     */
    public DBProductService.ServiceType getDefaultServiceType() {
        return DBProductService.ServiceType.Service;
    }

    protected void setup() {
        // setup is also triggered by the data-change receiver, which can fire before the view
        // exists, hence the guard.
        if (view == null) return;

        mAddAddonButton.setOnClickListener(v -> onAddAddon());
        mBookMoreButton.setOnClickListener(v -> notifyListenerAboutBookMore());

        setupFragmentManagerForItems(mDateItem, mStandingAppointmentEndDateItem);

        FragmentManager fragmentManager = getChildFragmentManager();
        mStandingAppointmentNumberOfDaysItem.setFragmentManager(fragmentManager);

        mServiceTimeItem.setFragmentManager(fragmentManager);
        mProcessTimeItem.setFragmentManager(fragmentManager);
        mFinishTimeItem.setFragmentManager(fragmentManager);

        mServiceItem.setFragmentManager(fragmentManager);
        // Service time moves in steps of 5 and every time item stays between 5 and 720 minutes.
        // The stepper's minimum and the validator range both start at 5, so a duration below 5
        // cannot pass validation.
        mServiceTimeItem.setMinValue(5);
        mServiceTimeItem.setValueModifier(5);
        mProcessTimeItem.setMinValue(5);
        mFinishTimeItem.setMinValue(5);

        Date currentDate = DateUtil.now();
        Date maxData = DateUtil.addYearsToDate(currentDate, 1);

        // A standing series may end no earlier than the start of today and no later than one year
        // from now.
        mStandingAppointmentEndDateItem.setMinDate(DateUtil.beginningOfDay(currentDate).getTime());
        mStandingAppointmentEndDateItem.setMaxDate(maxData.getTime());

        mRetentionTypeItem.addValidator(new NonEmptyObjectValidator());

        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.setNavigationFragment(getNavigationFragment());
        mServiceItem.setShowNumpadListener(this);
        mServiceItem.setMultiBookingMode(mIsMultiBookingMode);

        mServiceTimeItem.addValidator(new NumberValidator(5, 720));
        mProcessTimeItem.addValidator(new NumberValidator(5, 720));
        mFinishTimeItem.addValidator(new NumberValidator(5, 720));

        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());

        mStandingAppointmentDaysItem.addValidator(new NonEmptyObjectValidator());
        // A custom interval of repeats must be 1 to 100 days, which keeps the series loop in
        // formToModel finite.
        mStandingAppointmentNumberOfDaysItem.addValidator(new NumberValidator(1,100));

        mAddonContainer.setVisibility(View.GONE);

        mRetentionTypeItem.setOptionsModels(DBBookingRetentionType.retentionTypes());
        mStandingAppointmentDaysItem.setOptionsModels(BaseNewBookingFragment.StandingInterval.getIntervals());

        mResourceItem.setOptionsModels(DBBookingResources.getResources(DBBooking.Type.Appointment));

        mTimeItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());
        mTimeItem.setShowTimeInPopup(mIsMultiBookingMode);

        // The schedules must be loaded before the provider wrappers are built, because
        // isEmployeeAvailable reads them to set each provider's working flag.
        mEmployeeSchedules = DBEmployeeSchedule.schedulesForDay(getDateAndTime());

        List<DBEmployee> providers = DBEmployee.getSalesPersonsWithServices();
        mScheduleEmployees.clear();
        for (DBEmployee provider : providers) {
            // The slot checked runs from the chosen start for mTotalDuration minutes, as computed
            // by getServiceEndTime.
            mScheduleEmployees.add(new ScheduleEmployee(provider, isEmployeeAvailable(provider, getDateAndTime(), getServiceEndTime())));
        }
        mServiceProviderItem.setOptionsModels(mScheduleEmployees);
    }

    private void setupServiceProviderItem() {
        for (ScheduleEmployee item : mScheduleEmployees) {
            // Only the flags are recomputed, against the current date, time and duration. The
            // wrapper objects stay the same, so the spinner's current selection remains valid.
            item.setWorking(isEmployeeAvailable(item.getEmployee(), getDateAndTime(), getServiceEndTime()));
        }
        BaseAdapter adapter = (BaseAdapter) mServiceProviderItem.getSpinner().getAdapter();
        if (adapter != null) {
            // Notifying the adapter redraws the option labels, which include the not-scheduled
            // marker from ScheduleEmployee.toString.
            adapter.notifyDataSetChanged();
        }
    }

    protected DBEmployee getSelectedServiceProvider() {
        // The spinner holds ScheduleEmployee wrappers, not employees, so the wrapper is unwrapped
        // here; no selection gives null.
        ScheduleEmployee scheduleEmployee = (ScheduleEmployee) mServiceProviderItem.getValue();
        return scheduleEmployee == null ? null : scheduleEmployee.getEmployee();
    }

    protected void invalidateView() {
        if (view == null) return;

        DBProductService productService = mServiceItem.getValue();

        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);

        BaseNewBookingFragment.StandingInterval standingInterval = (BaseNewBookingFragment.StandingInterval) mStandingAppointmentDaysItem.getValue();

        Boolean isStandingAppointmentOn = mStandingAppointmentSwitchItem.getValue();

        DBBooking booking = getBooking();
        // A booking without a database id counts as new, and only new bookings may become standing
        // series.
        boolean isNewBooking = booking == null || getBooking().getId() == null;

        boolean isStandingAppointmentAvailable = isNewBooking && isStandingAppointmentOn;
        boolean hasExtendedTime = (employeeService != null) && (employeeService.hasExtendedTime());

        boolean isStandingAppointmentAvailableAndInDaysMode = isStandingAppointmentAvailable && standingInterval!=null && standingInterval.isInDaysMode();

        // Standing-series items appear only when the booking is new and the switch is on.
        mStandingAppointmentSwitchItem.setHidden(!isNewBooking);
        mStandingAppointmentDaysItem.setHidden(!isStandingAppointmentAvailable);
        mStandingAppointmentNumberOfDaysItem.setHidden(!isStandingAppointmentAvailable);
        mStandingAppointmentEndDateItem.setHidden(!isStandingAppointmentAvailable);
        // This call overrides the one two lines above, so the number-of-days item shows only when
        // the chosen interval is in days mode. For example, with the switch on and a non-days
        // interval, the days item and end date show while the number-of-days item stays hidden.
        mStandingAppointmentNumberOfDaysItem.setHidden(!isStandingAppointmentAvailableAndInDaysMode);
        // The service time shows once the chosen provider actually offers the chosen service.
        // Process and finish times show only if that service has extended time.
        mServiceTimeItem.setHidden(employeeService == null);
        mProcessTimeItem.setHidden(!hasExtendedTime);
        mFinishTimeItem.setHidden(!hasExtendedTime);
        mBookMoreButton.setVisibility(shouldShowBookMore() ? View.VISIBLE : View.GONE);
        // The resource picker is hidden when no appointment resources exist.
        mResourceItem.setHidden(mResourceItem.getOptionModels().isEmpty());


        invalidateCustomerInfo();
        mCustomerPickerItem.invalidate();

        // The service picker receives the current price, which may have been typed in or taken
        // from a previous appointment.
        mServiceItem.setNewEmployeeServicePrice(mAppointmentPrice);
        mServiceItem.invalidate();

        for (ServicePickerItem item : getAddOnPickerItems()) {
            item.invalidate();
        }
    }

    private final BroadcastReceiver mNotesChangesReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // The note alerts may have changed, so every cached source is dropped and
            // invalidateCustomerInfo rebuilds the note alerts. The dates source comes back only
            // when checkCustomersExpiringDates runs again.
            mAccumulatedCustomerAlerts.clear();
            invalidateCustomerInfo();
        }
    };

    private final BroadcastReceiver mTimeSlotModeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            updateLayoutOrder();
        }
    };

    private final BroadcastReceiver mNewCustomerCreatedReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // In multi-booking mode the new customer is not pushed into this picker.
            if (mIsMultiBookingMode) {
                return;
            }

            // An intent without a mobileId yields 0, which is treated as nothing to select.
            long mobileId = intent.getLongExtra("mobileId", 0);
            if (mobileId == 0) {
                return;
            }

            DBCustomer customer = SyncableEntity.findByMobileId(DBCustomer.class, mobileId);
            if (customer == null) {
                return;
            }

            if (mCustomerPickerItem != null) {
                mCustomerPickerItem.setValue(customer);
            }
        }
    };

    private final BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //модель изменилась, придется перегенерить
            setup();
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public boolean checkIfAppointmentsIsValid() throws Exception {
        // The base checks run first; a false result stops the series check before any query.
        if (!super.checkIfAppointmentsIsValid()) {
            return false;
        }

        DBBooking booking = getBooking();
        boolean isBoarding = booking.isBoardingType();

        Date date = getDateAndTime();
        // With no standing series and no custom end date, freq is 0 and toDate equals date. The
        // loop below then never runs, because adding 0 days leaves date equal to toDate, and only
        // the first occurrence is checked.
        Date toDate = date;
        int freq = 0;

        // The series repeats every getPeriod days, or every number-of-days value in days mode,
        // until the end of the chosen end day. For example, a start at 09:00 on day D, a period of
        // 7 and an end date of D+21 gives checked occurrences on D, D+7, D+14 and D+21, since
        // 09:00 on D+21 is still before the end of that day.
        if (!isBoarding && mStandingAppointmentSwitchItem.getValue()) {
            StandingInterval standingInterval = (StandingInterval) mStandingAppointmentDaysItem.getValue();
            freq = standingInterval.getPeriod();

            if(standingInterval.isInDaysMode()){
                freq = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            toDate = DateUtil.endOfDay(mStandingAppointmentEndDateItem.getValue());
        }

        // A custom end date takes priority over any standing setting: one occurrence per day, up
        // to but not including the start of the end day.
        if (getSelectedEndDate() != null) {
            freq = 1;
            toDate = DateUtil.beginningOfDay(getSelectedEndDate());
        }

        if (!checkIfAppointmentIsValid(booking, date)) {
            return false;
        }

        // The first occurrence was checked above, and the loop then checks each later one. The
        // first failing occurrence returns false, but checkIfAppointmentIsValid usually reports
        // problems by throwing.
        date = DateUtil.addDaysToDate(date, freq);

        while (date.getTime() < toDate.getTime()) {
            if (!checkIfAppointmentIsValid(booking, date)) {
                return false;
            }

            date = DateUtil.addDaysToDate(date, freq);
        }

        return true;
    }

    /**
     * Returns null here, meaning no custom end date; subclasses can return one to turn the booking
     * into a daily run.
     */
    protected Date getSelectedEndDate() {
        return null;
    }

    protected boolean checkIfAppointmentIsValid(DBBooking booking, Date date) throws Exception {
        // Board view checks only the daily booking limit for the employee; none of the overlap and
        // schedule queries below run.
        BookingFragment.ViewMode currentViewMode = getCurrentViewMode();

        if (currentViewMode == BookingFragment.ViewMode.Board) {
            checkBookingRestriction(0);
            return true;
        }

        ArrayList<String> errorList = new ArrayList<>();
        boolean hasErrors = false;

        // The mobileId is needed so the booking itself, and its last part, can be excluded from
        // the overlap queries; without it the method throws a plain Exception.
        if (booking != null && booking.mobileId != null) {
            boolean isBoardingType = booking.isBoardingType();

            DBBooking lastPart = booking.getLastPart();

            DBEmployee serviceProvider = getSelectedServiceProvider();
            DBProductService productService = mServiceItem.getValue();
            DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);
            DBCustomer customer = mCustomerPickerItem.getValue();
            DBBookingResources resource = (DBBookingResources) mResourceItem.getValue();

            Date endDate;
            int processTime = 0;
            int finishTime = 0;

            // For boarding, the end comes from getSelectedEndDate. For other types it is the start
            // plus the service time item, and the extended-time gaps are read as well.
            if (isBoardingType) {
                endDate = this.getSelectedEndDate();
            } else {
                int duration = mServiceTimeItem.getValue().intValue();
                endDate = DateUtil.addMinutesToDate(date, duration);
                processTime = mProcessTimeItem.getValue().intValue();
                finishTime = mFinishTimeItem.getValue().intValue();
            }

            long nowMs = DateUtil.timeInMillis();

            // Non-boarding bookings must not start in the past. A boarding booking is rejected
            // only when both its start and its end are already past.
            if (date.getTime() < nowMs && (!isBoardingType || endDate.getTime() < nowMs)) {
                errorList.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
                hasErrors = true;
            }

            From employeeOverlappingSelection = DBBooking.employeeOverlappingSelection(serviceProvider.id, date, endDate);
            From customerOverlappingSelection = DBBooking.customerOverlappingSelection(customer, booking.getType(), date, endDate);
            // The resource overlap is checked only when a resource is chosen.
            From resourceOverlappingSelection = resource == null ? null : DBBooking.resourceOverlappingSelection(resource.id, booking.getType(), date, endDate);

            From employeeOverlappingPartSelection = null;
            From customerOverlappingPartSelection = null;
            From resourceOverlappingPartSelection = null;

            // With extended time, the booking has a second window. It starts processTime minutes
            // after the first window ends and lasts finishTime minutes. For example, a start of
            // 10:00 with 60 service minutes ends at 11:00; 30 process minutes and 20 finish
            // minutes give a second window of 11:30 to 11:50.
            if (!isBoardingType && employeeService != null && employeeService.hasExtendedTime()) {
                Date lastPartStart = DateUtil.addMinutesToDate(endDate, processTime);
                Date lastPartEnd = DateUtil.addMinutesToDate(lastPartStart, finishTime);

                employeeOverlappingPartSelection = DBBooking.employeeOverlappingSelection(serviceProvider.id, lastPartStart, lastPartEnd);
                customerOverlappingPartSelection = DBBooking.customerOverlappingSelection(customer, booking.getType(), lastPartStart, lastPartEnd);

                employeeOverlappingPartSelection.and("DBBooking.mobileId != ?", booking.mobileId);
                customerOverlappingPartSelection.and("DBBooking.mobileId != ?", booking.mobileId);

                if (resource != null) {
                    resourceOverlappingPartSelection = DBBooking.resourceOverlappingSelection(resource.id, booking.getType(), lastPartStart, lastPartEnd);
                    resourceOverlappingPartSelection.and("DBBooking.mobileId != ?", booking.mobileId);
                }
            }

            // Excluding the booking's own mobileId keeps an edited booking from overlapping
            // itself.
            employeeOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
            customerOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
            if (resourceOverlappingSelection != null) {
                resourceOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
            }

            // The stored last part is excluded from every query too. Otherwise the booking's own
            // second window would count as a conflict.
            if (lastPart != null) {
                employeeOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                customerOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                if (resourceOverlappingSelection != null) {
                    resourceOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                }

                if (employeeOverlappingPartSelection != null) {
                    employeeOverlappingPartSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                }
                if (customerOverlappingPartSelection != null) {
                    customerOverlappingPartSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                }
                if (resourceOverlappingPartSelection != null) {
                    resourceOverlappingPartSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
                }
            }

            // The second-window queries run only when the main window found no conflict; either
            // window overlapping is enough.
            boolean employeeIsOverlaps = employeeOverlappingSelection.count() > 0;
            if (employeeOverlappingPartSelection != null && !employeeIsOverlaps) {
                employeeIsOverlaps = employeeOverlappingPartSelection.count() > 0;
            }
            // An employee overlap is not an error for boarding, but customer and resource overlaps
            // below are reported for every booking type.
            if (!isBoardingType && employeeIsOverlaps) {
                errorList.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_employee));
                hasErrors = true;
            }

            boolean customerIsOverlaps = customerOverlappingSelection.count() > 0;
            if (customerOverlappingPartSelection != null && !customerIsOverlaps) {
                customerIsOverlaps = customerOverlappingPartSelection.count() > 0;
            }
            if (customerIsOverlaps) {
                errorList.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_customer));
                hasErrors = true;
            }

            boolean resourceIsOverlaps = false;
            if (resourceOverlappingSelection != null) {
                resourceIsOverlaps = resourceOverlappingSelection.count() > 0;
            }

            if (resourceOverlappingPartSelection != null && !resourceIsOverlaps) {
                resourceIsOverlaps = resourceOverlappingPartSelection.count() > 0;
            }

            if (resourceIsOverlaps) {
                errorList.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_no_resource));
                hasErrors = true;
            }

            // The query matches a schedule of the current company that contains the whole slot.
            // The schedule either has no complete lunch break, or the slot lies wholly before
            // lunch starts, or the slot starts after lunch ends. For example, with a schedule of
            // 09:00 to 17:00 and lunch from 12:00 to 13:00, a slot from 11:00 to 12:00 matches and
            // a slot from 11:30 to 12:30 does not.
            From scheduleSelection = new Select().from(DBEmployeeSchedule.class)
                    .where("isDeleted = 0")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                            date.getTime(), endDate.getTime(), date.getTime(), endDate.getTime())
                    .and("start <= ?", date.getTime())
                    .and("end >= ?", endDate.getTime());

            // The From object is extended in place by the employee condition and counted once.
            boolean employeeScheduled = scheduleSelection.and("employeeId = ?", serviceProvider.id).count() > 0;

            // The working flag passed to the exception depends on both windows when extended time
            // applies, and on the main window alone otherwise.
            boolean employeeScheduledForParts = true;

            if (!isBoardingType && employeeService != null && employeeService.hasExtendedTime() && employeeScheduled) {
                Date lastPartStart = DateUtil.addMinutesToDate(endDate, processTime);
                Date lastPartEnd = DateUtil.addMinutesToDate(lastPartStart, finishTime);

                // For extended time, the schedule must also cover the second window, lunch
                // included.
                From service = new Select().from(DBEmployeeSchedule.class)
                        .where("isDeleted = 0")
                        .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                        .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                                lastPartStart.getTime(), lastPartEnd.getTime(), lastPartStart.getTime(), lastPartEnd.getTime())
                        .and("start <= ?", lastPartStart.getTime())
                        .and("end >= ?", lastPartEnd.getTime());

                employeeScheduledForParts = service.and("employeeId = ?", serviceProvider.id).count() > 0;
            } else {
                employeeScheduledForParts = employeeScheduled;
            }

            if (!isBoardingType && !employeeScheduledForParts) {
                errorList.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
                hasErrors = true;
            }

            if (hasErrors) {
                // All collected problems are reported together in one formatted exception instead
                // of stopping at the first one.
                throw BookingValidationException.createFormattedException(errorList, employeeScheduledForParts);
            }

        } else {
            throw new Exception("Cannot check the appointment: booking or mobileId is null");
        }

        return true;
    }

    @Override
    public void checkBookingRestriction(int qty) throws BookingValidationException {
        // The daily limit applies only in Board view; in other views this returns without any
        // check.
        if (getCurrentViewMode() != BookingFragment.ViewMode.Board) {
            return;
        }

        DBBooking booking = getBooking();
        if (booking == null || booking.startDate == null) {
            return;
        }

        DBEmployee employee = getSelectedServiceProvider();
        if (employee == null) {
            return;
        }

        // A null limit means no restriction is set for this employee on that day.
        Integer limitPerPeriod = DBBookingRestriction.getTotalLimitPerPeriodFor(employee.id, booking.startDate);
        if (limitPerPeriod == null) {
            return;
        }

        long startDate = DateUtil.beginningOfDay(booking.startDate).getTime();
        long endDate = DateUtil.endOfDay(booking.startDate).getTime();

        // Counts the employee's other non-deleted, non-cancelled bookings in the current company
        // that start on the same calendar day as this booking.
        From subQuery = new Select().from(DBBooking.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("(cancelDates IS NULL OR cancelDates = 0)")
                .and("DBBooking.startDate >= ?", startDate)
                .and("DBBooking.startDate < ?", endDate)
                .and("employeeId = ?", employee.id);

        // An unsaved booking has no id, so nothing is excluded from the count.
        if (booking.id != null) {
            subQuery.and("id != ?", booking.id);
        }

        // qty is the number of extra bookings about to be added. With a limit of 5, four existing
        // bookings and qty 0 the check passes; with five existing bookings, 5 + 0 >= 5 throws.
        if ((subQuery.count() + qty) >= limitPerPeriod) {
            throw BookingValidationException.createFormattedException(
                    new ArrayList<>(List.of(LocalizationManager.getString(R.string.exceeded_limit_per_period))),
                    false);
        }
    }

    /**
     * Returns true only when one of the employee's schedules covers the whole slot without its
     * lunch break overlapping it. Schedules of other employees, and schedules of this employee
     * that do not cover the slot, are skipped. Example: schedule
     * 09:00–17:00 with lunch 12:00–13:00; a slot of 11:30–12:30 overlaps lunch and moves on to the
     * next schedule, while a slot of 13:00–14:00 returns true.
     */
    protected boolean isEmployeeAvailable(DBEmployee employee, Date start, Date end) {
        // A schedule of another employee is skipped, as is one that does not contain the slot.
        // Only a containing schedule without an overlapping lunch returns true.
        for (DBEmployeeSchedule employeeSchedule : mEmployeeSchedules) {
            if (Objects.equals(employeeSchedule.employeeId, employee.id)) {
                if (employeeSchedule.start.getTime() <= start.getTime() && employeeSchedule.end.getTime() >= end.getTime()) {
                    // A lunch break overlapping the slot makes this schedule unusable; check the next one
                    if (employeeSchedule.startLunch != null && employeeSchedule.endLunch != null &&
                            employeeSchedule.startLunch.getTime() < end.getTime() &&
                            employeeSchedule.endLunch.getTime() > start.getTime()) {
                        continue;
                    }
                    return true;
                }

                continue;
            }
        }
        return false;
    }

    protected void invalidateAddons() {
        DBBooking booking = getBooking();

        // The booking turns the stored add-ons into selection entries, and one picker item is
        // rebuilt for each entry, so the container always matches the booking.
        ArrayList<ItemSelectionInfo> itemSelectionInfos = booking.getAddonServices(getAddonsList());

        mAddonContainer.removeAllViews();
        for (ItemSelectionInfo itemSelectionInfo : itemSelectionInfos) {
            addAddon(itemSelectionInfo);
        }
    }

    private void addAddon(ItemSelectionInfo itemSelectionInfo) {
        AddOnPickerItem item;
        // Multi-booking mode uses a different layout for the picker item and shows it without a
        // title.
        if (mIsMultiBookingMode) {
            item = new AddOnPickerItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_family_addon_picker;
                }
            };
        } else {
            item = new AddOnPickerItem(getActivity(), null);
        }

        item.addValidator(new NonEmptyObjectValidator());
        item.setFragmentManager(getChildFragmentManager());
        item.setNavigationFragment(getNavigationFragment());
        item.setShowDetailsForItemListener(this);
        item.setTitle(mIsMultiBookingMode ? "" : LocalizationManager.getString(R.string.addon));
        item.setMultiBookingMode(mIsMultiBookingMode);
        item.setSelectedService(mServiceItem.getValue());
        item.setServiceType(getDefaultServiceType());
        // The picker starts out with the entry's service, or with nothing for a new add-on.
        item.invalidateValue(itemSelectionInfo != null ? itemSelectionInfo.getProductService() : null);
        item.setOnDeleteCallback(new Callback<AddOnPickerItem>() {
            @Override
            public void onSuccess(AddOnPickerItem data) {
                removeItemFromContainer(data);
            }
        });

        // An existing add-on is placed right away. A new one needs a provider, and its item enters
        // the container only after the user picks a service, so cancelling the picker leaves no
        // empty item behind.
        if(itemSelectionInfo != null) {
            item.setBookingAddon(itemSelectionInfo.getBookingAddon());
            addItemToContainer(item);
        } else{
            DBEmployee employee = getSelectedServiceProvider();
            if (employee == null) {
                ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.select_service_provider));
                return;
            }

            item.setOnProductSelectedCallback(new Callback<AddOnPickerItem>() {
                @Override
                public void onSuccess(AddOnPickerItem data) {
                    addItemToContainer(data);
                }
            });

            item.setEmployee(getSelectedServiceProvider());
            item.selectServices();
        }
    }

    private void addItemToContainer(AddOnPickerItem addOnItem) {
        // An Android view can have only one parent, so an item shown elsewhere is detached before
        // it is added here.
        ViewGroup parentViewGroup = (ViewGroup)addOnItem.getParent();
        if(parentViewGroup != null) {
            parentViewGroup.removeView(addOnItem);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mAddonContainer.setVisibility(View.VISIBLE);
        mAddonContainer.addView(addOnItem, params);

        // Form validation and the add-on list both read the container's children, so the form's
        // item list is refreshed, then the pickers get the provider and the totals are recomputed.
        getForm().invalidateItems();

        reloadServicePickers();
        calculateAndSetTotalPriceAndDuration();
    }

    private void removeItemFromContainer(AddOnPickerItem addOnItem) {
        mAddonContainer.removeView(addOnItem);
        // The container is hidden once its last item is removed.
        mAddonContainer.setVisibility(mAddonContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        getForm().invalidateItems();

        calculateAndSetTotalPriceAndDuration();
    }

    protected void onAddAddon() {
        // A new add-on is started only after PincodeDialog grants the action for the current user
        // or a manager's pincode.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                397, R.string.enter_managers_pincode_to_add_addon,
                R.string.user_has_no_permissions_for_add_addon, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee data) {
                        addAddon(null);
                    }
                }, getFragmentManager());
    }

    private BookingTimeSlotsGetTask.BookingItemRequest getPreparingDataForRequest(
            DBCustomer customer, DBProductService service, DBEmployee provider) {
        List<Integer> addons = new ArrayList<>();
        for (AddOnPickerItem item : getAddOnPickerItems()) {
            // Each picker is refreshed before its value is read. Items without a chosen service
            // are left out of the request.
            item.invalidate();
            DBProductService addon = item.getValue();
            if (addon == null) {
                continue;
            }

            addons.add(addon.id);
        }

        return new BookingTimeSlotsGetTask.BookingItemRequest(
                customer.id,
                service.id,
                null == provider ? 0 : provider.id,
                addons,
                mDateItem.getValue()
        );
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> result = new ArrayList<>();

        DBBooking booking = getBooking();

        final int typeId = booking.typeId;
        // All occurrences of a series share one recurring id: the booking's existing id is kept,
        // or a fresh random UUID is used.
        final String reccuringId = booking.reccuringId != null ? booking.reccuringId : UUID.randomUUID().toString();

        boolean createMultipleAppointment = mStandingAppointmentSwitchItem.getValue();

        int freq = 0;
        Date date = getDateAndTime();
        Date toDate = date;

        // A waitlisted booking that is saved from this form becomes not-checked-in.
        if((booking.statusId != null) && (booking.statusId == DBBooking.BookingStatus.Waitlist.getId())) {
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }

        if (createMultipleAppointment) {
            StandingInterval standingInterval = (StandingInterval) mStandingAppointmentDaysItem.getValue();
            freq = standingInterval.getPeriod();

            if(standingInterval.isInDaysMode()){
                freq = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            toDate = DateUtil.endOfDay(mStandingAppointmentEndDateItem.getValue());
        }

        // A custom end date overrides the standing settings, giving one booking per day, as in
        // checkIfAppointmentsIsValid, so the checked dates and the saved dates are the same.
        if (getSelectedEndDate() != null) {
            freq = 1; //only one appointment for custom end date
            toDate = DateUtil.beginningOfDay(getSelectedEndDate());
        }

        booking.reccuringId = reccuringId;
        result.addAll(formToBooking(booking, date));

        // Deposit and preference are set only on the first booking, after formToBooking, which
        // does not touch these fields.
        booking.shouldChargeDeposit = mChargeDepositSwitchItem.getValue();
        booking.employeePreference = mEmployeePreferenceSwitchItem.getValue();

        List<AddOnPickerItem> addOnItems = getAddOnPickerItems();

        updateOrCreateAddOnsFor(booking, addOnItems);

        // Only the first booking is announced, by its mobileId.
        Intent intent = new Intent("NEW_APPOINTMENT_CREATED");
        intent.putExtra("APPOINTMENT_MID", booking.mobileId);
        BroadcastManager.sendBroadcast(intent);

        date = DateUtil.addDaysToDate(date, freq);

        // The first booking's add-on records are remembered so they can be put back on the picker
        // items after the loop.
        List<DBBookingAddon> firstBookingAddons = new ArrayList<>();
        for (AddOnPickerItem item : addOnItems) {
            firstBookingAddons.add(item.getBookingAddon());
        }

        // Each further occurrence gets a new booking and header, with the same recurring id and
        // type, and the form's values at the shifted date.
        while (date.getTime() < toDate.getTime()) {
            booking = new DBBooking();
            booking.setHeader(new DBBookingHeader());

            booking.reccuringId = reccuringId;
            booking.typeId = typeId;

            result.addAll(formToBooking(booking, date));

            date = DateUtil.addDaysToDate(date, freq);

            // Each item gets a new DBBookingAddon built from the previous one before
            // updateOrCreateAddOnsFor runs. Otherwise setBooking would move the previous
            // occurrence's record onto this booking.
            for (AddOnPickerItem item : addOnItems) {
                if (item.getBookingAddon() != null) {
                    item.setBookingAddon(new DBBookingAddon(item.getBookingAddon()));
                }
            }

            updateOrCreateAddOnsFor(booking, addOnItems);
        }

        // The items again refer to the first booking's records, so the form stays tied to the
        // booking being edited; items that had no record keep the last one they got.
        for (int i = 0; i < addOnItems.size(); i++) {
            if (firstBookingAddons.get(i) != null) {
                addOnItems.get(i).setBookingAddon(firstBookingAddons.get(i));
            }
        }

        return result;
    }

    protected void updateOrCreateAddOnsFor(DBBooking booking, List<AddOnPickerItem> addOnItems) {
        // The booking's current add-ons are used as a leftover list. Every record still shown in a
        // picker is removed from it, and whatever remains was removed by the user.
        List<DBBookingAddon> addons = booking.getAddons();

        for (AddOnPickerItem item : addOnItems) {
            DBBookingAddon bookingAddon = item.getBookingAddon();
            if (bookingAddon == null) {
                bookingAddon = new DBBookingAddon();
            }

            // Each item must hold a chosen service here, since its id is read without a check; the
            // pickers carry a non-empty validator.
            DBProductService addon = item.getValue();

            bookingAddon.setBooking(booking);
            bookingAddon.productId = addon.id;
            bookingAddon.price = item.getAddonPrice();
            bookingAddon.providerId = item.getProviderId();

            bookingAddon.markAsUpdated();
            bookingAddon.saveWithRelations();

            // The removal relies on DBBookingAddon equality; a record that is not matched would be
            // deleted below even though it was just saved.
            addons.remove(bookingAddon);
        }

        for (DBBookingAddon addon : addons) {
            addon.markAsDeleted();
            addon.saveWithRelations();
        }
    }

    protected List<AddOnPickerItem> getAddOnPickerItems() {
        List<AddOnPickerItem> result = new ArrayList<>();

        if (mAddonContainer == null) {
            return result;
        }

        for (int i = 0; i < mAddonContainer.getChildCount(); i++) {
            // The container holds only add-on picker items, so every child is cast without a
            // check.
            result.add((AddOnPickerItem) mAddonContainer.getChildAt(i));
        }

        return result;
    }

    protected void setServiceProvider(DBEmployee employee) {
        for (ScheduleEmployee item : mScheduleEmployees) {
            // The wrapper found by employee equality is selected. When the employee is not among
            // the providers, the selection stays as it was.
            if (item.getEmployee().equals(employee)) {
                mServiceProviderItem.setValue(item);
                break;
            }
        }
    }

    @Override
    public void updateBookingData(DBEmployee employee, Date date) {
        // Calls that arrive before the view exists are ignored entirely, including the base class
        // update.
        if (mDateItem == null || mTimeItem == null) return;

        super.updateBookingData(employee, date);

        mDateItem.setValue(date);
        mTimeItem.setValue(date);
        setServiceProvider(employee);
    }

    private void initDurations() {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();

        if (booking == null || company == null) {
            return;
        }

        DBEmployeeService employeeService = booking.getEmployeeService();

        if (employeeService!=null) {
            // The duration parts come from the stored booking. For example, a total of 75 minutes
            // with 45 service minutes and 20 add-on minutes leaves 10 extra minutes, which later
            // recalculations keep.
            mServiceDuration = employeeService.serviceTime != null ? employeeService.serviceTime : 0;
        }

        mAddonDuration = booking.getAddonsDuration();

        mTotalDuration = booking.getServiceTimeDuration();
        mExtraTimeDuration = mTotalDuration - mServiceDuration - mAddonDuration;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();

        if (booking == null || company == null) {
            return;
        }

        DBEmployeeService employeeService = booking.getEmployeeService();

        mRetentionTypeItem.setValue(booking.getRetentionType());

        mDateItem.setValue(booking.getStartDate());
        mTimeItem.setValue(booking.getStartDate());

        // The original status is remembered so formToBooking can keep it, except that waitlist
        // becomes not-checked-in.
        mOriginalStatusId = booking.statusId == null ? null : booking.getStatus().getId();

        setServiceProvider(booking.getEmployee());
        if(employeeService != null) {
            mServiceItem.setValue(employeeService.getProductService());
        }

        DBCustomer customer = booking.getCustomer();
        mCustomerPickerItem.setValue(customer);
        // A saved booking restricts the picker to family members.
        mCustomerPickerItem.setFamilyOnly(booking.isSaved());

        mAppointmentPrice = booking.price;

        mResourceItem.setValue(booking.getResource());

        DBCustomerNote customerNote = booking.getCustomerNote();

        mNotesItem.setValue(customerNote != null ? customerNote.note : null);

        // The total duration, not the bare service time, fills the service time item.
        mServiceTimeItem.setValue(mTotalDuration);
        mProcessTimeItem.setValue(booking.getProcessTimeDuration());
        mFinishTimeItem.setValue(booking.getFinishTimeDuration());

        // The deposit switch always starts off; only its visibility depends on the booking and
        // customer.
        mChargeDepositSwitchItem.setValue(false);
        setupVisibilityDepositToggle(customer);

        // A new booking takes the company's default for the provider-preference switch; a saved
        // one shows its stored flag, with null treated as off.
        if (!booking.isSaved()) {
            mEmployeePreferenceSwitchItem.setValue(company.requestedServiceProviderDefaultValue);
        } else {
            mEmployeePreferenceSwitchItem.setValue(booking.employeePreference!=null && booking.employeePreference);
        }

        mStandingAppointmentEndDateItem.setValue(new Date());

        // addons
        invalidateAddons();

        calculateAndSetTotalPriceAndDuration();
        // The setValue calls above count as edits, so the form is marked clean afterwards to avoid
        // a false unsaved-changes state.
        getForm().setDirty(false);
    }

    private void setupVisibilityDepositToggle(@Nullable DBCustomer customer) {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();

        if (booking == null || company == null) {
            return;
        }

        boolean isBoardingType = booking.isBoardingType();
        // Boarding bookings use the boarding deposit setting and others the company flag. The
        // switch shows only for unsaved bookings whose customer is invalid or has no active
        // membership.
        boolean isDepositSettingEnabled = isBoardingType ? company.getBoardingSettings().isDepositEnabled() : company.enableDeposit;
        boolean show = !booking.isSaved() && isDepositSettingEnabled && (!DBCustomer.isValidCustomer(customer) || !customer.hasActiveMembership());

        mChargeDepositSwitchItem.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean validateItemValues(boolean focusInvalidItems) {
        // The base validation runs first. The provider must actually offer the chosen service, and
        // the total duration must be above zero, with a warning shown otherwise.
        return super.validateItemValues(focusInvalidItems) && validateEmployeeService();
    }

    protected boolean validateEmployeeService() {
        DBProductService productService = mServiceItem.getValue();
        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);
        return employeeService != null && validateDuration();
    }

    protected boolean validateDuration() {
        if (mTotalDuration <= 0) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.booking_with_zero_duration));
            return false;
        }
        return true;
    }

    protected List<SyncableEntity> formToBooking(DBBooking booking, Date date) {
        List<SyncableEntity> result = new ArrayList<>();

        DBCustomer customer = mCustomerPickerItem.getValue();
        DBBookingRetentionType retentionType = (DBBookingRetentionType) mRetentionTypeItem.getValue();
        DBProductService productService = mServiceItem.getValue();
        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);
        DBBookingResources resource = (DBBookingResources) mResourceItem.getValue();

        int processTime = mProcessTimeItem.getValue().intValue();
        int finishTime = mFinishTimeItem.getValue().intValue();

        // The end comes from the total duration, add-ons and extra time included; process and
        // finish times only place the last part.
        Date endDate = DateUtil.addMinutesToDate(date, mTotalDuration);

        DBCustomerNote customerNote = processNote(booking, result);

        // The status is null or waitlist for new or waitlisted bookings, giving not-checked-in;
        // any other original status is kept.
        booking.statusId = mOriginalStatusId == null ||
        		  mOriginalStatusId == DBBooking.BookingStatus.Waitlist.getId() ?
                DBBooking.BookingStatus.NotCheckedIn.getId() : mOriginalStatusId;

        booking.setRetentionType(retentionType);
        booking.setTimeInterval(new java.sql.Date(date.getTime()), new java.sql.Date(endDate.getTime()));
        booking.setProductService(productService);
        booking.price = mAppointmentPrice;
        booking.setEmployee(serviceProvider);
        booking.setCustomer(customer);
        booking.setResource(resource);
        booking.setCustomerNote(customerNote);
        booking.markAsUpdated();
        // The booking is updated in memory and removed from the cache, but not saved here; the
        // caller receives it in the result list.
        booking.removeFromCache();

        // A walk-in guest linked to the booking gets the new customer. A failure there is only
        // logged, and the guest is still relinked and returned.
        DBWalkInCustomer guest = DBWalkInCustomer.findWithAppointment(booking);
        if (guest != null) {
            try {
                guest.setCustomer(customer);
            } catch (Exception e) {
                LogManager.log(e);
            }
            guest.setAppointment(booking);
            guest.markAsUpdated();
            result.add(guest);
        }

        // A negative total duration puts the end before the start. The result is then empty, which
        // also drops the note and guest entries gathered so far.
        if (endDate.getTime() < date.getTime()) {
            LogManager.log("%s Error: endDate less startDate", this);
            return new ArrayList<>();
        }

        result.add(booking);

        // An extended-time service gets a second booking for the finish window. It copies the main
        // booking's customer, resource, note and status, but carries the service's own price.
        if (employeeService != null && employeeService.hasExtendedTime()) {
            DBBooking lastPart = booking.getOrCreateLastPart();

            Date lastPartStart = DateUtil.addMinutesToDate(endDate, processTime);
            Date lastPartEnd = DateUtil.addMinutesToDate(lastPartStart, finishTime);

            lastPart.setRetentionType(retentionType);
            lastPart.setTimeInterval(new java.sql.Date(lastPartStart.getTime()), new java.sql.Date(lastPartEnd.getTime()));
            lastPart.setProductService(employeeService.getProductService());
            lastPart.price = employeeService.price;
            lastPart.setEmployee(serviceProvider);
            lastPart.setCustomer(customer);
            lastPart.setResource(resource);
            lastPart.setCustomerNote(customerNote);
            lastPart.statusId = booking.statusId;
            lastPart.markAsUpdated();

            result.add(lastPart);
        }

        // When the service no longer has extended time, a stored last part is marked deleted and
        // returned so the deletion is saved.
        if (employeeService != null && !employeeService.hasExtendedTime()) {
            DBBooking lastPart = booking.getLastPart();
            if (lastPart != null) {
                booking.isLastPart = Boolean.TRUE;
                lastPart.isDeleted = Boolean.TRUE;
                lastPart.markAsDeleted();
                result.add(lastPart);
            }
        }

        return result;
    }

    @Nullable
    protected DBCustomerNote processNote(@Nullable DBBooking booking, @NonNull List<SyncableEntity> result) {
        if (booking == null) return null;

        DBCustomerNote customerNote = getCustomerNote(booking);
        if (customerNote == null) return null;

        // A deleted note is still returned in the result so its deletion gets persisted, while the
        // booking gets null to drop the link.
        result.add(customerNote);

        return customerNote.isDeleted ? null : customerNote;
    }

    @NonNull
    protected String getCustomerNoteValue() {
        return mNotesItem.getValue();
    }

    @Nullable
    protected DBCustomerNote getCustomerNote(DBBooking booking) {

        return prepareNote(getBookingNoteType(), booking.getCustomerNote(), getCustomerNoteValue());
    }

    @Nullable
    protected DBCustomerNote prepareNote(@NonNull DBCustomerNoteType type, @Nullable DBCustomerNote customerNote, String noteValue) {
        // Three cases: no text and no note gives null; no text with an existing note deletes it;
        // any text creates or updates the note.
        if (TextUtils.isEmpty(noteValue) && (customerNote == null)) return null;

        if (customerNote == null) {
            customerNote = new DBCustomerNote();
        }

        if (TextUtils.isEmpty(noteValue)) {
            customerNote.markAsDeleted();
        } else {
            // The author is set to the current provider only when the text changes, so saving
            // unchanged text keeps the original author.
            if (!TextUtils.equals(noteValue, customerNote.note)) {
                customerNote.note = noteValue;
                DBEmployee serviceProvider = getSelectedServiceProvider();
                customerNote.employeeId = serviceProvider != null ? serviceProvider.id : null;
            }

            customerNote.setType(type);
            customerNote.setCustomer(mCustomerPickerItem.getValue());
            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        return customerNote;
    }

    private void reloadServicePickers() {
        DBEmployee employee = getSelectedServiceProvider();

        // The main picker and every add-on picker get the same provider, so they can offer
        // services and prices for that provider.
        mServiceItem.setEmployee(employee);

        List<AddOnPickerItem> items = getAddOnPickerItems();

        for (AddOnPickerItem item : items) {
            item.setEmployee(employee);
        }
    }

    private void reassignServiceFromService(DBEmployeeService oldService, DBEmployee employee){
        if(oldService.productId==null || mServiceItem == null || employee.id == null) {
            return;
        }

        Select selectQuery = new Select();

        // Looks for the new provider's enabled, non-deleted offer of the same product, so
        // switching providers can keep the chosen service.
        DBEmployeeService newService = selectQuery.from(DBEmployeeService.class)
                .where("productId = ?", oldService.productId)
                .and("employeeId = ?", employee.id)
                .and("isDeleted = 0")
                .and("isEnabled = 1")
                .executeSingle();

        if(newService!=null){
            mServiceItem.setValue(newService.getProductService());
        }
    }

    protected void invalidateCustomerInfo() {
        if (getView() == null) return;

        DBCustomer customer = mCustomerPickerItem.getValue();

        boolean hasCustomer = customer != null;

        mCustomerDetailsButton.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);
        mApptStatisticTextView.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);

        DBBooking booking = getBooking();
        // The add-customer button is hidden when an existing booking is edited.
        boolean isEditState = booking != null && booking.isSaved();
        mCustomerPickerItem.setShowAddButton(!isEditState);

        if (hasCustomer) {
            mCustomerPickerItem.setSubTitle(customer.getChildCustomerDescription());

            DBCustomer parentCustomer = customer.getParentOrSelf();
            DBMembershipInfo.Status status = null;

            // A child customer shows its own membership status, falling back to its parent's; a
            // customer without a parent shows the family status.
            if (customer.hasParent()) {
                status = DBMembershipInfo.getStatus(customer);
                if (status == null) {
                    status = DBMembershipInfo.getStatus(parentCustomer);
                }
            } else {
                status = DBMembershipInfo.getFamilyStatus(customer);
            }

            // The description is empty when there is nothing to show. Otherwise an
            // SMS-unsubscribed marker in red appears when the parent unsubscribed, followed by the
            // membership status in its own color.
            if (!parentCustomer.automatedMarketingSmsUnsubscribed && status == null) {
                mCustomerPickerItem.setDescription("");
            } else {
                SpannableStringBuilder description = new SpannableStringBuilder();

                SpannableKt.appendColoredText(
                        description,
                        LocalizationManager.getString(R.string.sms_unsubscribed),
                        Color.RED,
                        parentCustomer.automatedMarketingSmsUnsubscribed
                );

                if (status != null) {
                    SpannableKt.appendColoredText(
                            description,
                            LocalizationManager.getString(status.getDescriptionId()),
                            status.getColor(getContext()),
                            true
                    );
                }

                mCustomerPickerItem.setDescription(description);
            }

            AlertCriteria alertCriteria = new AlertCriteria()
                    .includeBookingAlertNotes()
                    .forCurrentLocationOnly(BookingSettingsFragment.forCurrentLocationOnly());

            // Note alerts are stored under their own source, and the statistics request starts
            // again for every refresh.
            showCustomerAlerts(ALERTS_SOURCE_NOTES, customer.getFormattedAlerts(alertCriteria));
            requestAppointmentStatistic(customer);

            mCustomerDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the customer shown now; each refresh replaces it.
                    CustomerDetailPopup.show(getChildFragmentManager(), customer);
                }
            });
        } else {
            mCustomerAlertsTextView.setVisibility(View.GONE);
        }
    }

    protected void showCustomerAlerts(String source, String alerts){
        // Empty text does not remove an earlier entry for the same source, so alerts stay until a
        // receiver or a customer change clears the map.
        if (!TextUtils.isEmpty(alerts)) {
            mAccumulatedCustomerAlerts.put(source, alerts);
        }

        List<String> alertKeys = new ArrayList<>(mAccumulatedCustomerAlerts.keySet());

        String summaryAlerts = ListHelper.join(alertKeys, "\n\n", new ListHelper.ItemDelegate<String, Object>() {
            @Override
            public Object getItem(String key) {
                return mAccumulatedCustomerAlerts.get(key);
            }
        });

        // isHasAlert reports this flag: true while any source holds text.
        mHasAlert = !mAccumulatedCustomerAlerts.isEmpty();
        mCustomerAlertsTextView.setVisibility(mHasAlert ? View.VISIBLE : View.GONE);
        mCustomerAlertsTextView.setText(summaryAlerts);
    }

    private void requestAlertsUpdate() {
        DBCustomer customer = mCustomerPickerItem.getValue();
        if (customer == null) return;

        // After the customer's alerts are synced the customer info is rebuilt; failures are
        // reported in a dialog. ProgressCallback ties the alerts progress view to the request.
        Callback<Unit> mainCallback = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit data) {
                invalidateCustomerInfo();
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.reportException(e);
            }
        };

        ProgressCallback<Unit> progressCallback = new ProgressCallback<>(mainCallback, mAlertsProgress);

        CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, progressCallback);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {

        // An archived customer is refused and the picker is set back to the previous customer.
        // Otherwise the alerts, deposit switch, services, last-appointment values and possible
        // reuse are all refreshed for the new one.
        if (item == mCustomerPickerItem) {
            DBCustomer customer = (DBCustomer) value;

            if (customer != null && customer.isArchived) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.customer_marked_as, getInactiveFieldLabel()));
                mCustomerPickerItem.setValue(getCustomer(), false, true, false);
            } else {
                mAccumulatedCustomerAlerts.clear();
                invalidateCustomerInfo();
                requestAlertsUpdate();
                checkCustomersExpiringDates();
                setupVisibilityDepositToggle(customer);
                setCustomer(customer);
                getLastAppointmentTimeAndPriceIfNeeded();

                mServiceItem.setCustomer(customer);

                checkPreviousAppointmentForReuseIfPossible(customer);
                LogManager.log("%s Customer is changed: %s", this, customer);
            }
        }

        if (item == mStandingAppointmentSwitchItem || item == mStandingAppointmentDaysItem){
            invalidateView();
        }

        // The standing series must end after the start day. An end on or before the end of the
        // start day is moved to one day later. For example, a start on day D with an end date of D
        // gives a new end date of D+1.
        if (item == mDateItem || item == mStandingAppointmentEndDateItem) {
            if (mStandingAppointmentEndDateItem != null && getDateAndTime() != null && mStandingAppointmentEndDateItem.getValue() != null) {
                Date startDate = DateUtil.endOfDay(getDateAndTime());
                Date endDate = mStandingAppointmentEndDateItem.getValue();

                if (startDate.getTime() >= endDate.getTime()) {
                    Date newEndDate = DateUtil.addDaysToDate(startDate, 1);
                    mStandingAppointmentEndDateItem.setValue(newEndDate);
                }
            }
        }

        if (item == mDateItem && mDateItem != null) {
            Date date = mDateItem.getValue();

            // A new date means new schedules. They are reloaded before setupServiceProviderItem
            // recomputes the working flags.
            mEmployeeSchedules = DBEmployeeSchedule.schedulesForDay(date);

            checkCustomersExpiringDates();
            setupServiceProviderItem();
            gotoCalendarDate(date);
            checkHolidayDate(date);
            createAppointmentPreview();

            LogManager.log("%s Date is changed: %s", this, SyncableEntity.getReceiveDateFormatter().format(date));
        }

        if (item == mTimeItem && mTimeItem != null) {
            setupServiceProviderItem();
            invalidateView();
            createAppointmentPreview();

            LogManager.log("%s Time is changed: %s", this, SyncableEntity.getReceiveDateFormatter().format((Date) value));
        }

        // These lookups run before any branch changes the provider or service. In the provider
        // branch they therefore pair the previously chosen service with the newly chosen provider.
        DBProductService productService = mServiceItem.getValue();
        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);

        if (item == mServiceTimeItem) {
            setupServiceProviderItem();

            // A hand-edited total keeps the service part from the provider's offer, and
            // updateDurations turns the rest into extra time. For example, with a 45-minute
            // service, 15 add-on minutes and a new total of 80, the extra time becomes 20.
            if (employeeService == null || employeeService.serviceTime == null) {
                mTotalDuration = 0;
                mServiceDuration = 0;
            } else {
                mServiceDuration = employeeService.serviceTime;
                mTotalDuration = value instanceof Number ? ((Number) value).intValue() : 0;
            }

            updateDurations();
            createAppointmentPreview();
        }

        if (item == mServiceProviderItem) {
            reloadServicePickers();
            // A provider change clears the service and then reselects the same product if the new
            // provider offers it.
            mServiceItem.setValue(null);

            if(serviceProvider != null){
                // Reestablish the same value service
                if (employeeService != null){
                     reassignServiceFromService(employeeService, serviceProvider);
                }
            }

            if (serviceProvider != null) {
                Intent intent = new Intent("SERVICE_PROVIDER_SELECTED");
                intent.putExtra("SECTION_ID", serviceProvider.id);
                BroadcastManager.sendBroadcast(intent);
            }

            LogManager.log("%s Service provider is changed: %s", this, serviceProvider);
            createAppointmentPreview();
            getLastAppointmentTimeAndPriceIfNeeded();
        }

        if (item == mServiceItem && mServiceItem != null) {
            onFormServiceChanged(productService, employeeService);
        }

        // Any add-on change can alter the provider's free time, the price and the duration.
        if (item instanceof AddOnPickerItem) {
            setupServiceProviderItem();
            calculateAndSetTotalPriceAndDuration();
            invalidateView();
        }
    }

    // Allow subclasses to override
    protected void checkPreviousAppointmentForReuseIfPossible(DBCustomer customer) {}

    protected void onFormServiceChanged(DBProductService productService, DBEmployeeService employeeService) {
        // A resource already chosen is kept; otherwise the service's default resource is taken.
        if (productService != null && mResourceItem.getValue() == null) {
            // Assign resource from selected service
            mResourceItem.setValue(productService.getResource());
        }

        LogManager.log("%s Service is changed: %s", this, productService);
        // Switching the service resets the price to the service's price before totals and extended
        // times are recalculated.
        mAppointmentPrice = getAppointmentPrice(productService, employeeService);

        setupServiceProviderItem();
        calculateAndSetTotalPriceAndDuration();
        refillServiceTimeItems(employeeService);
        invalidateView();
        createAppointmentPreview();
        getLastAppointmentTimeAndPriceIfNeeded();
    }

    private void getLastAppointmentTimeAndPriceIfNeeded() {
        boolean priceFromPrevious = Settings.getBool("PRICE_FROM_PREVIOUS");
        boolean timeFromPrevious = Settings.getBool("TIME_FROM_PREVIOUS");

        // Previous-appointment values are used only in the pet industry and only when at least one
        // of the two settings is on.
        if(!DBCompany.isPetIndustry() || (!priceFromPrevious && !timeFromPrevious)) {
            return;
        }

        DBCustomer customer = getCustomer();
        DBProductService productService = mServiceItem.getValue();
        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, serviceProvider);

        // A service, a provider and a customer that passes the synced-customer check are all
        // required.
        if(productService == null || serviceProvider == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        boolean onlyForHigherPriceFromPrevious = Settings.getBool("ONLY_FOR_HIGHER_PRICE_FROM_PREVIOUS");
        boolean onlyForLongerTimeFromPrevious = Settings.getBool("ONLY_FOR_LONGER_TIME_FROM_PREVIOUS");
        // The provider filter defaults to on. Turning it off sends a null provider, so the last
        // appointment with any provider is used.
        Integer serviceProviderId = Settings.getBool("SERVICE_PROVIDER_MATCH_REQUIRED", true) ? serviceProvider.id : null;

        // A request still running is stopped, so its stale answer cannot overwrite values for the
        // new selection.
        if (mLastAppointmentTimeAndPriceGetTask != null) {
            mLastAppointmentTimeAndPriceGetTask.stop();
            mLastAppointmentTimeAndPriceGetTask = null;
        }

        mLastAppointmentTimeAndPriceGetTask = new LastAppointmentTimeAndPriceGetTask(
                serviceProviderId,
                productService.id,
                customer.id,
                lastAppointmentListener(productService, employeeService, timeFromPrevious, onlyForLongerTimeFromPrevious,
                        priceFromPrevious, onlyForHigherPriceFromPrevious));

        mLastAppointmentTimeAndPriceGetTask.execute();
    }

    /**
     * The completion of the last-appointment request, with the services and settings captured
     * when it started.
     */
    private TaskWithResultCompletionListener<LastAppointmentTimeAndPriceGetTask.LastAppointmentTimeAndPriceResponse> lastAppointmentListener(
            DBProductService productService, DBEmployeeService employeeService,
            boolean timeFromPrevious, boolean onlyForLongerTimeFromPrevious,
            boolean priceFromPrevious, boolean onlyForHigherPriceFromPrevious) {
        return
                (entityNetworkTask, success, errorMessage, response) -> {
                    // Answers that arrive after the view is gone or while the fragment is paused
                    // are dropped.
                    if (getView() == null || !isResumed()) {
                        return;
                    }

                    mLastAppointmentTimeAndPriceGetTask = null;

                    // On a failed or empty answer the extra time goes back to zero and the
                    // service's own price is restored.
                    if(!success || response == null) {
                        mExtraTimeDuration = 0;
                        mAppointmentPrice = getAppointmentPrice(productService, employeeService);

                        calculateAndSetTotalPriceAndDuration();
                        invalidateView();
                        return;
                    }

                    boolean needUpdate = false;

                    // The previous duration replaces the total only when it differs and, in
                    // only-longer mode, is longer. For example, with a current total of 60, an
                    // answer of 75 is taken and an answer of 45 is ignored.
                    if(response.durationInMinutes != null && timeFromPrevious && !response.durationInMinutes.equals(mTotalDuration)) {
                        boolean needUpdateDuration = !onlyForLongerTimeFromPrevious || response.durationInMinutes > this.mTotalDuration;
                        if (needUpdateDuration) {
                            mTotalDuration = response.durationInMinutes;
                            updateDurations();
                            needUpdate = true;
                        }
                    }

                    // The previous price is taken when it differs. In only-higher mode it must
                    // also exceed the current price, unless there is no current price yet.
                    if(response.price != null && priceFromPrevious && !Objects.equals(mAppointmentPrice, response.price)) {
                        boolean needUpdatePrice = !onlyForHigherPriceFromPrevious || mAppointmentPrice == null || response.price > mAppointmentPrice;
                        if (needUpdatePrice) {
                            mAppointmentPrice = response.price;
                            needUpdate = true;
                        }
                    }

                    if(needUpdate) {
                        calculateAndSetTotalPriceAndDuration();
                        invalidateView();
                    }
                };
    }

    /**
     * The last-appointment answer as AppointmentFragmentLastAppointmentListener delivers it: the
     * flags are, in order, time from previous, only longer time, price from previous, only higher
     * price.
     */
    static void onLastAppointmentLoaded(AppointmentFragment fragment, DBProductService productService, DBEmployeeService employeeService,
                                        boolean timeFromPrevious, boolean onlyForLongerTimeFromPrevious,
                                        boolean priceFromPrevious, boolean onlyForHigherPriceFromPrevious,
                                        ICJsonTask task, boolean success, String errorMessage,
                                        LastAppointmentTimeAndPriceGetTask.LastAppointmentTimeAndPriceResponse response) {
        // The listener is built with the given flags and completed at once, so this static path
        // behaves exactly like a callback from a live request.
        fragment.lastAppointmentListener(productService, employeeService, timeFromPrevious, onlyForLongerTimeFromPrevious,
                priceFromPrevious, onlyForHigherPriceFromPrevious).onCompleted(task, success, errorMessage, response);
    }

    private void updateDurations() {
        // Extra time is whatever the total leaves after the service and add-on parts, and may be
        // negative when the total is smaller than those parts.
        mExtraTimeDuration = mTotalDuration - mServiceDuration - mAddonDuration;
        setDurationText(mServiceDurationTextView, R.string.service_duration, mServiceDuration);
        setDurationText(mAddonsDurationTextView, R.string.addons_duration, mAddonDuration);
        setDurationText(mExtraDurationTextView, R.string.extra_duration, mExtraTimeDuration);
    }

    private void checkHolidayDate(Date date) {
        if (mHolidayDescriptionTextView == null) {
            return;
        }

        List<DBCompanyHoliday> companyHolidays = DBCompanyHoliday.getOfRange(date);
        String holidayDescription = DBCompanyHoliday.getHolidayDescription(companyHolidays);
        // The holiday text is hidden when no holiday description exists for the date.
        mHolidayDescriptionTextView.setVisibility(TextUtils.isEmpty(holidayDescription)? View.GONE : View.VISIBLE);
        mHolidayDescriptionTextView.setText(holidayDescription);
    }

    private void gotoCalendarDate(Date date) {
        BaseNewBookingFragment.EventListener listener = getListener();
        if (listener == null) {  return;  }
        listener.onCalendarDateChanged(date);
    }

    protected void createAppointmentPreview() {
        BaseNewBookingFragment.EventListener listener = getListener();

        // In multi-booking mode, or without a listener, no preview is sent.
        if (mIsMultiBookingMode || listener == null) {
            return;
        }

        DBBooking booking = getBooking();
        DBEmployee serviceProvider = getSelectedServiceProvider();
        DBProductService productService = mServiceItem.getValue();

        if (booking == null || serviceProvider == null || productService == null) return;

        // The preview booking is never saved. It only carries the time span, the provider and the
        // preview status for the calendar to draw.
        DBBooking previewBooking = new DBBooking();

        Date date = getDateAndTime();
        Date endDate = DateUtil.addMinutesToDate(date, mTotalDuration);

        previewBooking.setTimeInterval(new java.sql.Date(date.getTime()), new java.sql.Date(endDate.getTime()));
        previewBooking.setEmployee(serviceProvider);
        previewBooking.statusId = DBBooking.BookingStatus.AppointmentPreview.getId();

        listener.onAppointmentPreviewCreated(previewBooking, booking.getEventId());
    }

    protected void calculateAndSetTotalPriceAndDuration() {
        BaseNewBookingFragment.EventListener listener = getListener();

        if (listener != null) {
            // The listener receives the recomputed total price. updatePriceAndDuration also
            // rewrites the total duration as a side effect.
            listener.onAppointmentPriceChanged(updatePriceAndDuration(), AppointmentFragment.this);
        }
    }

    protected double updatePriceAndDuration(){
        mAddonDuration = 0;

        // Total price is the base price plus each add-on price, with a missing price counted as
        // zero. For example, 40 plus add-ons of 10 and 5 gives 55.
        double totalPrice = mAppointmentPrice == null ? 0 : mAppointmentPrice;
        DBProductService productService = mServiceItem.getValue();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, getSelectedServiceProvider());
        int totalDuration;
        int serviceDuration = (employeeService == null || employeeService.serviceTime == null) ? 0 : employeeService.serviceTime;
        List<AddOnPickerItem> items = getAddOnPickerItems();

        for (AddOnPickerItem item : items) {
            item.invalidate();
            DBProductService addonProductService = item.getValue();
            // Pickers without a chosen service add neither price nor time.
            if(addonProductService == null) continue;

            Double itemPrice = item.getAddonPrice();
            totalPrice += itemPrice == null ? 0 : itemPrice;

            DBEmployeeService addonEmployeeService = DBEmployeeService.findBy(addonProductService, getSelectedServiceProvider());
            // Add-on time is the chosen provider's service time for that add-on; add-ons the
            // provider does not offer add no time.
            if(addonEmployeeService != null && addonEmployeeService.serviceTime != null) {
                mAddonDuration += addonEmployeeService.serviceTime;
            }
        }

        // The total is rebuilt from its parts, so the extra time survives service and add-on
        // changes. For example, 45 service minutes, add-ons of 15 and 10 and 5 extra minutes give
        // 75.
        totalDuration = mAddonDuration + serviceDuration + mExtraTimeDuration;

        mTotalDuration = totalDuration;
        mServiceTimeItem.setValue(totalDuration);

        LogManager.log("%s: Price and duration updated: TotalPrice:%s, TotalDuration:%s, ServiceDuration:%s, AddonDuration:%s ExtraTimeDuration:%s", this, totalPrice, mTotalDuration, serviceDuration, mAddonDuration, mExtraTimeDuration);

        return totalPrice;
    }

    private void setDurationText(TextView textView, @StringRes int label, int serviceTime) {
        String mark = "%s %s";
        String duration = String.format(mark, LocalizationManager.getString(label), serviceTime);
        textView.setText(duration);
    }

    private Date getServiceEndTime() {
        Date dateAndTime = getDateAndTime();

        // The end used for availability checks is the start plus the full total duration.
        return DateUtil.addMinutesToDate(dateAndTime, mTotalDuration);
    }

    protected Date getDateAndTime() {
        return getDateAndTime(mDateItem.getValue(), mTimeItem.getValue());
    }

    private void checkCustomersExpiringDates() {
        DBCustomer customer = mCustomerPickerItem.getValue();
        if (customer == null) return;

        AlertCriteria alertCriteria = buildAlertCriteria();
        // Without a start date and time there is nothing to compare expiring dates against.
        if (alertCriteria == null) return;

        showCustomerAlerts(ALERTS_SOURCE_DATES, customer.getFormattedAlerts(alertCriteria));
    }

    protected AlertCriteria buildAlertCriteria() {
        Date dateAndTime = getDateAndTime();
        if (dateAndTime == null) return null;

        // The criteria pick alerts about dates expired by the appointment's start, limited to the
        // current location when that setting is on.
        return new AlertCriteria()
                .includeExpiredDate(dateAndTime)
                .forCurrentLocationOnly(BookingSettingsFragment.forCurrentLocationOnly());
    }

    protected void refillServiceTimeItems(@Nullable DBEmployeeService employeeService) {
        int process = 0;
        int finish = 0;

        if (employeeService != null) {
            // Missing process or finish times become zero; no service gives zero for both.
            process = employeeService.processTime != null ? employeeService.processTime : 0;
            finish = employeeService.finishTime != null ? employeeService.finishTime : 0;
        }

        mProcessTimeItem.setValue(process);
        mFinishTimeItem.setValue(finish);
    }

    public void requestAppointmentStatistic(DBCustomer customer){

        if (mAppointmentStatisticsGetTask != null) {
            mAppointmentStatisticsGetTask.stop();
            mAppointmentStatisticsGetTask = null;
        }

        // The last 6 appointments are counted, and the same limit appears in the statistics text.
        int appointmentStatisticsLimit = 6;
        DBProductService.ServiceType serviceType = getDefaultServiceType();
        // A boarding-related default service type asks for boarding statistics filtered by that
        // type; any other type asks for appointments without a type filter.
        boolean isBoardingService = DBProductService.ServiceType.getBoardingRelatedTypes().contains(serviceType);

        DBBooking.Type appointmentType = isBoardingService ? DBBooking.Type.Boarding : DBBooking.Type.Appointment;

        mAppointmentStatisticsGetTask = new AppointmentStatisticsGetTask(customer, appointmentStatisticsLimit,
                appointmentType, isBoardingService ? serviceType : null, (entityNetworkTask, success, errorMessage, result) -> {
            if (getView() != null && isResumed()) {
                mAppointmentStatisticsGetTask = null;

                if (success && result != null) {
                    String appointmentStatistic = String.format(LocalizationManager.getString(R.string.appointments_statistic),
                            result.getCancelledAppointments(), result.getNoShowAppointments(), result.getTotalAppointments(), appointmentStatisticsLimit);

                    mApptStatisticTextView.setText(appointmentStatistic);

                    // The first-appointment flag only ever turns on: an empty history sets it, and
                    // a later non-empty history does not clear it.
                    getBooking().isCustomerFirstAppointment = getBooking().isCustomerFirstAppointment || result.isHistoryEmpty();
                }
            }
        });

        // The task is created but executed only for customers already synced.
        if (customer.isSynced()) {
            mAppointmentStatisticsGetTask.execute();
        }
    }

    @Override
    public void onAddonEditDone(ItemSelectionInfo itemSelectionInfo) {
        // The edited item is replaced. Its view is removed and new items are added from the
        // returned selection.
        mAddonContainer.removeView(itemSelectionInfo.getAddOnPickerItem());
        mAddonContainer.setVisibility(mAddonContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // A null quantity counts as one. For a quantity of 3, three items are added, each with a
        // new DBBookingAddon built from the edited record; without a record, no item is added
        // back.
        double addonQuantity = itemSelectionInfo.getQuantity() == null ? 1 : itemSelectionInfo.getQuantity();
        DBBookingAddon currentAddon = itemSelectionInfo.getBookingAddon();

        if(currentAddon != null) {
            if (addonQuantity == 1) {
                addAddon(itemSelectionInfo);
            } else {
                for (int i = 1; i <= addonQuantity; i++) {
                    DBBookingAddon newAddOn = new DBBookingAddon(currentAddon);
                    itemSelectionInfo.setBookingAddon(newAddOn);

                    addAddon(itemSelectionInfo);
                }
            }
        }

        calculateAndSetTotalPriceAndDuration();
    }

    @Override
    public void showDetailsForItem(final DBProductService service, final AddOnPickerItem item) {
        // Multi-booking mode shows the attributes as a popup. Otherwise a full screen is pushed
        // and stays open until onSave succeeds or the user closes it.
        if (mIsMultiBookingMode) {
            AddonAttributesPopup.show(getChildFragmentManager(), service, getSelectedServiceProvider(), item, this, false);
            return;
        }

        final NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) return;

        final AddonAttributesFragment addonAttributesFragment = new AddonAttributesFragment();

        View.OnClickListener saveButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!addonAttributesFragment.onSave()) return;

                navigationFragment.popFragmentAnimated(false);
            }
        };

        View.OnClickListener closeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationFragment.popFragmentAnimated(false);
            }
        };

        AddonAttributesFragment.prepare(addonAttributesFragment, getActivity(), service,
                getSelectedServiceProvider(), this, item, saveButtonListener, closeButtonListener, true);

        navigationFragment.pushFragmentAnimated(addonAttributesFragment, false);
    }

    @Override
    public void showNumpad() {
        DBProductService service = mServiceItem.getValue();
        if (service == null) return;

        String titleFormat = LocalizationManager.getString(R.string.new_price_for);
        String title = String.format(titleFormat, service.name);

        // A typed number replaces the base price, and the totals and view are refreshed with it.
        showNumpad(mServiceItem.getValueTextView(), title, value -> {
            mAppointmentPrice = value.doubleValue();

            calculateAndSetTotalPriceAndDuration();
            invalidateView();
        });
    }

    /**
     * Pairs a provider with whether their schedule covers the current slot. It serves as an option
     * in the provider spinner.
     */
    public static class ScheduleEmployee {
        public DBEmployee getEmployee() {
            return mEmployee;
        }

        private final DBEmployee mEmployee;

        private boolean isWorking;

        public ScheduleEmployee(DBEmployee employee, boolean isWorking) {
            mEmployee = employee;
            this.isWorking = isWorking;
        }

        public void setWorking(boolean working) {
            isWorking = working;
        }

        @NonNull
        @Override
        public String toString() {
            // Unscheduled providers get a marker after their full name; scheduled ones get an
            // empty suffix.
            String working = isWorking ? "" : LocalizationManager.getString(R.string.provider_not_scheduled);
            String formatData = "%s %s";
            return String.format(formatData, mEmployee.fullName, working);
        }
    }

    public static class BookingValidationException extends Exception {
        /**
         * Reports whether the provider's schedule covers the booking, so callers can react to that
         * case separately from the message.
         */
        private boolean isEmployeeWorking;

        public BookingValidationException(String message, boolean isEmployeeWorking) {
            super(message);
            this.isEmployeeWorking = isEmployeeWorking;
        }

        public boolean isEmployeeWorking() {
            return isEmployeeWorking;
        }

        public static BookingValidationException createFormattedException(ArrayList<String> messages, boolean isEmployeeWorking) {
            return createFormattedException(null, messages, isEmployeeWorking);
        }

        /**
         * Builds the message as the header, or the given head message, then one line of " - " plus
         * the text for each problem, then the footer, all separated by newlines. For example, two
         * problems A and B give header, " - A", " - B", footer.
         */
        public static BookingValidationException createFormattedException(String headMessage, ArrayList<String> messages, boolean isEmployeeWorking) {
            ArrayList<String> resultMessages = new ArrayList<>();

            String message = ListHelper.join(messages, "\n", new ListHelper.ItemDelegate<String, Object>() {
                @Override
                public Object getItem(String item) {
                    return " - " + item;
                }
            });

            if (TextUtils.isEmpty(headMessage)) {
                resultMessages.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_header));
            } else {
                resultMessages.add(headMessage);
            }

            resultMessages.add(message);
            resultMessages.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_footer));

            message = ListHelper.join(resultMessages, "\n");

            return new BookingValidationException(message, isEmployeeWorking);
        }
    }

    private void updateLayoutOrder() {
        // Time slot mode defaults to on and is never used in multi-booking mode; the magic button
        // appears only in this mode.
        boolean isEnableTimeSlotMode = Settings.getBool("TIME_SLOT_MODE", true) && !mIsMultiBookingMode;

        LogManager.log("%s: Enable time slot mode: %s", this, isEnableTimeSlotMode);

        if (mTimeSlotMagicButton != null) {
            mTimeSlotMagicButton.setVisibility(isEnableTimeSlotMode ? View.VISIBLE : View.GONE);
        }

        // mTimeSlotMode starts out false, so when the mode is off on the first call the inflated
        // order is kept and nothing is moved.
        if (isEnableTimeSlotMode == mTimeSlotMode) {
            return;
        }

        mTimeSlotMode = isEnableTimeSlotMode;

        Form form = getForm();

        form.removeView(mFormGroup2);
        form.removeView(mFormGroup3);
        form.removeView(mFormGroup4);

        // In time slot mode group 3 goes before group 2; otherwise the order is 2, 3, 4. The
        // groups are re-added at the end of the form after every other child.
        if (mTimeSlotMode) {
            form.addView(mFormGroup3);
            form.addView(mFormGroup2);
            form.addView(mFormGroup4);
        } else {
            form.addView(mFormGroup2);
            form.addView(mFormGroup3);
            form.addView(mFormGroup4);
        }
    }

    private void showTimeSlotDialog() {
        DBCustomer customer = mCustomerPickerItem.getValue();
        DBProductService service = mServiceItem.getValue();
        DBEmployee provider = getSelectedServiceProvider();

        boolean customerHaveSelected = DBCustomer.isValidCustomer(customer);
        boolean serviceHaveSelected = null != service;

        // A valid customer and a service are required before slots can be requested; the provider
        // may be left empty.
        if (!customerHaveSelected || !serviceHaveSelected) {
            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.validate_error));
            return;
        }

        new TimeSlotDialog().show(
                getChildFragmentManager(),
                this,
                getPreparingDataForRequest(customer, service, provider)
        );
    }

    @Override
    public void onTimeSlotSelected(Date date, BookingTimeSlotsGetTask.ReservationData reservationData) {
        LogManager.log("%s: Time slot datetime selected: %s", this, SyncableEntity.getReceiveDateFormatter().format(date));

        // The picked slot sets the date and time, which runs the date and time handlers through
        // the form's change events.
        mDateItem.setValue(date);
        mTimeItem.setValue(date);

        if (reservationData == null) {
            return;
        }

        if(reservationData.providerId == null) {
            return;
        }

        DBEmployee provider = SyncableEntity.findById(DBEmployee.class,
                reservationData.providerId
        );

        if (provider == null) {
            return;
        }

        // The provider from the reservation is selected only if they are among the spinner's
        // providers; otherwise the current provider stays.
        ScheduleEmployee scheduleEmployee = ListHelper.firstOrDefault(
                mScheduleEmployees,
                item -> Objects.equals(item.getEmployee().id, provider.id)
        );

        if (scheduleEmployee == null) {
            return;
        }

        mServiceProviderItem.setValue(scheduleEmployee);
    }
}
