/*
 * Hosts the appointment book screen, which switches between calendar, list and board children, and
 * routes their callbacks into database edits, sync requests and redraws. The three child fragments
 * are built once in the constructor. getCurrentViewModeFragment picks the active one from the
 * persisted ViewMode. Most user actions end in reloadData or invalidateView: reloadData reloads
 * the active child and recounts the waitlist and approval badges, and invalidateView repaints the
 * toolbar from those counts and from mState. Bulk edits such as transfer, late shifting and series
 * cancel run inside one ActiveAndroid transaction and then reload. Date navigation is debounced
 * through mUiHandler so that rapid taps cause a single refresh.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.Settings.BaseBookingEventListener;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsDialog;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UI.Modules.Booking.Transfer.BookingTransferDialog;
import com.velmeren.UI.Modules.Booking.Waitlist.BookingWaitlistDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FA6GlyphView;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.MaterialDatePickerDialog;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Appointment book host fragment; it implements the listener interfaces of its child views,
 * dialogs and settings so that each of them can call back into it directly.
 */
public class BookingFragment extends BaseBookingFragment implements FormItem.EventListener, BookingWaitlistDialog.EventListener,
                                                                    BookingSettingsFragment.EventListener, BookingTransferDialog.EventListener,
                                                                    BookingListFragment.EventListener, BookingBoardFragment.EventListener,
                                                                    EmployeeAdditionalOptionsDialog.EventListener, BookingRequiresApprovalDialog.EventListener {

    /**
     * Which child view shows bookings; the numeric id is what is stored in Settings, so the ids of
     * existing constants must stay unchanged for saved choices to keep resolving.
     */
    public enum ViewMode {
        Calendar(0),
        List(1),
        Board(2);

        /**
         * Text colour resources used for the view mode buttons: the selected colour for the active
         * mode and the primary colour for the others.
         */
        private static final int SELECTED_COLOR_RES = com.velmeren.isskit.R.color.ic_theme_selected_color;
        private static final int UNSELECTED_COLOR_RES = com.velmeren.isskit.R.color.ic_theme_primary_color;

        /**
         * Settings key under which the chosen mode id is stored.
         */
        public static final String BOOKING_VIEW_MODE = "BOOKING_VIEW_MODE";

        private final int id;
        public int getId() {
            return id;
        }

        ViewMode(int id) {
            this.id = id;
        }

        /**
         * Persists this mode; getCurrent reads it back on the next call, so changing the active
         * child is done by saving, not by holding a field.
         */
        public void save() {
            Settings.putInt(BOOKING_VIEW_MODE, getId());
        }

        public int getTextColorRes(boolean isSelected) {
            return isSelected ? SELECTED_COLOR_RES : UNSELECTED_COLOR_RES;
        }

        /**
         * Maps a stored id back to a constant by scanning values(); null or an unknown id falls
         * back to Calendar, so 2 gives Board while 7 gives Calendar.
         */
        public static ViewMode fromId(Integer id) {
            if (id == null) {
                return Calendar;
            }

            for (ViewMode value : values()) {
                if (id.equals(value.id)) {
                    return value;
                }
            }
            return Calendar;
        }

        /**
         * Phones always use Calendar whatever is saved, so on a phone setViewMode stores a value
         * but the active child stays the calendar.
         */
        public static ViewMode getCurrent() {
            if (!ICDevice.isTablet()) {
                return Calendar;
            }
            return fromId(Settings.getInt(BOOKING_VIEW_MODE, ViewMode.Calendar.getId()));
        }
    }

    /**
     * Immutable holder that carries the appointment, customer, order item and amount of a deposit
     * together as one value.
     */
    public static class BookingDepositInfo {
        public final DBBooking appointment;
        public final double depositAmount;
        public final DBCustomer customer;
        public final DBOrderItem orderItem;

        public BookingDepositInfo(DBBooking appointment, double depositAmount, DBCustomer customer, DBOrderItem orderItem) {
            this.appointment = appointment;
            this.depositAmount = depositAmount;
            this.customer = customer;
            this.orderItem = orderItem;
        }
    }

    /**
     * Navigation container for the booking form; its bars use left-rounded shapes and the bottom
     * bar is shown once its view exists.
     */
    public static class BookingNavigationFragment extends NavigationFragment {
        @Override
        public Drawable getNavBarDrawable() {
            // Top bar rounded on the left top corner to sit against the booking grid.
            return getResources().getDrawable(com.velmeren.isskit.R.drawable.shape_left_top_rounded);
        }

        @Override
        public Drawable getBottomBarDrawable() {
            return getResources().getDrawable(com.velmeren.isskit.R.drawable.shape_left_bottom_rounded);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The bottom bar is made visible explicitly after the base setup runs.
            setBottomBarHidden(false);
        }
    }

    /**
     * Delay before a date change triggers reloading hours and redrawing; taps arriving sooner
     * restart the wait.
     */
    private static final int DATE_NAVIGATION_DEBOUNCE_MS = 500;

    /**
     * Refresh state shown in the toolbar: REFRESHING swaps the refresh button for a progress bar
     * until a refresh-done or sync-stop broadcast arrives.
     */
    private enum State {
        DEFAULT,
        REFRESHING,
    }

    /**
     * Child views are final and created in the constructor, so they outlive view recreation and
     * keep their date, range and scroll settings.
     */
    private final BookingCalendarFragment mBookingCalendarFragment;
    private final BookingListFragment mBookingListFragment;
    private final BookingBoardFragment mBookingBoardFragment;

    private View mViewModeButtonsLayout;

    private SegmentedControlFormItem mDateRangeItem;
    private Button mCheckOutButton;
    private TextView mCheckOutBadgeTextView;
    private Button mWaitlistButton;
    private TextView mRequiresApprovalTextView;
    private Button mRequiresApprovalButton;
    private Button mSettingsButton;
    private TextView mEmptyTextView;
    private Button mRefreshButton;
    private ProgressBar mRefreshProgressBar;
    private Button mDateBackButton;
    private Button mDateForwardButton;
    private Button mDateCalendarButton;
    private Button mTodayCalendarButton;
    private Button mInfoButton;
    private BookingInfoPopup mInfoPopup;

    private Button mCalendarViewModeButton;
    private Button mListViewModeButton;
    private FA6GlyphView mBoardViewModeButton;

    /**
     * Starts as DEFAULT; changed only through setState, which also repaints the toolbar.
     */
    private State mState = State.DEFAULT;

    /**
     * Badge counts cached by updateCounters and read by invalidateView; they are only as fresh as
     * the last updateCounters call.
     */
    private int mWaitlistCount;
    private int mRequiresApprovalCount;

    /**
     * Pending delayed redraw for a preview appointment; kept so a newer preview or a cancel can
     * remove it from the handler.
     */
    private Runnable mRenderRunnable;

    /**
     * Handler on the main looper, so delayed redraws and date refreshes run on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance is kept because Handler.removeCallbacks matches by identity; a
     * new lambda per tap could not be cancelled.
     */
    private final Runnable mPendingDateNavigationRunnable = this::runDateNavigationRefresh;

    /**
     * A booking can be dragged only while it is not checked in, in service, done or being checked
     * out, is not in the pending check-out set, and has no linked order.
     */
    @Override
    public boolean isBookingAllowedToDrag(DBBooking booking) {
        DBBooking.BookingStatus status = booking.getStatus();

        return status != DBBooking.BookingStatus.CheckedOut && status != DBBooking.BookingStatus.CheckingOut
                && status != DBBooking.BookingStatus.CheckedIn
                && status != DBBooking.BookingStatus.InService && status != DBBooking.BookingStatus.ServiceComplete
                && !DBBooking.getCheckOutBookings().contains(booking)
                && booking.orderMId == null;
    }

    @Override
    public void onEmptySpaceDoubleTap(int sectionId, Calendar time) {
        // sectionId means a resource id in resource mode and an employee id otherwise, so exactly
        // one of the two lookups runs and the other stays null.
        boolean isResourceMode = getCurrentViewModeFragment().getTimeRange().isResourceMode;
        DBEmployee employee = isResourceMode ? null : SyncableEntity.findById(DBEmployee.class, sectionId);
        DBBookingResources resource = !isResourceMode ? null : SyncableEntity.findById(DBBookingResources.class, sectionId);

        final BaseNewBookingFragment fragment = getTopBaseNewBookingFragment();
        final Date date = time.getTime();

        // With the form already open, the tap only moves its employee and time, and the resource
        // is not passed on; otherwise a fresh appointment draft starts at the tapped time.
        if (isBookingFormContainerVisible() && fragment != null) {
            fragment.updateBookingData(employee, date);
        } else {
            DBBooking booking = new DBBooking();
            booking.setEmployee(employee);
            booking.startDate = DateUtil.toSqlDate(date);
            booking.setResource(resource);
            onNewBookingTypeSelected(BookingType.BOOKING, booking);
        }
    }

    @Override
    public void onEmployeeHeaderPressed(BookingCalendarFragment bookingCalendarFragment, DBEmployee employee) {
        // The options dialog gets the calendar's first visible date, which it uses as the day
        // those options apply to.
        Date firstDate = mBookingCalendarFragment.getMinDate();
        EmployeeAdditionalOptionsDialog.show(getChildFragmentManager(), employee, this, firstDate);
    }

    @Override
    public void onBookingPressed(DBBooking booking) {
        // Ignores taps after detach or with no booking, since the popup needs the child fragment
        // manager.
        if (!isAdded() || booking == null) {
            return;
        }

        // Previews and bookings hidden by the detail-visibility rule open nothing, and the null
        // check on mInfoPopup stops a second popup from stacking on an open one.
        if (booking.getStatus() != DBBooking.BookingStatus.AppointmentPreview &&
                DBBooking.allowToSeeFutureAppointmentDetails(booking) &&
                mInfoPopup == null) {
            mInfoPopup = new BookingInfoPopup();
            mInfoPopup.setBooking(booking);
            mInfoPopup.setEventListener(createInfoPopupListener(booking));
            // The dismiss listener clears the field, which lets the next tap open a popup again.
            mInfoPopup.setDismissListener(masterPopup -> mInfoPopup = null);
            mInfoPopup.show(getChildFragmentManager(), "BookingInfo");
        }
    }

    /**
     * Texts each customer of the employee's bookings in the visible date range and, when asked,
     * moves those bookings by the given minutes inside one transaction.
     */
    private void sendLateNotifications(DBEmployee employee, String text, boolean shouldShiftAppointment, int minutes) {
        List<DBBooking> bookings = getBookingsSelection(employee);

        // Any exception skips setTransactionSuccessful, so endTransaction rolls back every shift
        // made so far and the error is shown instead.
        ActiveAndroid.beginTransaction();
        try {
            for (DBBooking booking : bookings) {
                DBCustomer customer = booking.getCustomer();
                if (customer == null) {
                    continue;
                }

                // Messages go to the parent account when there is one, so a child's booking
                // notifies the guardian.
                DBCustomer parentCustomer = customer.getParentOrSelf();

                // Uses the cell phone first and falls back to the first alternative number; for
                // example, an empty cell and alternatives [A, B] gives A.
                String cellPhone = parentCustomer.cellPhone;
                if(TextUtils.isEmpty(cellPhone)) {
                    List<DBCustomer.PhoneInfo> altPhones = parentCustomer.getAlternativePhones();
                    if(!altPhones.isEmpty()) {
                        cellPhone = altPhones.get(0).phone;
                    }
                }

                // Customers with no reachable number are skipped completely, which means their
                // bookings are not shifted either.
                if(TextUtils.isEmpty(cellPhone)) {
                    continue;
                }

                String message = DBBookingStatusAttributes.parseNotificationText(booking, text);
                BookingInfoHelper.sendNotifyParentRequest(cellPhone, message, parentCustomer);
                if (shouldShiftAppointment) {
                    // Both parts of a split booking are moved by the same amount so the gap
                    // between them stays the same.
                    DBBooking part1 = booking.getFirstPart();
                    DBBooking part2 = part1.getLastPart();

                    shiftTimeBooking(part1, minutes);
                    if (part2 != null) {
                        shiftTimeBooking(part2, minutes);
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Only a shift changes stored times, so a plain notification run needs no reload.
        if (shouldShiftAppointment) {
            reloadData();
        }
    }

    /**
     * Moves start and end by the same minutes, keeping the duration; for example, 10:00 to 10:45
     * shifted by 15 becomes 10:15 to 11:00, and a negative value moves it earlier.
     */
    private void shiftTimeBooking(DBBooking booking, int minutes) {
        // A booking missing either bound is left as is, because it has no interval to move.
        if (booking.startDate == null || booking.endDate == null) {
            return;
        }

        Date startDate = new Date(booking.startDate.getTime());
        Date endDate = new Date(booking.endDate.getTime());

        startDate = DateUtil.addMinutesToDate(startDate, minutes);
        endDate = DateUtil.addMinutesToDate(endDate, minutes);

        // Writes back as java.sql.Date, the type the booking fields use, and marks the booking
        // updated so sync picks it up.
        booking.startDate = new java.sql.Date(startDate.getTime());
        booking.endDate = new java.sql.Date(endDate.getTime());
        booking.markAsUpdated();
        booking.saveWithRelations();
    }

    /**
     * Moves the source employee's bookings in the visible range to the target employee, but only
     * those whose service both employees offer, enabled and not deleted. The SQL joins employee
     * services twice, once per employee, so a service appears only when both links exist. Price
     * and time are recomputed for the new employee before the employee is changed. Add-ons are
     * reassigned after that, and all of it runs inside one transaction followed by a reload.
     */
    public void onTransferEmployeeSelected(DBEmployee fromEmployee, DBEmployee toEmployee, boolean isUpdatePrice, boolean isUpdateTime) {
        // Get all common services for these two employees
        List<DBProductService> intersections = new Select("DISTINCT ps.*").from(DBProductService.class).as("ps")
                .join(DBEmployeeService.class).as("es1").on("ps.id = es1.productId")
                .join(DBEmployeeService.class).as("es2").on("ps.id = es2.productId")
                .where("ps.isDeleted = 0 AND ps.isService = 1")
                .and("es1.isDeleted = 0 AND es1.isEnabled = 1 AND es1.employeeId = ?", fromEmployee.id)
                .and("es2.isDeleted = 0 AND es2.isEnabled = 1 AND es2.employeeId = ?", toEmployee.id)
                .execute();

        // The list depends on the calendar child's current date window, not on the whole history.
        List<DBBooking> bookings = getBookingsSelection(fromEmployee);

        ActiveAndroid.beginTransaction();
        try {
            for (DBBooking booking : bookings) {
                DBProductService productService = booking.getProductService();
                // contains relies on the entity equality of the loaded rows to match the booking's
                // service against the common set.
                if (productService == null || !intersections.contains(productService)) {
                    // Will not transfer bookings without a service or if the service is not common for these two employees
                    continue;
                }

                // Works from the first part so that a split booking is handled once as a pair,
                // whichever part the query returned.
                DBBooking part1 = booking.getFirstPart();
                DBBooking part2 = part1.getLastPart();

                List<DBBookingAddon> addons1 = part1.getAddons();

                boolean isAddonsChanged = false;

                // First, update the price and time based on the new employee
                isAddonsChanged |= updatePriceAndTimeIfNeeded(part1, addons1, toEmployee, isUpdatePrice, isUpdateTime);

                // Then change the employee of the booking
                part1.setEmployee(toEmployee);
                // Marks the booking updated before saving so the change is picked up for sync.
                part1.markAsUpdated();
                part1.saveWithRelations();

                // Same actions must be performed for the second part of the booking
                if (part2 != null) {
                    List<DBBookingAddon> addons2 = part2.getAddons();

                    boolean isAddons2Changed = false;

                    // The second part gets its own price and time pass with its own add-ons, since
                    // those belong to that part.
                    isAddons2Changed |= updatePriceAndTimeIfNeeded(part2, addons2, toEmployee, isUpdatePrice, isUpdateTime);
                    part2.setEmployee(toEmployee);
                    part2.markAsUpdated();
                    part2.saveWithRelations();

                    // The add-on reassignment and the save of the second part's add-ons happen
                    // after the part itself is saved.
                    isAddons2Changed |= transferAddonsIfNeeded(addons2, toEmployee);
                    saveUpdatedAddonsIfNeeded(addons2, isAddons2Changed);
                }

                // The first part's add-ons are saved last, once both price changes and provider
                // changes are known.
                isAddonsChanged |= transferAddonsIfNeeded(addons1, toEmployee);
                saveUpdatedAddonsIfNeeded(addons1, isAddonsChanged);
            }

            // Reached only when no booking threw, so all transfers are committed together or none
            // are.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Reloads even after a failure, so the view shows whatever state remains after the
        // rollback.
        reloadData();
    }

    /**
     * Builds the appointment query for the calendar child's min to max date and narrows it to one
     * employee; the result serves both transfers and late notices.
     */
    private List<DBBooking> getBookingsSelection(DBEmployee employee) {
        Date startDate = mBookingCalendarFragment.getMinDate();
        Date endDate = mBookingCalendarFragment.getMaxDate();
        From selection = DBBooking.getBookingsInRangeSelection(new DBBooking.LoadBookingsParams(DBBooking.Type.Appointment, startDate, endDate));
        selection.and("DBBooking.employeeId = ?", employee.id);
        return selection.execute();
    }

    /**
     * Reassigns only add-ons that already have an employee and point to someone else, and returns
     * true if any changed; an empty list or a null target returns false right away.
     */
    private boolean transferAddonsIfNeeded(List<DBBookingAddon> addons, DBEmployee toEmployee) {
        if (!addons.isEmpty() && toEmployee != null) {
            boolean isChanged = false;
            for (DBBookingAddon addon : addons) {
                if (addon.getEmployee() != null && !Objects.equals(addon.providerId, toEmployee.id)) {
                    addon.providerId = toEmployee.id;
                    isChanged = true;
                }
            }
            return isChanged;
        }
        return false;
    }
    /**
     * Recomputes the booking price and end time for the new employee and changes add-on prices in
     * memory; it returns only whether add-ons changed, and the caller saves the booking itself.
     */
    private boolean updatePriceAndTimeIfNeeded(DBBooking booking, List<DBBookingAddon> addons, DBEmployee toEmployee, boolean isUpdatePrice, boolean isUpdateTime) {
        // Nothing is done when neither flag is set, so a transfer with both off only moves the
        // employee.
        if (booking == null || toEmployee == null || (!isUpdatePrice && !isUpdateTime)) {
            return false;
        }

        boolean isAddonsChanged = false;

        DBProductService productService = null;
        if (booking.productServiceId != null) {
            productService = SyncableEntity.findById(DBProductService.class, booking.productServiceId);
        }
        // Looks up the target employee's own settings for this service; these take priority over
        // the base service values.
        DBEmployeeService employeeService = booking.getEmployeeService(toEmployee.id, booking.productServiceId);

        // Update booking price
        if (isUpdatePrice) {
            // Price order: the employee-specific price, then the service list price, then 0. For
            // example, a list price of 40 with an employee price of 50 gives 50, and with no
            // employee link it gives 40.
            double servicePrice = productService != null && productService.price != null ? productService.price : 0;
            booking.price = employeeService == null ? servicePrice : employeeService.price;
        }

        int serviceTime = 0;
        int addonsTime = 0;

        // Start calculating total amount of minutes for the booking appointment
        if (isUpdateTime && employeeService != null && employeeService.serviceTime != null) {
            serviceTime = employeeService.serviceTime;
        }

        for (DBBookingAddon addon : addons) {
            // Add-ons without a product have neither a price nor a duration to recompute and are
            // skipped.
            if (addon.productId != null) {
                DBProductService addonService = SyncableEntity.findById(DBProductService.class, addon.productId);
                DBEmployeeService addonEmployeeService = DBEmployeeService.findBy(addonService, toEmployee);

                if (isUpdatePrice) {
                    double addonServicePrice = addonService != null && addonService.price != null ? addonService.price : 0;
                    double price = addonEmployeeService == null ? addonServicePrice : addonEmployeeService.price;
                    // Objects.equals keeps an unchanged price from marking the add-ons as dirty
                    // and forcing a save.
                    if (!Objects.equals(addon.price, price)) {
                        addon.price = price;
                        isAddonsChanged = true;
                    }
                }

                // Add-on minutes add up across all add-ons that have an employee-specific
                // duration.
                if (isUpdateTime && addonEmployeeService != null && addonEmployeeService.serviceTime != null) {
                    addonsTime += addonEmployeeService.serviceTime;
                }
            }
        }

        // Update the end date based on all of the calculated minutes
        if (isUpdateTime && booking.startDate != null) {
            // End is the start plus service plus add-on minutes; for example, a 45-minute service
            // with add-ons of 15 and 10 starting at 9:00 ends at 10:10.
            int totalTime = serviceTime + addonsTime;

            Date endDate = DateUtil.addMinutesToDate(booking.startDate, totalTime);
            booking.endDate = new java.sql.Date(endDate.getTime());
        }

        return isAddonsChanged;
    }
    /**
     * Saves every add-on in the list, not only the changed ones, once any of them changed; without
     * relations, so the booking is not saved again.
     */
    private void saveUpdatedAddonsIfNeeded(List<DBBookingAddon> updatedAddons, boolean isAddonsChanged) {
        if (!isAddonsChanged) {
            return;
        }

        for (DBBookingAddon addon : updatedAddons) {
            addon.markAsUpdated();
            addon.saveWithoutRelations();
        }
    }

    @Override
    public void onWaitlistBookingSelected(DBBooking booking) {
        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.edit_appointment));
    }
    @Override
    public void onRequiresApprovalAcceptPressed(DBBooking booking) {
        // Moves to the booking's day before reloading hours, because the visible hour range
        // depends on the day shown; the scroll to its hour runs after, inside the new range.
        Date bookingStartDate = booking.getStartDate();
        mBookingCalendarFragment.goToDate(bookingStartDate);
        reloadWorkingHours();
        mBookingCalendarFragment.goToHour(bookingStartDate);

        // Repaints the toolbar date and badges before opening the booking popup.
        invalidateView();

        onBookingPressed(booking);
    }

    @Override
    public void onBookingSettingsShowCancelledAppointmentsValueChanged(boolean newValue) {
        reloadData();
    }
    /**
     * Other screens listen for this broadcast to filter alerts by location; the data is reloaded
     * here because the filter can change which bookings are shown.
     */
    @Override
    public void onBookingSettingsShowAlertsValueChanged(boolean newValue) {
        BroadcastManager.sendBroadcast(new Intent("SHOW_ALERTS_ONLY_FOR_CURRENT_LOCATION_VALUE_CHANGED"));
        reloadData();
    }
    @Override
    public void onBookingSettingsTimeSlotValueChanged(boolean newValue) {
        // Time slot mode is only broadcast; the grid reacts through its own receiver, so no reload
        // happens here.
        BroadcastManager.sendBroadcast(new Intent("TIME_SLOT_MODE_VALUE_CHANGED"));
    }

    /**
     * Turning board mode off moves the user off Board to Calendar; the picker, the buttons and the
     * toolbar are then rebuilt to match.
     */
    @Override
    public void onBookingSettingsBoardModeValueChanged(boolean newValue) {
        if (!newValue) {
            setViewMode(ViewMode.Calendar);
        }
        setUpTimeRangePicker();
        invalidateBookingViewMode();
        invalidateView();
    }

    @Override
    public void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean newValue) {
        reloadData();
    }
    @Override
    public void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups newValue) {
        reloadData();
    }
    @Override
    public void onBookingSettingsEmployeeToShowValueChanged(DBEmployee employee) {
        reloadData();
    }

    /**
     * Grid look settings go only to the calendar child, even when another mode is active, since
     * only it draws a grid.
     */
    @Override
    public void onBookingSettingsGridScaleValueChanged(int newValue) {
        mBookingCalendarFragment.setGridScale(newValue);
    }

    @Override
    public void onBookingSettingsGridScaleHorizontalValueChanged(int newValue) {
        mBookingCalendarFragment.setGridScaleHorizontal(newValue);
    }

    @Override
    public void onBookingSettingsGridDarknessValueChanged(int newValue) {
        mBookingCalendarFragment.setGridDarkness(newValue);
    }

    @Override
    public void onBookingSettingsNowLineThicknessValueChanged(int newValue) {
        mBookingCalendarFragment.setNowLineThickness(newValue);
    }

    @Override
    public void onTransferSelected(DBEmployee fromEmployee, DBEmployee toEmployee, boolean isUpdatePrice, boolean isUpdateTime) {
        onTransferEmployeeSelected(fromEmployee, toEmployee, isUpdatePrice, isUpdateTime);
    }
    @Override
    public void onSendLateNotification(DBEmployee employee, String additionalText, boolean shouldShiftAppointment, int minutes) {
        sendLateNotifications(employee, additionalText, shouldShiftAppointment, minutes);
    }

    /**
     * Reloads hours and repaints only when the day really changes; a time change within the same
     * day just scrolls.
     */
    @Override
    public void onCalendarDateChanged(Date newDate) {
        BookingViewModeFragment bookingFragment = getCurrentViewModeFragment();
        if (!DateUtil.isOnTheSameDay(bookingFragment.getDateToShow(), newDate)) {
            bookingFragment.setDateToShow(newDate);
            reloadWorkingHours();

            invalidateView();
        }

        bookingFragment.goToHour(newDate);
    }

    @Override
    public void onAppointmentPreviewCreated(final DBBooking previewAppointment, Long originalPreviewBookingId) {
        mBookingCalendarFragment.setOriginalPreviewBookingId(originalPreviewBookingId);

        mBookingCalendarFragment.goToHour(previewAppointment.getStartDate());
        // Only the latest preview is drawn; a pending draw from an earlier preview is cancelled
        // before the new one is scheduled 400 ms later.
        if (mRenderRunnable != null) {
            mUiHandler.removeCallbacks(mRenderRunnable);
        }
        mRenderRunnable = () -> mBookingCalendarFragment.onBookingsChanged(Collections.singletonList(previewAppointment));
        mUiHandler.postDelayed(mRenderRunnable, 400);
    }

    @Override
    public void onCancelFamilyBooking() {
        super.onCancelFamilyBooking();

        // Redraw the calendar after the family booking is canceled
        mBookingCalendarFragment.invalidateView();
    }

    /**
     * Popup listener that, after an accept, also recounts badges, because accepting changes the
     * approval count shown in the toolbar.
     */
    @Override
    protected DefaultInfoPopupEventListener createInfoPopupListener(DBBooking booking) {
        return new DefaultInfoPopupEventListener() {
            @Override
            public void onAccept(DBBooking booking) {
                super.onAccept(booking);
                updateCounters();
                invalidateView();
            }
        };
    }

    /**
     * Child fragments are wired here, before any view exists, so their listeners are in place by
     * the time a child attaches.
     */
    public BookingFragment() {
        super();
        mBookingCalendarFragment = new BookingCalendarFragment();
        mBookingCalendarFragment.setListener(this);

        mBookingListFragment = new BookingListFragment();
        mBookingListFragment.setListener(this);

        mBookingBoardFragment = new BookingBoardFragment();
        mBookingBoardFragment.setListener(this);
        // List rows get their own event handling: check-in goes through the waiver request flow,
        // and accept refreshes the badge counts.
        mBookingListFragment.setEventListener(new BaseBookingEventListener() {
            @Override
            public void onCheckIn(DBBooking booking) {
                BookingInfoHelper.onCheckIn(booking, createRequestSignWaiverCallback(booking), getChildFragmentManager());
            }

            @Override
            public void onAccept(DBBooking booking) {
                super.onAccept(booking);
                updateCounters();
                invalidateView();
            }
        });
    }

    private ViewMode getCurrentViewMode() {
        return ViewMode.getCurrent();
    }

    /**
     * Calendar is the default branch, so any mode other than List or Board shows the calendar.
     */
    private BookingViewModeFragment getCurrentViewModeFragment() {
        switch (getCurrentViewMode()) {
            case List:
                return mBookingListFragment;
            case Board:
                return mBookingBoardFragment;
            default:
                return mBookingCalendarFragment;
        }
    }

    /**
     * Reads the date and range from the outgoing child before saving the mode, then writes them
     * into the incoming child, so switching keeps the same day and range.
     */
    private void setViewMode(ViewMode viewMode) {
        Date dateToShow = getCurrentViewModeFragment().getDateToShow();
        BookingViewModeFragment.TimeRange timeRange = getCurrentViewModeFragment().getTimeRange();

        viewMode.save();

        getCurrentViewModeFragment().setTimeRange(timeRange);
        getCurrentViewModeFragment().setDateToShow(dateToShow);
    }

    /**
     * Recolours the mode buttons, then swaps the child into the container. Board's button is
     * hidden when the ENABLE_BOOKING_BOARD_MODE setting is false, and that setting defaults to
     * true.
     */
    private void invalidateBookingViewMode() {
        ViewMode viewMode = getCurrentViewMode();

        updateButtonState(mCalendarViewModeButton, ViewMode.Calendar, viewMode, true);
        updateButtonState(mListViewModeButton, ViewMode.List, viewMode, true);
        updateButtonState(mBoardViewModeButton, ViewMode.Board, viewMode, Settings.getBool("ENABLE_BOOKING_BOARD_MODE", true));

        Fragment oldFragment = getChildFragmentManager().findFragmentById(R.id.booking_calendar_container);
        Fragment newFragment = getCurrentViewModeFragment();
        // Skips the transaction when a child of the same class is already placed, which avoids
        // replacing it on every resume.
        if (oldFragment != null && oldFragment.getClass().equals(newFragment.getClass())) {
            return;
        }

        // The form container is replaced in the same transaction so the form navigation is placed
        // together with the new child.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.booking_calendar_container, newFragment)
                .replace(R.id.booking_form_container, getBookingFormNavFragment())
                .commit();
    }

    /**
     * Buttons absent from the layout are ignored; a disallowed button is hidden and keeps its old
     * colour.
     */
    private void updateButtonState(TextView viewModeButton, ViewMode buttonViewMode, ViewMode selectedViewMode, boolean isAllowed) {
        if (viewModeButton == null) {
            return;
        }

        if (isAllowed) {
            int colorRes = buttonViewMode.getTextColorRes(buttonViewMode == selectedViewMode);
            int color = ContextCompat.getColor(viewModeButton.getContext(), colorRes);
            viewModeButton.setTextColor(color);
        }
        viewModeButton.setVisibility(isAllowed ? View.VISIBLE : View.GONE);
    }

    /**
     * The same enabled flag registers and unregisters all three receivers, so they always follow
     * the base class's lifecycle calls together.
     */
    @Override
    protected void observeBroadcasts(boolean enabled) {
        super.observeBroadcasts(enabled);

        // Any change to company hours or company records can change the visible hour range.
        BroadcastManager.observeBroadcasts(enabled, mCompanyHoursDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompanyHour.class),
                SyncableEntity.getDataDidChangeEventName(DBCompany.class));

        // Either a finished booking refresh or a stopped sync ends the REFRESHING state.
        BroadcastManager.observeBroadcasts(enabled, mBookingDataDidRefreshReceiver,
                "BOOKING_DATA_DID_REFRESH",
                "SYNC_DID_STOP");

        BroadcastManager.observeBroadcast(enabled, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);
    }

    public State getState() {
        return mState;
    }
    /**
     * Every state change repaints, which keeps the refresh button and spinner in step with mState.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    @Override
    protected void closeInfoPopup() {
        if (mInfoPopup != null) {
            mInfoPopup.dismiss();
        }
    }

    /**
     * Shows the last sync error only while a manual refresh is in progress, so background failures
     * do not raise it.
     */
    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getState() == State.REFRESHING) {
                BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
            }
        }
    };

    /**
     * Rebuilds the hour range and the time range options when company hours or company data
     * change.
     */
    public BroadcastReceiver mCompanyHoursDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBookingCalendarFragment != null) {
                reloadWorkingHours();
            }
            setUpTimeRangePicker();
        }
    };

    public BroadcastReceiver mBookingDataDidRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBookingCalendarFragment != null) {
                // Reloads only when a refresh was in progress, so routine sync stops while idle
                // cause no extra reloads.
                if (getState() != State.DEFAULT) {
                    setState(State.DEFAULT);
                    reloadData();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned again, so listeners are bound once and the
        // children keep their state across view recreation.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_booking, container, false);

        mBookingFormContainer = view.findViewById(R.id.booking_form_container);
        mDateRangeItem = view.findViewById(R.id.date_range_item);
        mAddFAB = view.findViewById(R.id.add_booking_fab);
        mCheckOutButton = view.findViewById(R.id.check_out_button);
        mCheckOutBadgeTextView = view.findViewById(R.id.checkout_badge_text_view);
        mRequiresApprovalTextView = view.findViewById(R.id.appts_approval_required_text_view);
        mWaitlistButton = view.findViewById(R.id.waitlist_button);
        mRequiresApprovalButton = view.findViewById(R.id.appts_approval_required_button);
        mSettingsButton = view.findViewById(R.id.settings_button);
        mRefreshButton = view.findViewById(R.id.refresh_button);
        mRefreshProgressBar = view.findViewById(R.id.refresh_progress_bar);
        mDateBackButton = view.findViewById(R.id.previous_week_button);
        mDateForwardButton = view.findViewById(R.id.next_week_button);
        mDateCalendarButton = view.findViewById(R.id.date_calendar_button);
        mTodayCalendarButton = view.findViewById(R.id.today_button);
        mInfoButton = view.findViewById(R.id.info_button);
        mEmptyTextView = view.findViewById(R.id.empty_text_view);
        mCalendarViewModeButton = view.findViewById(R.id.calendar_view_mode_button);
        mListViewModeButton = view.findViewById(R.id.list_view_mode_button);
        mBoardViewModeButton = view.findViewById(R.id.board_view_mode_button);
        mViewModeButtonsLayout = view.findViewById(R.id.view_mode_buttons_layout);

        mCheckOutButton.setOnClickListener(mCheckOutButtonOnClickListener);
        mWaitlistButton.setOnClickListener(mWaitlistButtonOnClickListener);
        mRequiresApprovalButton.setOnClickListener(mRequiresApprovalOnClickListener);
        mSettingsButton.setOnClickListener(mSettingsButtonOnClickListener);
        mRefreshButton.setOnClickListener(mRefreshButtonOnClickListener);
        mDateBackButton.setOnClickListener(mDateBackButtonListener);
        mDateForwardButton.setOnClickListener(mDateForwardButtonListener);
        mDateCalendarButton.setOnClickListener(mDateCalendarButtonListener);
        mTodayCalendarButton.setOnClickListener(mTodayCalendarButtonListener);

        // The info button exists only in some layouts; its tooltip shows the tip text with
        // newlines turned into HTML breaks.
        if(mInfoButton != null) {
            mInfoButton.setOnClickListener((v) -> {
                String tooltip = LocalizationManager.getString(R.string.appointment_book_tip).replace("\n", "<br/>");
                ICAlertDialog.showTooltip(mInfoButton, tooltip, R.style.ICToolTipLightStyle);
            });
        }

        setupViewModeButton(mCalendarViewModeButton, ViewMode.Calendar);
        setupViewModeButton(mListViewModeButton, ViewMode.List);
        setupViewModeButton(mBoardViewModeButton, ViewMode.Board);

        // Sets the hour range for the current date before the first layout.
        reloadWorkingHours();

        // Phones hide the range picker, in line with ViewMode forcing Calendar on phones.
        if (!ICDevice.isTablet()) {
            mDateRangeItem.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Each mode button saves its mode, then rebuilds the picker for that mode's ranges, swaps the
     * child and repaints, in that order.
     */
    private void setupViewModeButton(View viewModeButton, ViewMode viewMode) {
        if (viewModeButton == null) {
            return;
        }

        viewModeButton.setOnClickListener(view -> {
            setViewMode(viewMode);
            setUpTimeRangePicker();
            invalidateBookingViewMode();
            invalidateView();
        });
    }

    @Override
    protected BookingType[] getAllBookingTypes() {
        return BookingType.getAllForBooking();
    }

    @Override
    protected DBBooking.Type getDefaultTypeForNewBooking() {
        return DBBooking.Type.Appointment;
    }

    /**
     * Applies a single changed booking in place when possible; an id of 0, an unknown booking or a
     * boarding booking forces a full reload instead.
     */
    @Override
    protected void receiveChangedBookingData(long id) {
        DBBooking booking = null;
        if (id != 0L) {
            booking = SyncableEntity.findByMobileId(DBBooking.class, id);
        }

        if (booking == null || booking.isBoardingType()) {
            reloadData();
            return;
        }

        final BookingViewModeFragment currentFragment = getCurrentViewModeFragment();

        final List<DBBooking> list = Collections.singletonList(booking);
        currentFragment.onBookingsChanged(list);
    }

    /**
     * Rebuilds the range options for the active child and keeps the current range if that child
     * supports it, otherwise uses Day. For example, Week carries over only when the new child
     * lists Week.
     */
    private void setUpTimeRangePicker() {
        if (mDateRangeItem == null) {
            return;
        }

        BookingViewModeFragment.TimeRange currentTimeRange = (BookingViewModeFragment.TimeRange) mDateRangeItem.getValue();
        // The listener is cleared while the options are replaced, so changes made by
        // setOptionsModels are not reported here.
        mDateRangeItem.setListener(null);

        List<BookingViewModeFragment.TimeRange> options;
        BookingViewModeFragment fragment = getCurrentViewModeFragment();
        if (fragment != null) {
            options = getCurrentViewModeFragment().getSupportedTimeRanges();
        } else {
            options = BookingViewModeFragment.TimeRange.getAllAvailable();
        }
        mDateRangeItem.setOptionsModels(options);

        mDateRangeItem.setListener(this);

        if (currentTimeRange == null || !options.contains(currentTimeRange)) {
            currentTimeRange = BookingViewModeFragment.TimeRange.Day;
        }

        // The child gets the chosen range directly as well as through the picker value, so both
        // agree after a mode switch.
        getCurrentViewModeFragment().setTimeRange(currentTimeRange);
        mDateRangeItem.setValue(currentTimeRange);
    }

    /**
     * Labels the first tab, which is the Day tab, with the booked share: 0 gives the plain Day
     * label, 65 gives Day followed by (65% booked).
     */
    @Override
    public void onTotalBookedPercentageCalculated(int totalBookedPercentage) {
        String dayTabText;
        if (totalBookedPercentage == 0) {
            dayTabText = BookingViewModeFragment.TimeRange.Day.toString();
        } else {
            dayTabText = String.format("%s (%s%% booked)", BookingViewModeFragment.TimeRange.Day.toString(), String.valueOf(totalBookedPercentage));
        }

        TabLayout.Tab dayTab = mDateRangeItem.getTabLayout().getTabAt(0);
        if (dayTab == null) {
            return;
        }

        dayTab.setText(dayTabText);
    }

    @Override
    public void onDataLoaded(boolean hasItemsToShow) {
        // Compares the end of the shown day with now, so today counts as not past and gets the
        // normal refresh tip.
        Date date = DateUtil.endOfDay(getCurrentViewModeFragment().getDateToShow());
        boolean isTheDayInPast = date.getTime() < new Date().getTime();
        mEmptyTextView.setText(LocalizationManager.getString(isTheDayInPast ? R.string.appointment_refresh_tip_old : R.string.appointment_refresh_tip));
        mEmptyTextView.setVisibility(hasItemsToShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads bookings once the view exists, since the children and the toolbar views are needed to
     * show them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    @Override
    protected com.velmeren.Configuration.Module.Type getModuleType() {
        return com.velmeren.Configuration.Module.Type.BOOKING;
    }

    /**
     * A refresh left running while away is cleared if sync has stopped meanwhile; the mode buttons
     * and picker are then re-synced with settings that may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean isSyncingStopped = SyncManager.getInstance().getState() == SyncManager.State.STOPPED;
        if (getState() == State.REFRESHING && isSyncingStopped) {
            setState(State.DEFAULT);
        }
        invalidateBookingViewMode();
        setUpTimeRangePicker();
    }

    private final View.OnClickListener mRefreshButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Appointments refresh button pressed");

            if (mBookingCalendarFragment == null) {
                return;
            }

            // While sync is paused a refresh cannot run, so the last error is shown instead.
            if (SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
                BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
            } else {
                BookingViewModeFragment bookingViewModeFragment = getCurrentViewModeFragment();
                Date minDate = bookingViewModeFragment.getMinDate();
                Date maxDate = bookingViewModeFragment.getMaxDate();

                // The refresh covers exactly the active child's visible window; without both
                // bounds nothing is queued.
                if (minDate != null && maxDate != null) {
                    SyncScenario scenario = ICSyncScenario.appointmentsRefreshSyncScenario(minDate, maxDate);

                    // The state is set before the scenario is queued, so the spinner is showing by
                    // the time any completion broadcast arrives.
                    setState(State.REFRESHING);
                    SyncManager.getInstance().addSyncScenario(scenario);
                } else {
                    ICAlertDialog.toastError("Start or end date is empty.");
                }
            }
        }
    };

    private View.OnClickListener mDateBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The child moves its date at once; the costly hour reload and repaint wait for the
            // debounce.
            getCurrentViewModeFragment().goDateBack();
            postDateNavigationRefresh();
        }
    };
    private View.OnClickListener mDateForwardButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getCurrentViewModeFragment().goDateForward();
            postDateNavigationRefresh();
        }
    };

    /**
     * Restarts the 500 ms wait on each call; for example, taps at 0, 200 and 400 ms give one
     * refresh at about 900 ms.
     */
    private void postDateNavigationRefresh() {
        mUiHandler.removeCallbacks(mPendingDateNavigationRunnable);
        mUiHandler.postDelayed(mPendingDateNavigationRunnable, DATE_NAVIGATION_DEBOUNCE_MS);
    }

    /**
     * Runs once after navigation settles: working hours for the new date, then the toolbar, then
     * the now line if the new date is today.
     */
    private void runDateNavigationRefresh() {
        reloadWorkingHours();
        invalidateView();
        getCurrentViewModeFragment().showNowLineIfToday();
    }

    private View.OnClickListener mDateCalendarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the calendar child's current date; Calendar months are
            // zero-based, matching what the dialog expects.
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(mBookingCalendarFragment.getDateToShow());

            MaterialDatePickerDialog dialog = new MaterialDatePickerDialog(
                    getActivity(),
                    mDatePickerListener,
                    currentDate.get(Calendar.YEAR),
                    currentDate.get(Calendar.MONTH),
                    currentDate.get(Calendar.DAY_OF_MONTH)
            );

            dialog.setShowTodayButton(true)
                .show();
        }
    };

    /**
     * List and board have no hour grid, so they are only redrawn; the calendar gets time slot
     * settings and a visible hour range from company data.
     */
    private void reloadWorkingHours() {
        BookingViewModeFragment bookingViewModeFragment = getCurrentViewModeFragment();
        if (bookingViewModeFragment instanceof BookingListFragment || bookingViewModeFragment instanceof BookingBoardFragment) {
            bookingViewModeFragment.invalidateView();
            return;
        }

        if (mBookingCalendarFragment == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        // Set time slot for calendar
        if (company != null) {
            mBookingCalendarFragment.setTimeSlotSettings(company.timeSlotTime, company.timeSlotDividers);
        }

        // The whole day, 0 to 24, is shown unless the company limits the view to business hours
        // and those hours are known for the date.
        float minHour = 0;
        float maxHour = 24;

        if(company != null && company.showOnlyBusinessHour) {
            DBCompanyHour openingHours = DBCompanyHour.getCurrentCompanyWorkingHours();
            if(openingHours != null) {
                Date date = mBookingCalendarFragment.getDateToShow();

                Pair<Date, Date> range;

                // Week range uses the hours spanning the whole week so that every day fits in one
                // grid.
                if (mBookingCalendarFragment.getTimeRange() == BookingViewModeFragment.TimeRange.Week) {
                    range = openingHours.getWorkingTimeForWeek(date);
                } else {
                    range = openingHours.getWorkingTimeForDate(date);
                }

                if (range.first != null && range.second != null) {
                    Pair<Float, Float> minAndMax = getMinMaxHourFromDate(range.first, range.second);
                    minHour = minAndMax.first;
                    maxHour = minAndMax.second;
                }
            }
        }

        mBookingCalendarFragment.setMinMaxHour(minHour, maxHour);
        mBookingCalendarFragment.invalidateView();
    }

    /**
     * Converts the open and close times to grid hours: the start keeps only its hour, and the end
     * rounds up when it has minutes. For example, 8:30 to 17:15 gives 8 to 18, and 9:00 to 17:00
     * gives 9 to 17.
     */
    private Pair<Float, Float> getMinMaxHourFromDate(Date minDate, Date maxDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minDate);

        float minHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(maxDate);

        float maxHour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if (minute >= 1) {
            maxHour += 1;
        }

        return new Pair<>(minHour, maxHour);
    }

    /**
     * Clears the detail-visibility cache after the reload so that later checks use the refreshed
     * data, then recounts badges and repaints.
     */
    @Override
    protected void reloadData() {
        BookingViewModeFragment bookingViewModeFragment = getCurrentViewModeFragment();
        if (bookingViewModeFragment != null) {
            bookingViewModeFragment.reloadData();
        }
        DBBooking.clearAllowToSeeAppointmentDetailsCache();
        updateCounters();
        invalidateView();
    }

    /**
     * Requires-approval counts only appointments, while the waitlist count covers all types.
     */
    private void updateCounters() {
        mWaitlistCount = DBBooking.BookingStatus.Waitlist.getBookingCount();
        mRequiresApprovalCount = DBBooking.BookingStatus.RequiresApproval.getBookingCount(DBBooking.Type.Appointment);
    }

    /**
     * Repaints toolbar controls from cached counts, mState and the active child's date; it reads
     * no booking data except the check-out set.
     */
    @Override
    protected void invalidateView() {
        Date currentDate = getCurrentViewModeFragment().getDateToShow();
        String dateText = LocalizationManager.formatDate(currentDate, 524310);

        Set<DBBooking> checkingOutBookings = DBBooking.getCheckOutBookings();
        boolean emptyCheckOutSet = checkingOutBookings.isEmpty();
        boolean isDefaultState = getState() == State.DEFAULT;
        boolean isRefreshing = getState() == State.REFRESHING;
        boolean showWaitlistButton = mWaitlistCount > 0;
        boolean showRequiresApprovalButton = mRequiresApprovalCount > 0 && !DBBooking.hideRequiresApprovalAppointments();

        mDateCalendarButton.setText(dateText);
        // Check-out, waitlist and approval controls use INVISIBLE so their space stays reserved,
        // while refresh and its spinner use GONE to share one slot.
        mCheckOutButton.setVisibility(emptyCheckOutSet ? View.INVISIBLE : View.VISIBLE);
        // The badge follows the button's visibility and shows the count of bookings pending
        // check-out.
        mCheckOutBadgeTextView.setVisibility(mCheckOutButton.getVisibility());
        mCheckOutBadgeTextView.setText(String.valueOf(checkingOutBookings.size()));
        mWaitlistButton.setVisibility(showWaitlistButton ? View.VISIBLE : View.INVISIBLE);
        mRefreshButton.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);
        mRefreshProgressBar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
        mRequiresApprovalButton.setVisibility(showRequiresApprovalButton ? View.VISIBLE : View.INVISIBLE);
        mRequiresApprovalTextView.setVisibility(showRequiresApprovalButton ? View.VISIBLE : View.INVISIBLE);
        mWaitlistButton.setText(String.format(LocalizationManager.getString(R.string.booking_waitlist) + " (%d)", mWaitlistCount));
        mRequiresApprovalTextView.setText(String.valueOf(mRequiresApprovalCount));
        // The Today button is hidden when the shown date is already today.
        mTodayCalendarButton.setVisibility(DateUtil.isOnTheSameDay(currentDate, DateUtil.now()) ? View.GONE : View.VISIBLE);

        // When the form is closed, no preview can be active, so the remembered original booking id
        // is cleared.
        if (!isBookingFormContainerVisible()) {
            mBookingCalendarFragment.resetOriginalPreviewBookingId();
        }

        if (mViewModeButtonsLayout != null) {
            mViewModeButtonsLayout.setVisibility(!ICDevice.isTablet() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only year, month and day are set, so the target keeps the current time of day, which the
     * child uses when it goes to the date.
     */
    private MaterialDatePickerDialog.OnDateSetListener mDatePickerListener = (year, month, day) -> {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.YEAR, year);
        currentDate.set(Calendar.MONTH, month);
        currentDate.set(Calendar.DAY_OF_MONTH, day);

        getCurrentViewModeFragment().goToDate(currentDate.getTime());
        postDateNavigationRefresh();
    };

    private View.OnClickListener mTodayCalendarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Jumps to the current moment, then uses the same debounced refresh as the arrow
            // buttons.
            getCurrentViewModeFragment().setDateToShow(DateUtil.now());
            postDateNavigationRefresh();
        }
    };

    /**
     * Handles only the negative button of a date picker dialog, which serves as a Today button: it
     * tags the picker false, then goes to today.
     */
    private DialogInterface.OnClickListener mTodayButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_NEGATIVE != which) {
                return;
            }

            if (dialog instanceof DatePickerDialog) {
                ((DatePickerDialog) dialog).getDatePicker().setTag(false);
            }

            Calendar todayDate = Calendar.getInstance();

            getCurrentViewModeFragment().goToDate(todayDate.getTime());
            postDateNavigationRefresh();
        }
    };

    /**
     * Starts check-out for the pending set that the badge counts.
     */
    private View.OnClickListener mCheckOutButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DBBooking.onCheckOut();
        }
    };
    private View.OnClickListener mWaitlistButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onWaitlistPressed();
        }
    };
    private View.OnClickListener mRequiresApprovalOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRequiresApprovalPressed();
        }
    };
    private View.OnClickListener mSettingsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set on the inner settings fragment before showing, so its change
            // callbacks reach this fragment.
            BookingSettingsDialog dialog = new BookingSettingsDialog();
            BookingSettingsFragment fragment = dialog.getBookingSettingsFragment();
            fragment.setListener(BookingFragment.this);

            dialog.show(getFragmentManager(), dialog.getTag());
        }
    };

    /**
     * Sets a new booking's start to the calendar's shown day at the current time, rounded down to
     * a time slot boundary.
     */
    @Override
    protected void adjustStartDate(DBBooking booking, BookingType type, Date date) {
        Calendar currentDate = Calendar.getInstance();

        // Adjust time for new appointment based on current time.
        int timeSlotIncrement = DBBooking.getTimeSlotIncrementInMinutes();
        // Integer division gives whole slots, and multiplying back rounds down; for example,
        // minute 47 with 15-minute slots gives 3 slots, which is minute 45.
        int remainder = currentDate.get(Calendar.MINUTE) / timeSlotIncrement;
        int minute = Math.round(remainder) * timeSlotIncrement;

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(mBookingCalendarFragment.getDateToShow());
        // Keeps the shown day and takes only the hour and rounded minute from now, clearing
        // seconds and milliseconds.
        dateCal.set(Calendar.HOUR_OF_DAY, currentDate.get(Calendar.HOUR_OF_DAY));
        dateCal.set(Calendar.MINUTE, minute);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);

        date = dateCal.getTime();
        booking.startDate = DateUtil.toSqlDate(date);
    }

    @Override
    protected void setDialogOverlayWidth(int newWidth) {
        BookingViewModeFragment fragment = getCurrentViewModeFragment();
        if (fragment != null) {
            fragment.setDialogOverlayWidth(newWidth);
        }
    }

    /**
     * Opens the waitlist dialog; a chosen booking comes back through onWaitlistBookingSelected.
     */
    private void onWaitlistPressed() {
        BookingWaitlistDialog dialog = new BookingWaitlistDialog();
        dialog.setListener(this);

        dialog.show(getFragmentManager(), dialog.getTag());
    }

    /**
     * Opens the approval list for appointments only; accepting a booking calls back
     * onRequiresApprovalAcceptPressed.
     */
    private void onRequiresApprovalPressed() {
        BookingRequiresApprovalDialog dialog = new BookingRequiresApprovalDialog();
        dialog.setListener(this);
        dialog.setType(DBBooking.Type.Appointment);

        dialog.show(getFragmentManager(), dialog.getTag());
    }

    /**
     * A booking without a series id is deleted alone along with its check-in; a series deletes
     * both parts of every active, non-cancelled booking that shares the id, inside one
     * transaction.
     */
    private void cancelSeries(DBBooking booking) {
        DBBooking part1 = booking.getFirstPart();
        if (part1.reccuringId == null) {
            part1.markAsDeleted();
            part1.saveWithoutRelations();
            part1.deleteRelatedCheckIn();
            reloadData();
            return;
        }

        ActiveAndroid.beginTransaction();
        try {
            // Bookings with cancel dates or already deleted are left alone, so earlier
            // cancellations in the series are kept.
            List<DBBooking> bookings = new Select().from(DBBooking.class)
                    .where("cancelDates IS NULL").and("isDeleted = 0")
                    .and("reccuringId = ?", part1.reccuringId)
                    .execute();

            for (DBBooking it : bookings) {
                // Each match is reduced to its first part, and the last part is deleted with it,
                // so split bookings in the series are removed whole.
                DBBooking bookingPart1 = it.getFirstPart();
                bookingPart1.markAsDeleted();
                bookingPart1.saveWithoutRelations();

                DBBooking bookingPart2 = it.getLastPart();
                if (bookingPart2 != null) {
                    bookingPart2.markAsDeleted();
                    bookingPart2.saveWithoutRelations();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        reloadData();
    }

    ///
    /// Callbacks
    ///

    @Override
    public void onFormItemStartEditing(FormItem formItem) { }

    @Override
    public void onFormItemEndEditing(FormItem formItem) { }

    /**
     * Only the range picker is handled: its new range goes to the active child and the hours are
     * reloaded, since a week view may need a wider hour span.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        if (formItem == mDateRangeItem) {
            BookingViewModeFragment.TimeRange timeRange = (BookingViewModeFragment.TimeRange)newValue;
            getCurrentViewModeFragment().setTimeRange(timeRange);
            reloadWorkingHours();
        }
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {
    }

    /**
     * Discards an open preview: the pending preview draw is cancelled, the form is hidden, and the
     * preview is removed for the booking it replaced.
     */
    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment fragment) {
        if(mRenderRunnable != null) {
            mUiHandler.removeCallbacks(mRenderRunnable);
            mRenderRunnable = null;
        }

        // Read before the reset, because resetOriginalPreviewBookingId clears the value that
        // removePreviewFor needs.
        final Long originalId = mBookingCalendarFragment.getOriginalPreviewBookingId();

        setIsBookingFormContainerVisible(false);
        mBookingCalendarFragment.resetOriginalPreviewBookingId();
        mBookingCalendarFragment.removePreviewFor(originalId);

        // Scrolls back to the time that was being edited so the user stays at the same spot.
        final Date date = fragment.getSelectedStartDate();
        if (date != null) {
            mBookingCalendarFragment.goToHour(date);
        }
    }

    /**
     * Saves the form, hides it, then updates the view. A move to another displayed range reloads
     * hours, while a save within the range applies the saved bookings in place. Scroll position is
     * kept across the repaint, and a deposit charge may follow for single bookings.
     */
    @Override
    protected void proceedWithAppointmentSaving(BaseNewBookingFragment fragment, boolean isFamily) {
        fragment.saveChanges();
        fragment.getForm().setDirty(false);
        setIsBookingFormContainerVisible(false);

        // Nothing more happens without saved entities or an active child; the form is still
        // closed.
        List<SyncableEntity> savedEntities = fragment.getSavedEntities();
        BookingViewModeFragment viewFragment = getCurrentViewModeFragment();
        if (savedEntities == null || viewFragment == null) {
            return;
        }

        Date newDate = fragment.getSelectedStartDate();
        if (newDate != null) {
            // The current date is captured before goToDate so the comparison below uses the old
            // and new positions.
            Date currentDate = viewFragment.getDateToShow();
            if (currentDate == null) {
                currentDate = newDate;
            }

            viewFragment.goToDate(newDate);

            // Compares the start of the displayed range for both dates; for example, in week view
            // Monday and Friday of one week match, so the in-place path is used.
            boolean containerChange = viewFragment.getStartOfDisplayedTimeRange(currentDate).getTimeInMillis() !=
                    viewFragment.getStartOfDisplayedTimeRange(newDate).getTimeInMillis();
            if (containerChange) {
                reloadWorkingHours();
            } else {
                List<DBBooking> bookingList = new ArrayList<>();

                for (SyncableEntity entity : savedEntities) {
                    if (!(entity instanceof DBBooking)) {
                        continue;
                    }

                    DBBooking booking = (DBBooking)entity;
                    // Waitlist bookings do not appear in the grid, so they are left out of the
                    // in-place update.
                    if (booking.statusId != DBBooking.BookingStatus.Waitlist.getId()) {
                        bookingList.add(booking);
                    }
                }

                viewFragment.onBookingsChanged(bookingList);
                viewFragment.reloadSections();
            }

            viewFragment.goToHour(newDate);
        }

        // Scroll is saved before and restored after the repaint, so that updating badges and the
        // toolbar does not move the grid.
        viewFragment.saveScrollState();

        updateCounters();
        invalidateView();

        viewFragment.restoreScrollState();

        // The deposit check runs only for the first saved entity, and family saves skip it.
        if (!savedEntities.isEmpty() && !isFamily) {
            BookingInfoHelper.proceedWithChargingDepositIfNeeded(this, savedEntities.get(0), false);
        }
    }

    @Override
    public void onDoneButtonPressed(final BaseNewBookingFragment fragment) {
        // Field-level checks run first; the save itself waits for the callback given to
        // validateBooking.
        if (!fragment.validateItemValues()) {
            return;
        }

        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                proceedWithAppointmentSaving(fragment);
            }
        });
    }

    @Override
    public void onBookMoreButtonPressed(final BaseNewBookingFragment fragment) {
        // The save and the start of the next appointment are placed in the callback given to
        // validateBooking.
        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                proceedWithBookMore(fragment, DBBooking.Type.Appointment, BookingType.BOOKING);
            }
        });
    }
}
