/*
 * Base form fragment for creating or editing a booking. Subclasses convert between form and models
 * through formToModel and modelToForm, while this class holds the booking, customer, add-ons and
 * reused notes and schedules handed in by the caller, builds the cancel and done buttons, and
 * forwards their presses to the EventListener. validateBooking and validateFamilyBooking report
 * only through their callbacks; saveChanges writes formToModel's entities in one ActiveAndroid
 * transaction and then starts a booking upload. setPopupMode must be called before onCreate, and
 * setBooking and setAddonsList refresh the form only once a view exists.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BaseNewBookingFragment extends FormFragment {
    /**
     * Filled by the first successful getBookingNoteType lookup and never cleared, so it keeps the
     * type found for the first booking's boarding flag even after a later setBooking.
     */
    private DBCustomerNoteType mBookingCustomerNoteType;
    /**
     * The customer chosen in the form, kept apart from mInitialData.customer, which setBooking and
     * setCustomerForReuse fill.
     */
    private DBCustomer mCustomer;
    private final InitialData mInitialData = new InitialData();
    /**
     * Read only in onCreate to choose button types and placement, so changing it afterwards does
     * not change the buttons.
     */
    private boolean isPopupMode = false;
    /**
     * Null until saveChanges runs; then it holds the list formToModel returned, even when the save
     * that followed failed.
     */
    private List<SyncableEntity> mSavedEntities;

    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentPreviewCreated(DBBooking draftBooking, Long bookingId);

        void onAppointmentPriceChanged(double newPrice, AppointmentFragment appointmentFragment);

        void onBookMoreButtonPressed(BaseNewBookingFragment fragment);

        void onCalendarDateChanged(Date date);

        void onCancelButtonPressed(BaseNewBookingFragment fragment);

        void onDoneButtonPressed(BaseNewBookingFragment fragment);
    }

    public abstract List<SyncableEntity> formToModel();

    public abstract Date getSelectedStartDate();

    protected abstract void modelToForm();

    protected BookingFragment.ViewMode getCurrentViewMode() {
        return BookingFragment.ViewMode.getCurrent();
    }

    /**
     * Values supplied by the caller; its fields are package-private and written by the setters
     * below, with getNote as its only logic.
     */
    public static class InitialData {
        List<DBBookingAddon> addonsList;
        DBBooking booking;
        DBCustomer customer;
        String customerNote;
        Map<DBBookingLog.Type, String> reusedNotes;
        List<DBBookingSchedule> reusedSchedules;

        public String getNote(DBBookingLog.Type type) {
            // A null or empty map and a missing type all give null, so callers need not know
            // whether notes were supplied.
            if (this.reusedNotes == null || this.reusedNotes.isEmpty() || !this.reusedNotes.containsKey(type)) {
                return null;
            }
            return this.reusedNotes.get(type);
        }
    }

    public void setPopupMode(boolean popupMode) {
        this.isPopupMode = popupMode;
    }

    public void setSchedulesForReuse(List<DBBookingSchedule> reusedSchedules) {
        this.mInitialData.reusedSchedules = reusedSchedules;
    }

    protected List<DBBookingSchedule> getReusedSchedules() {
        // An empty list stands in for null so callers can loop without a check.
        return this.mInitialData.reusedSchedules != null ? this.mInitialData.reusedSchedules : Collections.emptyList();
    }

    public void setNotesForReuse(Map<DBBookingLog.Type, String> reusedNotes) {
        this.mInitialData.reusedNotes = reusedNotes;
    }

    public void setCustomerNoteForReuse(String messageForReuse) {
        this.mInitialData.customerNote = messageForReuse;
    }

    public void setCustomerForReuse(DBCustomer customerForReuse) {
        this.mInitialData.customer = customerForReuse;
    }

    public boolean hasCustomerForReuse() {
        return this.mInitialData.customer != null;
    }

    public List<DBBookingAddon> getAddonsList() {
        return this.mInitialData.addonsList;
    }

    public void setAddonsList(List<DBBookingAddon> addonsList) {
        this.mInitialData.addonsList = addonsList;
        // Before the view exists the value only waits in mInitialData; otherwise the form is
        // rebuilt from it at once.
        if (getView() != null) {
            modelToForm();
        }
    }

    public DBBooking getBooking() {
        return this.mInitialData.booking;
    }

    public void setBooking(DBBooking booking) {
        this.mInitialData.booking = booking;
        // The booking must not be null, since its customer is read here; that customer replaces
        // any earlier setCustomerForReuse value.
        setCustomerForReuse(booking.getCustomer());
        if (getView() != null) {
            modelToForm();
        }
    }

    public DBCustomer getCustomer() {
        return this.mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    protected DBCustomerNoteType getBookingNoteType() {
        if (this.mBookingCustomerNoteType != null) {
            return this.mBookingCustomerNoteType;
        }
        // Needs a booking set first. A null result is not cached, so the lookup repeats on every
        // call until a type is found.
        this.mBookingCustomerNoteType = DBCustomerNoteType.getBookingNoteType(this.mInitialData.booking.isBoardingType());
        return this.mBookingCustomerNoteType;
    }

    protected String getReusedNote(DBBookingLog.Type logType) {
        return this.mInitialData.getNote(logType);
    }

    protected String getReusedCustomerNote() {
        return this.mInitialData.customerNote;
    }

    @Override
    public EventListener getListener() {
        // Assumes the listener set on the fragment implements this EventListener; any other type
        // throws ClassCastException.
        return (EventListener) super.getListener();
    }

    public List<SyncableEntity> getSavedEntities() {
        return this.mSavedEntities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int closeButtonStyle;
        super.onCreate(savedInstanceState);
        if (this.isPopupMode) {
            closeButtonStyle = R.attr.ic_theme_cancelbutton_style;
        } else {
            closeButtonStyle = R.attr.ic_theme_closebutton_style;
        }
        Button closeButton = this.isPopupMode ? new FontRobotoMediumGlyphButton(getActivity(), null, closeButtonStyle) : new MaterialGlyphButton(getActivity(), null, closeButtonStyle);
        Button doneButton = this.isPopupMode ? new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style) : new AppCompatButton(getActivity(), null, R.attr.ic_theme_bottom_bar_save_button_style);
        // Both buttons only notify the listener; closing the fragment or saving is left to it.
        closeButton.setOnClickListener(v -> {
            notifyListenerAboutCancel();
        });
        doneButton.setOnClickListener(v -> {
            notifyListenerAboutDone();
        });
        getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        // Popup mode puts done at the right and close at the left; otherwise close takes the right
        // and done moves to the right bottom position.
        getNavigationItem().setRightButton(this.isPopupMode ? doneButton : closeButton);
        if (this.isPopupMode) {
            getNavigationItem().setLeftButton(closeButton);
        } else {
            getNavigationItem().setRightBottomButton(doneButton);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NavigationFragment navFragment = getNavigationFragment();
        // Without a navigation fragment the bottom bar is left as it is.
        if (navFragment != null) {
            navFragment.setBottomBarHidden(false);
        }
    }

    public boolean checkIfAppointmentsIsValid() throws Exception {
        // Returns true or throws here, never false, so the warning branch in validateBooking is
        // reached only through an override that returns false.
        if (getBookingNoteType() != null) {
            return true;
        }
        throw new Exception("Failed to find 'Booking' note type.\nMake sure that data is synced with the server.");
    }

    protected void onError(int messageResId) {
        ICAlertDialog.error(messageResId);
    }

    protected void notifyListenerAboutCancel() {
        if (getListener() != null) {
            getListener().onCancelButtonPressed(this);
        }
    }

    protected void notifyListenerAboutDone() {
        if (getListener() != null) {
            getListener().onDoneButtonPressed(this);
        }
    }

    protected void notifyListenerAboutBookMore() {
        if (getListener() != null) {
            getListener().onBookMoreButtonPressed(this);
        }
    }

    /**
     * Empty in this class; an override can react to a new employee or date.
     */
    public void updateBookingData(DBEmployee newEmployee, Date newDate) {
    }

    // Takes the day from newDate and the hour and minute from startTime.
    protected Date getDateAndTime(Date newDate, Date startTime) {
        // A missing date or time falls back to the current moment instead of failing.
        if (newDate == null || startTime == null) {
            return DateUtil.now();
        }
        Calendar calendar = DateUtil.getCalendar(newDate);
        Calendar startTimeCal = DateUtil.getCalendar(startTime);
        // For example, a startTime of 14:35:20.500 gives 14:35:00.000 on newDate's day.
        int startHourOfDay = startTimeCal.get(Calendar.HOUR_OF_DAY);
        int startMinute = startTimeCal.get(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, startHourOfDay);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Repeat interval of a standing appointment in days; the private constructor leaves
     * getIntervals and the enclosing class as the only places that create one.
     */
    static class StandingInterval {
        /**
         * Marks a custom day count instead of a week multiple; getPeriod returns -1 for it, so
         * check isInDaysMode before treating the period as a length.
         */
        private static final int CUSTOM_DAYS_MODE = -1;
        private static final int DAYS_IN_WEEK = 7;
        private final int mDays;

        private StandingInterval(int intervalDays) {
            this.mDays = intervalDays;
        }

        public static List<StandingInterval> getIntervals() {
            List<StandingInterval> intervals = new ArrayList<>();
            // Yields 11 entries in order: the custom-days entry, then 7, 14 and so on up to 70
            // days.
            intervals.add(new StandingInterval(CUSTOM_DAYS_MODE));
            for (int i = 1; i <= 10; i++) {
                intervals.add(new StandingInterval(i * DAYS_IN_WEEK));
            }
            return intervals;
        }

        public int getPeriod() {
            return this.mDays;
        }

        public boolean isInDaysMode() {
            return this.mDays == CUSTOM_DAYS_MODE;
        }

        @Override
        public String toString() {
            if (isInDaysMode()) {
                return LocalizationManager.getString(com.velmeren.R.string.booking_days);
            }
            // A 21-day period fills the localized pattern with 3; integer division drops any
            // remainder, though all periods built here are whole weeks.
            return String.format(LocalizationManager.getString(com.velmeren.R.string.standing_appointment_every_n_week), getPeriod() / DAYS_IN_WEEK);
        }
    }

    protected void setupFragmentManagerForItems(DateFormItem... items) {
        // A null array and null entries are skipped; each remaining item gets the child fragment
        // manager.
        if (items != null) {
            for (DateFormItem item : items) {
                if (item != null) {
                    item.setFragmentManager(getChildFragmentManager());
                }
            }
        }
    }

    protected void showNumpad(View anchorView, String title, final OnNumpadEnterListener listener) {
        // Without an anchor nothing is shown and the listener is never called.
        if (anchorView != null) {
            int[] textEditPos = new int[2];
            anchorView.getLocationOnScreen(textEditPos);
            // Screen bounds of the anchor: a 200 by 40 view at (100, 300) gives Rect(100, 300,
            // 300, 340), the area the dialog is shown from.
            Rect viewRect = new Rect(textEditPos[0], textEditPos[1], textEditPos[0] + anchorView.getWidth(), textEditPos[1] + anchorView.getHeight());
            final NumpadDialog numpadDialog = new NumpadDialog(com.velmeren.R.layout.fragment_numpad);
            NumpadFragment numpadFragment = numpadDialog.getNumpadFragment();
            numpadFragment.setTitle(title);
            numpadFragment.setStyle(NumpadFragment.Style.MONEY);
            numpadFragment.setListener(new NumpadFragment.EventListener() {
                @Override
                public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {
                }

                @Override
                public void onNumpadDidPressEnter(NumpadFragment fragment) {
                    if (listener != null) {
                        listener.onEnterPressed(fragment.getValue());
                    }
                    // Dismisses after the listener returns, and also when no listener was given.
                    numpadDialog.dismiss();
                }
            });
            numpadDialog.showFromRect(viewRect, getFragmentManager(), getActivity());
        }
    }

    public interface OnNumpadEnterListener {
        void onEnterPressed(Number number);
    }

    public String getInactiveFieldLabel() {
        return DBFormFieldSettings.getInactiveFieldLabel();
    }

    public void checkBookingRestriction(int intervals) throws AppointmentFragment.BookingValidationException {
    }

    /**
     * Returns false with no message when there is no booking. An archived selection or one outside
     * the original customer's family shows a toast and returns false; a deleted customer only
     * shows a warning and still returns true.
     */
    private boolean checkCustomerValidityAndShowError() {
        DBBooking booking = getBooking();
        if (booking == null) {
            return false;
        }
        DBCustomer selectedCustomer = getCustomer();
        if (selectedCustomer != null && selectedCustomer.isArchived) {
            ICAlertDialog.toastError(LocalizationManager.getString(com.velmeren.R.string.customer_marked_as, getInactiveFieldLabel()));
            return false;
        }
        DBCustomer originalCustomer = booking.getCustomer();
        // Applies only when the booking already has a customer; without one, any selection that is
        // not archived passes this check.
        if (originalCustomer != null && !originalCustomer.getFamilyMembers(true).contains(selectedCustomer)) {
            ICAlertDialog.toastError(LocalizationManager.getString(com.velmeren.R.string.family_only));
            return false;
        } else if (selectedCustomer == null || !selectedCustomer.isDeleted) {
            return true;
        } else {
            ICAlertDialog.warning(com.velmeren.R.string.customer_deleted_booking_editable);
            return true;
        }
    }

    /**
     * With no restriction, completion gets the field and customer checks at once; when
     * checkBookingRestriction throws, the warning's Cancel passes false and OK runs the same
     * checks. checkBookingRestriction is empty in this class.
     */
    public void validateFamilyBooking(int intervals, Callback<Boolean> completion) {
        try {
            checkBookingRestriction(intervals);
            // The && short-circuits, so customer checks and their toasts run only when the fields
            // are valid.
            completion.onSuccess(validateItemValues() && checkCustomerValidityAndShowError());
        } catch (AppointmentFragment.BookingValidationException bve) {
            ICAlertDialog.alert(LocaleHelper.WARNING, bve.getMessage(), com.velmeren.R.string.app_general_cancel, com.velmeren.R.string.app_general_ok, null, (dialog, which) -> {
                completion.onSuccess(false);
            }, (dialog, which) -> {
                completion.onSuccess(validateItemValues() && checkCustomerValidityAndShowError());
            }, null);
        }
    }

    public void validateBooking(final Runnable completion) {
        // completion runs only when every check passes or the user confirms a warning; all other
        // paths return without calling it.
        if (validateItemValues()) {
            DBBooking booking = getBooking();
            if (booking == null) {
                // A null booking is logged and shown, and completion is not called.
                String errorMsg = "Cannot save appointment. Booking is empty.";
                LogManager.log(errorMsg);
                ICAlertDialog.toastError(errorMsg);
            } else if (checkCustomerValidityAndShowError()) {
                try {
                    if (!checkIfAppointmentsIsValid()) {
                        ICAlertDialog.alert(LocaleHelper.WARNING, LocalizationManager.getString(com.velmeren.R.string.booking_appointment_creation_warning), com.velmeren.R.string.app_general_cancel, com.velmeren.R.string.app_general_ok, null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completion.run();
                            }
                        }, null).show();
                    } else {
                        completion.run();
                    }
                } catch (final AppointmentFragment.BookingValidationException bve) {
                    AlertDialog alert = ICAlertDialog.alert(LocaleHelper.WARNING, bve.getMessage(), com.velmeren.R.string.app_general_cancel, com.velmeren.R.string.app_general_ok, null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!bve.isEmployeeWorking()) {
                                PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 390, com.velmeren.R.string.enter_managers_pincode_to_save_appt_with_not_scheduled_employee, com.velmeren.R.string.user_has_no_permissions_to_save_appt_with_not_scheduled_employee, new Callback<DBEmployee>() {
                                    @Override
                                    public void onSuccess(DBEmployee approvedBy) {
                                        completion.run();
                                    }
                                }, BaseNewBookingFragment.this.getFragmentManager());
                            } else {
                                completion.run();
                            }
                        }
                    }, null);
                    // A null alert is only logged, and completion never runs.
                    if (alert != null) {
                        alert.show();
                    } else {
                        LogManager.log("Failed to show alert dialog");
                    }
                } catch (Exception exception) {
                    ICAlertDialog.error(exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }
    }

    public void saveChanges() {
        // The entities are built before the transaction begins and stored even if saving them
        // fails.
        this.mSavedEntities = formToModel();
        ActiveAndroid.beginTransaction();
        try {
            // Walk-in customers save through saveAndNotifyChanges; every other entity uses
            // saveWithRelations.
            for (SyncableEntity model : this.mSavedEntities) {
                if (model instanceof DBWalkInCustomer) {
                    ((DBWalkInCustomer) model).saveAndNotifyChanges();
                } else {
                    model.saveWithRelations();
                }
            }
            // Set only after every entity saved; an exception skips it, so endTransaction rolls
            // back the whole batch.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
            // The finally block still ends the transaction, and returning skips the upload, so
            // nothing from a failed save is sent.
            return;
        } finally {
            ActiveAndroid.endTransaction();
        }
        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    protected double getAppointmentPrice(DBProductService productService, DBEmployeeService employeeService) {
        double productPriceValue;
        boolean isMemberPriceEnable = false;
        DBCustomer customer = getCustomer();
        // The member price applies only for a valid customer with an active membership and an
        // employee service whose memberPrice passes isValidMemberPrice.
        if (DBCustomer.isValidCustomer(customer) && customer.hasActiveMembership() && employeeService != null && DBEmployeeService.isValidMemberPrice(employeeService.memberPrice)) {
            isMemberPriceEnable = true;
        }
        // The product service's price, or 0 when the service or its price is null.
        if (productService == null || productService.price == null) {
            productPriceValue = 0.0d;
        } else {
            productPriceValue = productService.price.doubleValue();
        }
        // Order of precedence: member price, then the employee service price, then the product
        // price. For example, product 50, employee 45 and member 40 give 40 for an active member
        // and 45 otherwise; with no employee service the result is 50.
        double employeePriceValue = employeeService != null ? employeeService.price : productPriceValue;
        if (isMemberPriceEnable) {
            // employeeService is non-null here because isMemberPriceEnable required it.
            return employeeService.memberPrice.doubleValue();
        }
        return employeePriceValue;
    }
}
