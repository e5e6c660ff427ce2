/*
 * Robolectric tests that drive the booking module through a signed-in app session and check what
 * the app stores, shows and sends to the server. Before each test, openBooking signs in, syncs,
 * opens the booking page and moves its calendar forward to a weekday, saving that day in mDay.
 * Helpers such as appointment and lastPart write bookings straight to the database, refresh the
 * page and wait until the week view shows them. Tests then tap popups, menus and forms and check
 * the stored rows through reload, or the server through server and lastMessage. Every time comes
 * from at(), so each booking lands on the day the calendar shows, and stop ends the session after
 * each test.
 */
package com.velmeren.UI.Modules.Booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingFragment;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingView;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.New.BoardingAppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.TimeSlotDialog;
import com.velmeren.UI.Modules.Booking.Questionnaire.CustomerAnswersFragment;
import com.velmeren.UI.Modules.Booking.SendNotificationPopup.BookingSendNotificationFragment;
import com.velmeren.UI.Modules.Booking.Transfer.BookingTransferDialog;
import com.velmeren.UI.Modules.Booking.Waitlist.BookingWaitlistDialog;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** The booking module's operations on an appointment, signed in to the seed store as the manager. */
@RunWith(RobolectricTestRunner.class)
public class BookingOperationsTest {
    /**
     * The session for one test, created in openBooking and stopped in stop. Helpers use it to find
     * fragments anywhere on the activity, open modules, sync, take screenshots and call the
     * server.
     */
    private SignedInApp mApp;
    /**
     * The booking module's page. Its view holds the calendar, the add button and the refresh,
     * waitlist and check-out buttons. Its child fragment manager holds the calendar fragment, the
     * info popup and the new-booking forms.
     */
    private BookingFragment mPage;
    /**
     * The date the calendar shows once openBooking has moved it to a weekday. at() sets an hour on
     * this date, so every stored booking falls on the shown day.
     */
    private Date mDay;

    /**
     * Gives the running test method's name, which openBooking reads to pick the account to sign in
     * with.
     */
    @Rule
    public TestName mTest = new TestName();

    /**
     * Runs before each test, so each test starts from a fresh session with the booking page open
     * on a weekday.
     */
    @Before
    public void openBooking() throws Exception {
        // the tests named for the cashier sign in as the cashier, the others as the manager
        mApp = mTest.getMethodName().startsWith("aCashier") ? SignedInApp.signIn(SignedInApp.CASHIER, "cashier123", 1) : SignedInApp.signIn();
        // The sync runs before the booking module opens, so the page is first built from data that
        // has already been downloaded.
        mApp.syncNow();
        mPage = (BookingFragment) mApp.open(Module.Type.BOOKING);
        // the calendar goes to a weekday after today: every hour of it is ahead, and both providers work
        Calendar day = Calendar.getInstance();
        // A do-while loop, so next_week_button is clicked at least once and the shown date is
        // never the starting one. The loop repeats while the date read back is a Saturday or a
        // Sunday. For example, if the first click lands on a Saturday, the loop clicks again.
        do {
            mPage.getView().findViewById(R.id.next_week_button).performClick();
            // The date is read from the calendar fragment after every click, rather than computed,
            // so mDay is exactly the day the calendar ended on.
            day.setTime(calendar().getDateToShow());
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        // Stored only after the loop ends, so it always holds a weekday.
        mDay = day.getTime();
        // The condition turns true only once 700 ms of wall time have passed. This is a timed wait
        // on the clock, not a wait on anything the page shows.
        long end = System.currentTimeMillis() + 700; // the page reloads after the taps settle
        SignedInApp.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @After
    public void stop() {
        // Ends the session after every test, whether it passed or failed, so the next test's
        // openBooking starts again.
        mApp.stop();
    }

    /** Alice's haircut with the employee at the hour (New York time) of the calendar's day, stored and shown there. */
    private DBBooking appointment(int employeeId, int hour, DBBooking.BookingStatus status) {
        // Uses customer 161 as the default customer for the three-argument overload.
        return appointment(161, employeeId, hour, status);
    }

    /** The customer's haircut with the employee at the hour of the calendar's day, stored and shown there. */
    private DBBooking appointment(int customerId, int employeeId, int hour, DBBooking.BookingStatus status) {
        // Builds the appointment directly as a model, without going through the new-booking form.
        // Company 1, service 135 and price 35.0 are the same for every appointment these tests
        // make.
        DBBooking booking = new DBBooking(DBBooking.Type.Appointment);
        booking.companyId = 1;
        booking.customerId = customerId;
        booking.productServiceId = 135;
        booking.employeeId = employeeId;
        booking.price = 35.0;
        // The status comes from the enum's id. This lets tests start a booking in any stage, such
        // as InService or RequiresApproval, without stepping through the earlier stages.
        booking.statusId = status.getId();
        // The appointment lasts 30 minutes, which is 1,800,000 ms. For example, hour 10 gives a
        // booking from 10:00 to 10:30 on mDay.
        long start = at(hour).getTime();
        booking.setTimeInterval(new java.sql.Date(start), new java.sql.Date(start + 30 * 60000));
        // The row is marked as a new insert before saveWithRelations writes it with its related
        // rows.
        booking.markAsInserted();
        booking.saveWithRelations();
        // The calendar does not pick up the new row by itself here, so the refresh button is
        // clicked. The method then returns only once the week view holds an event with the
        // booking's id, so callers can tap it at once.
        mPage.getView().findViewById(R.id.refresh_button).performClick();
        SignedInApp.idleUntil(() -> event(booking) != null);
        return booking;
    }

    /** The appointment's second part (its finish) at the hour, in the same part group, stored and shown there. */
    private DBBooking lastPart(DBBooking booking, int hour) {
        // Starts from a copy made by the booking constructor, so the customer, employee, service
        // and status are the same as the given booking. Only the time interval is replaced.
        DBBooking part = new DBBooking(booking);
        long start = at(hour).getTime();
        // This second part is 15 minutes long. For example, lastPart(booking, 11) stores 11:00 to
        // 11:15, after the first part's 10:00 to 10:30.
        part.setTimeInterval(new java.sql.Date(start), new java.sql.Date(start + 15 * 60000));
        part.markAsInserted();
        part.saveWithRelations();
        mPage.getView().findViewById(R.id.refresh_button).performClick();
        // Like appointment(), this waits until the week view has loaded the new part's event.
        SignedInApp.idleUntil(() -> event(part) != null);
        return part;
    }

    private BookingCalendarFragment calendar() {
        // Looked up on every call instead of being kept in a field, so the calendar fragment in
        // use at that moment is always the one returned.
        return SignedInApp.find(mPage.getChildFragmentManager(), BookingCalendarFragment.class);
    }

    private WeekViewEvent event(DBBooking booking) {
        // Returns null until the page has loaded the booking. The waits in appointment and
        // lastPart rely on that null.
        WeekView weekView = mPage.getView().findViewById(R.id.week_view);
        return weekView.getEventById(booking.getId());
    }

    private static DBBooking reload(DBBooking booking) {
        // A fresh read of the stored row by _id. Checks then see what the app saved, not the
        // values the test set on its own object.
        return new Select().from(DBBooking.class).where("_id = ?", booking.getId()).executeSingle();
    }

    /** The booking as saved, once its changes are uploaded. */
    private static DBBooking uploaded(DBBooking booking) {
        // Used in waits on status after a tap. A change only counts here once it has been
        // uploaded.
        DBBooking saved = reload(booking);
        // The saved copy is returned only when it is synced and not modified. Otherwise the test's
        // own object comes back with its original values. For example, a booking made as CheckedIn
        // keeps reading CheckedIn until a synced row holds InService.
        return saved.isSynced() && !saved.isInModifiedState() ? saved : booking;
    }

    /** Taps the appointment on the calendar: its info popup. */
    private BookingInfoPopup tap(DBBooking booking) {
        // Calls the calendar's event-click handler with the event and a null second argument. This
        // gives the same popup as a tap, without a touch gesture.
        calendar().onEventClick(event(booking), null);
        // The popup counts as shown only once its view exists, because callers search that view
        // right away.
        SignedInApp.idleUntil(() -> popup() != null && popup().getView() != null);
        return popup();
    }

    private BookingInfoPopup popup() {
        // Returns null once the popup is gone. Tests wait on this before tapping the booking
        // again.
        return SignedInApp.find(mPage.getChildFragmentManager(), BookingInfoPopup.class);
    }

    /** The fragment of the type shown anywhere on the activity, or null. */
    private <T> T shown(Class<T> type) {
        // Waits until the fragment is both found and has a view. The cast to Fragment means the
        // type passed in must be a Fragment subclass, or a ClassCastException is thrown.
        SignedInApp.idleUntil(() -> mApp.find(type) != null
                && ((Fragment) mApp.find(type)).getView() != null);
        return mApp.find(type);
    }

    /** Taps the popup's control that reads the string's words (or glyph), once it is seen on the popup. */
    private static void press(BookingInfoPopup popup, int words) {
        // The control is found by the text of the string resource. Glyph strings such as
        // ic_more_vert and ic_refresh are found the same way.
        View control = RestaurantJobsTest.findText(popup.getView(), popup.getString(words));
        // Fails with the control's words when it is missing, hidden or zero in height. A control
        // the user cannot see is never tapped here.
        assertTrue(popup.getString(words), control != null && control.isShown() && control.getHeight() > 0);
        RestaurantJobsTest.tap(popup.getView(), popup.getString(words));
    }

    /** Taps the row of the more-options list that reads the action's words. */
    private void tapMoreOption(BookingInfoPopup popup, BaseBookingFragment.BookingAction action) {
        // ic_more_vert is the glyph of the popup's more-options button. Pressing it opens
        // BookingMoreOptionsDialogFragment.
        press(popup, R.string.ic_more_vert);
        BookingMoreOptionsDialogFragment options = shown(BookingMoreOptionsDialogFragment.class);
        RecyclerView list = options.getView().findViewById(R.id.option_recycle_view);
        // Scrolls to the action's index in the dialog's own action list. This lays the row out in
        // the recycler before tapRow searches its text.
        list.scrollToPosition(options.getBookingActions().indexOf(action));
        tapRow(list, action.toString());
    }

    /** Taps the option row that reads the words, once shown as a row a finger can hit (48dp or more). */
    private static void tapRow(View list, String words) {
        // The row must exist and be shown before its height is checked. Until then, a row in a
        // recycler may not be laid out.
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(list, words) != null && RestaurantJobsTest.findText(list, words).isShown());
        View row = RestaurantJobsTest.findText(list, words);
        // The minimum is 48dp turned into pixels. For example, at a density of 2.0 the row must be
        // at least 96 px tall.
        assertTrue(words, row.getHeight() >= 48 * row.getResources().getDisplayMetrics().density);
        RestaurantJobsTest.tap(list, words);
    }

    private static void ok() {
        // Waits for any alert and then clicks its positive button. Callers use it for the
        // confirmation that follows a drop or a waiver request.
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        SignedInApp.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkInFromThePopupChecksTheAppointmentIn() throws Exception {
        // Alice's alert note, as the note form saves it with Alert on: the popup lists it
        DBCustomerNote note = new DBCustomerNote();
        // The alert note belongs to customer 161, the default customer of appointment(). It is
        // saved before the appointment, so the popup built after the tap already includes it.
        note.setCustomer(SyncableEntity.findById(DBCustomer.class, 161));
        note.note = "Allergic to latex gloves";
        note.setIsAlert(true);
        note.markAsInserted();
        note.saveWithRelations();
        // Employee 1 at 10:00, not yet checked in, so the popup offers check-in.
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        BookingInfoPopup popup = tap(booking);
        // Waits until the note's text is found and shown in the popup, not merely present in its
        // view tree.
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(popup.getView(), "Allergic to latex gloves") != null
                && RestaurantJobsTest.findText(popup.getView(), "Allergic to latex gloves").isShown());
        // Taken after the wait, so the saved image shows the note.
        mApp.screenshot("booking-popup");
        press(popup, R.string.booking_action_check_in);
        // The status is read back from the database, so the check-in must have been saved.
        SignedInApp.idleUntil(() -> reload(booking).getStatus() == DBBooking.BookingStatus.CheckedIn);
        // Check-in must also have created a walk-in record linked to the appointment.
        assertNotNull(DBWalkInCustomer.findWithAppointment(reload(booking)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCustomersAppointmentsListTheAppointmentWithItsOptions() throws Exception {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // The customer name on the popup is a button that opens the customer's detail page.
        android.widget.TextView name = tap(booking).getView().findViewById(R.id.customer_name_button);
        assertTrue(name.isShown() && name.getText().toString().startsWith("Alice Archer"));
        name.performClick();
        com.google.android.material.tabs.TabLayout tabs = shown(CustomerDetailFragment.class).getView().findViewById(R.id.customer_detail_tab_layout);
        // Selects each tab whose custom view's tab_name reads "Appointments". There is no break,
        // so if more than one tab matched, the last one selected would win.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Appointments".contentEquals(((android.widget.TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_name)).getText())) tabs.getTabAt(i).select();
        }
        GridView rows = shown(CustomerAppointmentsFragment.class).getView().findViewById(R.id.appointments_grid);
        // Expects exactly one row, the appointment just made, and waits for it to have a height so
        // the tap can hit it.
        SignedInApp.idleUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0).getHeight() > 0);
        mApp.screenshot("appointment-list");
        // Taps the more glyph inside that row, not on the popup, so the options come from the
        // customer's appointment list.
        RestaurantJobsTest.tap(rows.getChildAt(0), mApp.activity().getString(R.string.ic_more_vert));
        // REBOOK must be among the actions offered for that appointment.
        assertTrue(shown(BookingMoreOptionsDialogFragment.class).getBookingActions().contains(BaseBookingFragment.BookingAction.REBOOK));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelNeedsAReasonAndKeepsIt() throws Exception {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        tapMoreOption(tap(booking), BaseBookingFragment.BookingAction.CANCEL);
        BookingCancelAppointmentFragment form = shown(BookingCancelAppointmentFragment.class);
        // The form must show the reason field, the status control and the no-show option.
        for (int words : new int[] {R.string.booking_cancel_reason, R.string.booking_action_status, R.string.booking_no_show}) {
            assertTrue(form.getString(words), RestaurantJobsTest.findText(form.getView(), form.getString(words)) != null);
        }
        // Gives the form 300 ms to settle before the screenshot.
        SignedInApp.idle(300);
        mApp.screenshot("booking-cancel");
        RestaurantJobsTest.tap(form.getView(), form.getString(R.string.app_general_confirm));
        // With the reason still empty, the first confirm has to bring up
        // BookingCancelAppointmentDialog, or the assertion fails.
        assertTrue(mApp.find(BookingCancelAppointmentDialog.class) != null);
        ((TextInputFormItem) form.getView().findViewById(R.id.reason_form_item)).setValue("Customer is ill");
        RestaurantJobsTest.tap(form.getView(), form.getString(R.string.app_general_confirm));
        // cancelDates being set is the sign that the cancel was saved. The status and reason are
        // checked only after that.
        SignedInApp.idleUntil(() -> reload(booking).cancelDates != null);
        assertEquals(DBBooking.BookingStatus.Canceled, reload(booking).getStatus());
        assertEquals("Customer is ill", reload(booking).cancellationReason);
    }

    @Test
    public void cancellingAnAppointmentOfTwoPartsKeepsTheReasonOnBoth() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // The finish part is in the same group, at 11:00.
        DBBooking finish = lastPart(booking, 11);
        tapMoreOption(tap(booking), BaseBookingFragment.BookingAction.CANCEL);
        BookingCancelAppointmentFragment form = shown(BookingCancelAppointmentFragment.class);
        ((TextInputFormItem) form.getView().findViewById(R.id.reason_form_item)).setValue("Customer is ill");
        RestaurantJobsTest.tap(form.getView(), form.getString(R.string.app_general_confirm));
        // The cancel starts from the first part but has to reach both, so the wait needs
        // cancelDates on both rows.
        SignedInApp.idleUntil(() -> reload(booking).cancelDates != null && reload(finish).cancelDates != null);
        assertEquals("Customer is ill", reload(booking).cancellationReason);
        assertEquals("Customer is ill", reload(finish).cancellationReason);
    }

    @Test
    public void noShowIsTheOtherCancellingStatus() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        tapMoreOption(tap(booking), BaseBookingFragment.BookingAction.CANCEL);
        BookingCancelAppointmentFragment form = shown(BookingCancelAppointmentFragment.class);
        ((SegmentedControlFormItem) form.getView().findViewById(R.id.appointment_status_item)).setValue(DBBooking.BookingStatus.NoShow);
        ((TextInputFormItem) form.getView().findViewById(R.id.reason_form_item)).setValue("Did not come");
        RestaurantJobsTest.tap(form.getView(), form.getString(R.string.app_general_confirm));
        // The wait is on cancelDates, as for a plain cancel, so a no-show is also treated as a
        // cancellation.
        SignedInApp.idleUntil(() -> reload(booking).cancelDates != null);
        assertEquals(DBBooking.BookingStatus.NoShow, reload(booking).getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAppointmentStatusFromTheMoreOptionsIsSaved() throws Exception {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        press(tap(booking), R.string.ic_more_vert);
        RecyclerView list = shown(BookingMoreOptionsDialogFragment.class).getView().findViewById(R.id.option_recycle_view);
        // Waits for the list to have rows before the screenshot, so the image is not empty.
        SignedInApp.idleUntil(() -> list.getChildCount() > 0);
        mApp.screenshot("booking-more-options");
        // Tapping Appointment status shows the status choices in the same recycler. The next wait
        // looks for Confirmed in that same list.
        tapRow(list, BaseBookingFragment.BookingAction.APPOINTMENT_STATUS.toString());
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(list, DBBooking.BookingStatus.Confirmed.toString()) != null);
        mApp.screenshot("booking-status-options");
        tapRow(list, DBBooking.BookingStatus.Confirmed.toString());
        // Choosing Confirmed saves the status at once, with no further confirmation.
        SignedInApp.idleUntil(() -> reload(booking).getStatus() == DBBooking.BookingStatus.Confirmed);
    }

    @Test
    public void droppingTheAppointmentOnAnotherColumnMovesIt() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // a weekday: both providers have a column, on the day the date button names (from its midnight here)
        WeekView weekView = mPage.getView().findViewById(R.id.week_view);
        // Two sections, one for each employee, as the weekday chosen in openBooking gives.
        assertEquals(2, weekView.getSections().size());
        // The view's earliest date must be midnight of mDay, which at(0) gives.
        assertEquals(at(0).getTime(), weekView.getMinDate().getTimeInMillis());
        Calendar eleven = Calendar.getInstance();
        eleven.setTime(at(11));
        // The drop goes to section 2 at 11:00. The booking's employee becomes 2, so a section's
        // number is matched to an employee id.
        calendar().onEventDrop(event(booking), 2, eleven); // the week view's drop listener
        ok(); // "Move the appointment?"
        // The employee is checked first, then the times, once the move is saved.
        SignedInApp.idleUntil(() -> reload(booking).employeeId == 2);
        assertEquals(eleven.getTimeInMillis(), reload(booking).startDate.getTime());
        // The end is 11:30, so the move keeps the 30-minute length: 11:00 plus 1,800,000 ms.
        assertEquals(eleven.getTimeInMillis() + 30 * 60000, reload(booking).endDate.getTime());
    }

    @Test
    public void transferMovesTheEmployeesAppointmentsToAnother() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // Clicks the header of section 1. This opens the options for employee 1, who has the
        // appointment.
        calendar().onSectionHeaderClicked(1); // the employee's column header
        EmployeeAdditionalOptionsDialog options = shown(EmployeeAdditionalOptionsDialog.class);
        ViewGroup buttons = options.getView().findViewById(R.id.popup_options_layout);
        // The first child of the options layout is the transfer button. This depends on the order
        // of that layout's children.
        buttons.getChildAt(0).performClick(); // Transfer appointments
        ListView providers = shown(BookingTransferDialog.class).getView().findViewById(R.id.popup_list_view);
        int row = 0;
        while (!providers.getItemAtPosition(row).equals(SyncableEntity.findById(DBEmployee.class, 2).getFullName())) row++;
        // The row index is also passed as the item id.
        providers.performItemClick(null, row, row);
        // The appointment now belongs to employee 2, without any confirmation step.
        SignedInApp.idleUntil(() -> reload(booking).employeeId == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void acceptingARequestMakesItAnOrdinaryAppointment() throws Exception {
        // RequiresApproval makes the page show the approval button while the request is pending.
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.RequiresApproval);
        View button = mPage.getView().findViewById(R.id.appts_approval_required_button);
        SignedInApp.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        BookingRequiresApprovalFragment list = shown(BookingRequiresApprovalFragment.class);
        ListView rows = list.getView().findViewById(R.id.listView);
        // The approval list must hold only this one request.
        SignedInApp.idleUntil(() -> rows.getChildCount() == 1);
        SignedInApp.idle(300);
        mApp.screenshot("booking-requires-approval");
        // Taps Accept inside the row itself.
        RestaurantJobsTest.tap(rows.getChildAt(0), list.getString(R.string.app_general_accept));
        // Accepting turns the request into a NotCheckedIn appointment.
        SignedInApp.idleUntil(() -> reload(booking).getStatus() == DBBooking.BookingStatus.NotCheckedIn);
        // With no requests left, the button has to leave the visible state.
        SignedInApp.idleUntil(() -> button.getVisibility() != View.VISIBLE);
    }

    @Test
    public void checkOutHandsTheAppointmentToTheRegister() {
        // Made InService, so the popup offers add to cart.
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.InService);
        // check_in_add_to_cart is the popup's add-to-cart button.
        press(tap(booking), R.string.check_in_add_to_cart);
        // The status becomes CheckingOut, and the page then shows check_out_button.
        SignedInApp.idleUntil(() -> reload(booking).getStatus() == DBBooking.BookingStatus.CheckingOut);
        View checkOut = mPage.getView().findViewById(R.id.check_out_button);
        SignedInApp.idleUntil(() -> checkOut.getVisibility() == View.VISIBLE);
        checkOut.performClick();
        // the register opens and rings the haircut up in its order, linked to the appointment
        SignedInApp.idleUntil(() -> reload(booking).orderMId != null);
        // The register's page fragment is read from its module, then checked as the module now
        // shown.
        RegisterFragment register = (RegisterFragment)
                Module.getModuleByType(Module.Type.REGISTER).getModulePageFragment();
        assertEquals(Module.getModuleByType(Module.Type.REGISTER), mApp.activity().getCurrentModule());
        // The register's current order is the one the booking points to through its mobile id.
        assertEquals(reload(booking).orderMId, register.getOrder().mobileId);
        // The first item is service 135, the same service appointment() set.
        assertEquals(Integer.valueOf(135), register.getOrder().getItems().get(0).productId);
        // The item points back to the booking through bookingMId.
        assertEquals(booking.mobileId, register.getOrder().getItems().get(0).bookingMId);
    }

    /** The add button's menu item of the type: the empty form of a new booking of that type. */
    private BaseNewBookingFragment newBooking(BaseBookingFragment.BookingType type) {
        // Clicks the add button, which opens a PopupMenu. ShadowPopupMenu returns the most recent
        // one.
        mPage.getView().findViewById(R.id.add_booking_fab).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's index is taken as the type's position in getAllForBooking. This assumes
        // the menu lists the types in that order.
        int item = Arrays.asList(BaseBookingFragment.BookingType.getAllForBooking()).indexOf(type);
        // Calls the menu's click listener directly with the item, instead of tapping it on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        return form();
    }

    /** The form the booking page shows, once on screen (a form it replaces stays added until then). */
    private BaseNewBookingFragment form() {
        // Waits for the top form to be resumed. A form being replaced stays added until then, so a
        // check for non-null alone could return the old form.
        SignedInApp.idleUntil(() -> mPage.getTopBaseNewBookingFragment() != null && mPage.getTopBaseNewBookingFragment().isResumed());
        return mPage.getTopBaseNewBookingFragment();
    }

    /** Done on the form, saving anyway past the warnings it shows. */
    private static void done(BaseNewBookingFragment form) {
        // The right bottom button of the form's navigation item is its done button.
        form.getNavigationItem().getRightBottomButton().performClick();
        // Runs for 1500 ms. Each time the condition is checked, any alert with a positive button
        // gets that button clicked.
        long end = System.currentTimeMillis() + 1500;
        SignedInApp.idleUntil(() -> {
            AlertDialog warning = SignedInApp.alert();
            if (warning != null && warning.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // The condition turns true only when the time is up, so warnings that come one after
            // another are each confirmed. An alert with no positive button is left open.
            return System.currentTimeMillis() > end;
        });
    }

    /** The hour on the calendar's day. */
    private Date at(int hour) {
        // Uses a default-zone Calendar on mDay and zeroes the minute, second and millisecond. For
        // example, at(0) is midnight of mDay, and at(10) + 15 * 60000 is 10:15.
        Calendar time = Calendar.getInstance();
        time.setTime(mDay);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }

    /** A call to the server stand-in in the signed-in session. */
    private JSONObject server(String resource, String body) {
        try {
            // The server's reply to the resource and JSON body, parsed as a JSONObject.
            return new JSONObject(mApp.serverCall(resource, body));
        } catch (Exception e) {
            // Any failure, including a reply that is not JSON, is rethrown as an AssertionError.
            // The test fails there, and callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void blockTimeKeepsTheEmployeesHoursBusy() {
        BaseNewBookingFragment form = newBooking(BaseBookingFragment.BookingType.BLOCK_TIME);
        // the start time's item says what it is
        View title = RestaurantJobsTest.findText(form.getView().findViewById(R.id.start_time_item), "Start time");
        assertNotNull("Start time", title);
        // The title must be shown whole, not cut off.
        SignedInApp.assertShownWhole(title);
        ((OptionFormItem) form.getView().findViewById(R.id.service_provider_item))
                .setValue(Collections.singletonList(SyncableEntity.findById(DBEmployee.class, 1)));
        ((DateFormItem) form.getView().findViewById(R.id.start_time_item)).setValue(at(15));
        ((DateFormItem) form.getView().findViewById(R.id.end_time_item)).setValue(at(16));
        // Saves past any warnings, through done().
        done(form);
        // Waits for any row with the Blocked status. executeSingle then takes the first one, so
        // only one block is expected in the database.
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("statusId = ?", DBBooking.BookingStatus.Blocked.getId()).exists());
        DBBooking block = new Select().from(DBBooking.class).where("statusId = ?", DBBooking.BookingStatus.Blocked.getId()).executeSingle();
        assertEquals(Integer.valueOf(1), block.employeeId);
        // The block keeps the exact 15:00 to 16:00 times set on the form.
        assertEquals(at(15).getTime(), block.startDate.getTime());
        assertEquals(at(16).getTime(), block.endDate.getTime());
    }

    @Test
    public void aDoubleTapOnTheCalendarFillsTheOpenBlockTimeForm() {
        BaseNewBookingFragment form = newBooking(BaseBookingFragment.BookingType.BLOCK_TIME);
        // with the form open, a double tap on the employee's column at 15:00 hands the form that employee
        Calendar time = Calendar.getInstance();
        time.setTime(at(15));
        // Column 1 at 15:00, with the form already open. This test never sets the provider, so the
        // block's employee can only come from this double tap.
        calendar().onEmptyViewDoubleTap(1, time); // the week view's double tap on the column
        ((DateFormItem) form.getView().findViewById(R.id.start_time_item)).setValue(at(15));
        ((DateFormItem) form.getView().findViewById(R.id.end_time_item)).setValue(at(16));
        done(form);
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("statusId = ?", DBBooking.BookingStatus.Blocked.getId()).exists());
        DBBooking block = new Select().from(DBBooking.class).where("statusId = ?", DBBooking.BookingStatus.Blocked.getId()).executeSingle();
        // Employee 1 matches the double-tapped column.
        assertEquals(Integer.valueOf(1), block.employeeId);
        assertEquals(at(15).getTime(), block.startDate.getTime());
    }

    @Test
    public void aWaitlistedCustomerIsBookedFromTheWaitlist() {
        BaseNewBookingFragment form = newBooking(BaseBookingFragment.BookingType.WAITLIST);
        // the service's item says what it is
        View title = RestaurantJobsTest.findText(form.getView().findViewById(R.id.service_item), "Service");
        assertNotNull("Service", title);
        SignedInApp.assertShownWhole(title);
        ((CustomerPickerItem) form.getView().findViewById(R.id.customer_picker_item))
                .setValue(SyncableEntity.findById(DBCustomer.class, 161));
        ((OptionFormItem) form.getView().findViewById(R.id.service_provider_item)).setValue(SyncableEntity.findById(DBEmployee.class, 1));
        ((ServicePickerItem) form.getView().findViewById(R.id.service_item))
                .setValue(SyncableEntity.findById(DBProductService.class, 135));
        done(form);
        // The waitlist entry is saved as a booking with the Waitlist status.
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("statusId = ?", DBBooking.BookingStatus.Waitlist.getId()).exists());
        Button waitlist = mPage.getView().findViewById(R.id.waitlist_button);
        SignedInApp.idleUntil(() -> waitlist.getVisibility() == View.VISIBLE);
        // The button's text ends with the count of entries, "(1)" for this one entry.
        assertTrue(waitlist.getText().toString().endsWith("(1)"));
        waitlist.performClick();
        ListView rows = shown(BookingWaitlistDialog.class).getView().findViewById(R.id.popup_list_view);
        // Tapping the first row opens an appointment form filled from the entry.
        rows.performItemClick(null, 0, 0);
        AppointmentFragment appointment = shown(AppointmentFragment.class);
        // The form's booking keeps the waitlisted customer, 161.
        assertEquals(Integer.valueOf(161), appointment.getBooking().customerId);
    }

    @Test
    public void aLateNoticeTextsTheDaysCustomersAndShiftsTheirAppointments() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        calendar().onSectionHeaderClicked(1);
        EmployeeAdditionalOptionsDialog options = shown(EmployeeAdditionalOptionsDialog.class);
        // Children 1, 2 and 3 of the options layout are read as the minutes field, the message
        // field and the checkbox. This depends on their order.
        ViewGroup fields = options.getView().findViewById(R.id.popup_options_layout);
        ((EditText) fields.getChildAt(1)).setText("15");
        ((EditText) fields.getChildAt(2)).setText("Running 15 minutes late, sorry");
        ((CheckBox) fields.getChildAt(3)).setChecked(true);
        options.getView().findViewById(R.id.popup_done_button).performClick();
        // The delay is 15 minutes, so the 10:00 start moves to 10:15, that is at(10) plus 900,000
        // ms.
        SignedInApp.idleUntil(() -> reload(booking).startDate.getTime() == at(10).getTime() + 15 * 60000);
        // the text went to Alice's cell phone through the server: the last message of her conversation
        SignedInApp.idleUntil(() -> lastMessage(161).optString("text").equals("Running 15 minutes late, sorry"));
        // isReceived false marks the message as sent to the customer, not received from them.
        assertEquals(false, lastMessage(161).optBoolean("isReceived"));
    }

    private JSONObject lastMessage(int customerId) {
        // The conversation of the customer, read from the server's data.messages array.
        JSONArray messages = server("common/messages", "{\"customerId\":" + customerId + "}").optJSONObject("data").optJSONArray("messages");
        // An empty conversation gives an empty JSONObject, so optString returns "" and a wait on
        // the text keeps going. Otherwise the last element is returned.
        return messages.length() == 0 ? new JSONObject() : messages.optJSONObject(messages.length() - 1);
    }

    @Test
    public void theCustomersQuestionnaireAnswersShowFromThePopup() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // Waits until the uploaded row has an id, before the answer is stored on the server.
        SignedInApp.idleUntil(() -> uploaded(booking).id != null);
        // the answer the customer gave when booking online, kept by the server; the popup's reload brings it
        server("customers/questionAnswers", "{\"inserted\":[{\"companyId\":1,\"customerId\":161,\"questionId\":651,"
                + "\"questionGroup\":" + DBQuestionnaireQuestion.Group.Booking.getId() + ",\"groupId\":\"" + booking.oneServiceUId + "\",\"answer\":\"Sensitive scalp\"}]}");
        BookingInfoPopup popup = tap(booking);
        // The refresh glyph reloads the popup, which brings in the answer stored after the popup
        // was built.
        press(popup, R.string.ic_refresh);
        View answers = popup.getView().findViewById(R.id.customer_answers_container);
        SignedInApp.idleUntil(() -> answers.isShown() && answers.getHeight() > 0); // a row a user can read and tap
        answers.performClick();
        ListView list = shown(CustomerAnswersFragment.class).getView().findViewById(R.id.listView);
        // The first adapter item is read as a CustomerAnswer, holding the question's text and the
        // answer.
        DBQuestionnaireAnswer.CustomerAnswer row = (DBQuestionnaireAnswer.CustomerAnswer) list.getAdapter().getItem(0);
        assertEquals("Any allergies or sensitivities?", row.question);
        assertEquals("Sensitive scalp", row.answer);
    }

    @Test
    public void theBackOfficeOpensSignedInInTheBrowser() {
        ListView modules = mApp.moduleList().getListView();
        // Waits for the back office to be among the visible modules before its row index is read.
        SignedInApp.idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(Module.Type.BACK_OFFICE)));
        int row = Module.getVisibleModulesList().indexOf(Module.getModuleByType(Module.Type.BACK_OFFICE));
        // performItemClick needs the row's child view. Children only cover the visible rows, so
        // the index is shifted by the first visible position. For example, row 5 with first
        // visible 2 is child 3.
        modules.performItemClick(modules.getChildAt(row - modules.getFirstVisiblePosition()), row, modules.getItemIdAtPosition(row));
        // The click must start an activity instead of opening a module page. This reads the intent
        // it started.
        Intent browser = shadowOf(mApp.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is made from the local server's port and the session key, so the browser opens
        // already signed in.
        assertEquals("http://127.0.0.1:" + mApp.server.port + "/backoffice/account/signin?sessionId=" + Webservice.getSessionKey(),
                browser.getDataString());
    }

    /** The back office turns a setting of the store on; the sync brings it. */
    private void turnOnInTheBackOffice(String fields, Module.Type module) {
        // The module list's count before the change, used as the baseline for the last wait.
        int modules = mApp.moduleList().getListView().getCount();
        // Updates location 1 on the server. The fields string is placed raw into the JSON, so it
        // must be valid key and value pairs.
        server("v2/locations", "{\"updated\":[{\"id\":1," + fields + "}]}");
        // the booking page's own refresh ends first: a tap on the sync button during a sync stops it
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        // Waits until the sync manager is idle and the indicator is back to DEFAULT before
        // starting a sync of its own.
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle()
                && indicator.getState() == SyncIndicator.State.DEFAULT);
        mApp.syncNow();
        // Then waits until the module is available and the list has gained a row, so the caller
        // can open it.
        SignedInApp.idleUntil(() -> Module.getModuleByType(module).isAvailable());
        SignedInApp.idleUntil(() -> mApp.moduleList().getListView().getCount() > modules);
    }

    @Test
    public void theBoardingModuleShowsTheKennelsAndBooksOne() {
        turnOnInTheBackOffice("\"enableBoarding\":true", Module.Type.BOARDING);
        BoardingFragment boarding =
                (BoardingFragment) mApp.open(Module.Type.BOARDING);
        BoardingView kennels = boarding.getView().findViewById(R.id.boarding_view);
        // The seed's first boarding resource is titled "Kennel 1".
        assertEquals("Kennel 1", kennels.getSections().get(0).getTitle());
        Calendar noon = Calendar.getInstance();
        noon.setTime(at(12));
        // Resource 223 at noon. The timeline's rows are matched by resource id, the way the
        // calendar's columns are matched by employee id.
        boarding.onEmptyViewDoubleTap(223, noon); // the timeline's double tap on the kennel's row
        BoardingAppointmentFragment form = shown(BoardingAppointmentFragment.class);
        // The form's booking takes the double-tapped resource.
        assertEquals(Integer.valueOf(223), form.getBooking().bookingResourceId);
    }

    @Test
    public void aStayOverTheSpringClockChangeIsChargedForEveryNight() {
        // Built only in memory, never saved. The boarding service type is what getServiceQuantity
        // counts by.
        DBProductService kennel = new DBProductService();
        kennel.serviceTypeId = DBProductService.ServiceType.Boarding.getId();
        DBBooking stay = new DBBooking(DBBooking.Type.Boarding);
        stay.setProductService(kennel);
        Calendar noon = Calendar.getInstance(); // New York's clocks go forward on 14 March 2027
        noon.set(2027, Calendar.MARCH, 13, 12, 0, 0);
        java.sql.Date from = new java.sql.Date(noon.getTimeInMillis());
        // add keeps the local time at noon. Where the default zone moves its clocks forward during
        // the span, the span is 71 hours, one hour short of three days. getServiceQuantity must
        // still count 3 nights.
        noon.add(Calendar.DAY_OF_MONTH, 3);
        stay.setTimeInterval(from, new java.sql.Date(noon.getTimeInMillis()));
        assertEquals(3, stay.getServiceQuantity());
    }

    /** A stay in the kennel from the day given (from now), for the days given, stored. */
    private void stay(int kennel, int fromDay, int days) {
        // Stored only, with no refresh or wait, because the boarding page is opened after the
        // stays are made.
        DBBooking booking = new DBBooking(DBBooking.Type.Boarding);
        booking.companyId = 1;
        booking.customerId = 161;
        booking.bookingResourceId = kennel;
        booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        // One day is 86,400,000 ms. The long literal makes the product long, so it cannot overflow
        // an int. For example, fromDay -1 starts a day before now.
        long start = com.velmeren.isskit.Helpers.DateUtil.now().getTime() + fromDay * 86400000L;
        // stay(223, -1, 3) runs from a day ago to two days ahead, and stay(223, 0, 3) from now to
        // three days ahead. The two stays overlap for two days.
        booking.setTimeInterval(new java.sql.Date(start), new java.sql.Date(start + days * 86400000L));
        booking.markAsInserted();
        booking.saveWithRelations();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDoubleTapOnTheKennelBelowAKennelOfTwoRowsBooksThatKennel() throws Exception {
        // Kennel 2 is added on the server before boarding is turned on, so the sync in
        // turnOnInTheBackOffice brings it too.
        server("booking/resources", "{\"inserted\":[{\"id\":224,\"name\":\"Kennel 2\",\"type\":2,\"capacity\":1,\"companyId\":1}]}");
        turnOnInTheBackOffice("\"enableBoarding\":true", Module.Type.BOARDING);
        // two stays overlap in the first kennel: it takes two rows
        stay(223, -1, 3);
        stay(223, 0, 3);
        BoardingFragment boarding = (BoardingFragment) mApp.open(Module.Type.BOARDING);
        BoardingView kennels = boarding.getView().findViewById(R.id.boarding_view);
        // Kennel 2 is the second section, right below the first kennel.
        assertEquals("Kennel 2", kennels.getSections().get(1).getTitle());
        // drawn, the view loads the stays it shows
        SignedInApp.idleUntil(() -> kennels.getWidth() > 0);
        // A bitmap the size of the view, just to give draw a canvas.
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(kennels.getWidth(), kennels.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        SignedInApp.idleUntil(() -> {
            kennels.draw(new android.graphics.Canvas(screen));
            // Draws again each time the condition is checked, until resource 223 takes two rows.
            return Integer.valueOf(2).equals(kennels.getSectionsSize().get(223L));
        });
        // the second kennel's row lies below the time header (70dp) and the first kennel's two rows (70dp each)
        float row = 70 * kennels.getResources().getDisplayMetrics().density;
        // x is the last pixel column. y is one row for the header plus 2.5 rows. At a density of 1
        // this is 70 + 175 = 245 px, the middle of Kennel 2's row, which runs from 210 to 280 px.
        assertTrue(kennels.onDoubleTap(kennels.getWidth() - 1, row + 2.5f * row));
        BoardingAppointmentFragment form = shown(BoardingAppointmentFragment.class);
        // The form has to take resource 224, not the first kennel above it.
        assertEquals(Integer.valueOf(224), form.getBooking().bookingResourceId);
    }

    @Test
    public void theTeeSheetOpensTheGolfPartnersPageSignedIn() {
        // Both golf flags are sent in one update.
        turnOnInTheBackOffice("\"isGolfFeaturesEnabled\":true,\"teeSheetType\":1", Module.Type.TEE_SHEET);
        TeeSheetFragment teeSheet = (TeeSheetFragment) mApp.open(Module.Type.TEE_SHEET);
        // The tee sheet page's view is itself a WebView.
        WebView page = (WebView) teeSheet.getView();
        // The last URL the WebView loaded must carry the session key, so the page opens signed in.
        assertEquals("http://127.0.0.1:" + mApp.server.port + "/backoffice/teesheet?sessionId=" + Webservice.getSessionKey(),
                shadowOf(page).getLastLoadedUrl());
    }

    // rules: booking conflicts and permission gates

    private static String message(AlertDialog alert) {
        // String.valueOf turns a null message into "null" instead of throwing. Callers use the
        // result both for contains checks and as assertion messages.
        return String.valueOf(shadowOf(alert).getMessage());
    }

    /** The new appointment form of a double tap on the employee's column at the hour, with the customer and the haircut (135). */
    private AppointmentFragment newHaircut(int employeeId, int hour, int customerId) {
        // Opens the form the way a double tap on the employee's column at that hour does.
        Calendar time = Calendar.getInstance();
        time.setTime(at(hour));
        calendar().onEmptyViewDoubleTap(employeeId, time);
        // The cast assumes a double tap opens an AppointmentFragment, or a ClassCastException is
        // thrown.
        AppointmentFragment form = (AppointmentFragment) form();
        ((OptionFormItem) form.getView().findViewById(R.id.retention_type_item))
                .setValue(DBBookingRetentionType.getDefaultRetentionType());
        ((CustomerPickerItem) form.getView().findViewById(R.id.customer_picker_item))
                .setValue(SyncableEntity.findById(DBCustomer.class, customerId));
        ((ServicePickerItem) form.getView().findViewById(R.id.service_item))
                .setValue(SyncableEntity.findById(DBProductService.class, 135));
        // The form is returned unsaved. Callers either call done() or click the button themselves
        // to see the warnings.
        return form;
    }

    @Test
    public void aSecondAppointmentInTheEmployeesBookedSlotWarnsAndCancelKeepsItOut() {
        // Employee 1 is booked from 10:00 to 10:30.
        DBBooking booked = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // Customer 162 is put in the same slot with the same employee.
        AppointmentFragment form = newHaircut(1, 10, 162);
        // The button is clicked directly, not through done(), so the warning is not confirmed
        // automatically.
        form.getNavigationItem().getRightBottomButton().performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        assertTrue(message(SignedInApp.alert()), message(SignedInApp.alert()).contains(mApp.activity().getString(R.string.booking_appointment_creation_warning_overlapping_employee)));
        // The negative button turns the save down.
        SignedInApp.alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A fixed 500 ms wait follows, so a late save would still show up before the check.
        long end = System.currentTimeMillis() + 500;
        SignedInApp.idleUntil(() -> System.currentTimeMillis() > end);
        // No row exists for customer 162.
        assertTrue(!new Select().from(DBBooking.class).where("customerId = ?", 162).exists());
    }

    @Test
    public void droppingOutsideTheEmployeesHoursWarnsAndCancelLeavesItWhereItWas() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.NotCheckedIn);
        Calendar evening = Calendar.getInstance();
        evening.setTime(at(20));
        // Drops the booking at 20:00 with the same employee.
        calendar().onEventDrop(event(booking), 1, evening);
        ok(); // "Move the appointment?"
        // The wait looks for the schedule warning's text. This skips the move confirmation that
        // ok() has just closed.
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && message(SignedInApp.alert())
                .contains(mApp.activity().getString(R.string.booking_appointment_creation_warning_employee_schedule)));
        SignedInApp.alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining the warning leaves the start at 10:00.
        assertEquals(at(10).getTime(), reload(booking).startDate.getTime());
    }

    @Test
    public void aCashierMovesAnAppointmentOnlyWithAManagersPin() {
        DBBooking booking = appointment(2, 10, DBBooking.BookingStatus.NotCheckedIn);
        Calendar eleven = Calendar.getInstance();
        eleven.setTime(at(11));
        // The appointment belongs to employee 2 and stays in that column.
        calendar().onEventDrop(event(booking), 2, eleven);
        ok(); // "Move the appointment?"
        // The PIN dialog has to appear after the confirmation, because the signed-in user is the
        // cashier.
        PincodeDialog pin = shown(PincodeDialog.class);
        mApp.typePin("2222"); // the cashier's own PIN
        // The dialog stays added after the cashier's PIN, and the start has not moved.
        assertTrue(pin.isAdded()); // refused: the cashier may not move appointments
        assertEquals(at(10).getTime(), reload(booking).startDate.getTime());
        mApp.typePin("1111"); // the manager's
        // The manager's PIN lets the move go through to 11:00.
        SignedInApp.idleUntil(() -> reload(booking).startDate.getTime() == eleven.getTimeInMillis());
    }

    @Test
    public void theTimeSlotPickerBooksTheServersFirstFreeTime() {
        AppointmentFragment form = newHaircut(1, 14, 161);
        // time_slot_magic_button opens the list of free times.
        form.getView().findViewById(R.id.time_slot_magic_button).performClick();
        ListView slots = shown(TimeSlotDialog.class).getView().findViewById(R.id.popup_list_view);
        // Waits for the list to be filled before taking the first entry.
        SignedInApp.idleUntil(() -> slots.getCount() > 0);
        slots.performItemClick(null, 0, 0); // the provider's first free time: 9:00 of the day
        done(form);
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("customerId = ?", 161).exists());
        DBBooking booking = new Select().from(DBBooking.class).where("customerId = ?", 161).executeSingle();
        // The booking starts at 9:00 even though the double tap was at 14:00. The time slot picked
        // overrides it.
        assertEquals(at(9).getTime(), booking.startDate.getTime());
        assertEquals(Integer.valueOf(1), booking.employeeId);

        // a second appointment in the session: Bob with the other provider, after his lunch
        done(newHaircut(2, 13, 162));
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("customerId = ?", 162).exists());
        DBBooking bob = new Select().from(DBBooking.class).where("customerId = ?", 162).executeSingle();
        // 13:00 with employee 2, as double-tapped, because no time slot was picked this time.
        assertEquals(at(13).getTime(), bob.startDate.getTime());
        assertEquals(Integer.valueOf(2), bob.employeeId);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAddOnPickedOnTheAppointmentFormShowsWithItsProvider() throws Exception {
        // the back office adds an add-on (the seed has none) that the first provider gives
        server("catalog/products", "{\"inserted\":[{\"id\":140,\"name\":\"Scalp treatment\",\"categoryId\":123,\"sku\":\"SV-003\",\"price\":15.0,"
                + "\"taxCategoryId\":101,\"isService\":true,\"serviceTypeId\":3,\"serviceTime\":15,\"displayOrder\":7,\"companyId\":1}]}");
        // Employee service 214 links employee 1 to product 140, so employee 1 can give the add-on.
        server("employee/services", "{\"inserted\":[{\"id\":214,\"price\":15.0,\"employeeId\":1,\"productId\":140,\"companyId\":1,\"isEnabled\":true,\"serviceTime\":15}]}");
        // The sync brings the new product and the link into the app.
        mApp.syncNow();
        AppointmentFragment form = newHaircut(1, 11, 161);
        // Taps where the add-on label is shown on screen.
        SignedInApp.tapWhereItShows(RestaurantJobsTest.findText(form.getView(), form.getString(R.string.appointment_add_addon)));
        // The item picker appears in the page's child fragment manager, not on the activity.
        SignedInApp.idleUntil(() -> SignedInApp.find(mPage.getChildFragmentManager(), InventoryItemsFragment.class) != null
                && SignedInApp.find(mPage.getChildFragmentManager(), InventoryItemsFragment.class).getView() != null);
        GridView grid = SignedInApp.find(mPage.getChildFragmentManager(), InventoryItemsFragment.class).getView().findViewById(R.id.grid_view);
        SignedInApp.idleUntil(() -> grid.getCount() > 0);
        int row = 0;
        while (!"Scalp treatment".contentEquals(((android.widget.TextView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.title_text_view)).getText())) row++;
        grid.performItemClick(null, row, grid.getItemIdAtPosition(row));
        // Fetches the form again after the pick. A replaced form stays added until the new one is
        // resumed.
        AppointmentFragment shown = (AppointmentFragment) form();
        ViewGroup addons = shown.getView().findViewById(R.id.addon_container);
        SignedInApp.idleUntil(() -> addons.getChildCount() == 1);
        SignedInApp.idle(300);
        // The add-on's row shows its name and its price, $15.00.
        View addon = RestaurantJobsTest.findText(addons, "Scalp treatment ($15.00)");
        assertNotNull("the add-on", addon);
        SignedInApp.assertShownWhole(addon);
        // its provider, picked on the add-on's own item
        OptionFormItem provider = addons.findViewById(R.id.addon_provider_item);
        for (Object option : provider.getOptionModels()) {
            // Each option is cast to SalesPerson, and the one whose employee id is 1 is chosen.
            if (((SalesPerson) option).getEmployee().id == 1) provider.setValue(option);
        }
        SignedInApp.idle(300);
        String name = SyncableEntity.findById(DBEmployee.class, 1).getFullName();
        // The provider item must show employee 1's full name. All the texts in the add-on
        // container are given as the failure message.
        assertTrue(SignedInApp.texts(addons), SignedInApp.texts(provider).contains(name));
        mApp.screenshot("appointment-addon");
        done(shown);
        // The saved add-on row has product 140 and provider 1.
        SignedInApp.idleUntil(() -> new Select().from(DBBookingAddon.class).where("productId = ? and providerId = ?", 140, 1).exists());
    }

    @Test
    public void theBoardShowsTheDaysAppointmentsByStageAndACardOpensIt() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.CheckedIn);
        mPage.getView().findViewById(R.id.board_view_mode_button).performClick();
        SignedInApp.idleUntil(() -> mPage.getView().findViewById(R.id.board_columns_layout) != null
                && ((ViewGroup) mPage.getView().findViewById(R.id.board_columns_layout)).getChildCount() == 5);
        ViewGroup checkedIn = ((ViewGroup) mPage.getView().findViewById(R.id.board_columns_layout)).getChildAt(1)
                .findViewById(R.id.board_cards_layout); // the second column: checked in
        // The checked-in column holds exactly one card, the CheckedIn appointment made above.
        assertEquals(1, checkedIn.getChildCount());
        assertEquals(booking.getCustomer().getFullName(),
                ((android.widget.TextView) checkedIn.getChildAt(0).findViewById(R.id.card_customer_text_view)).getText().toString());
        checkedIn.getChildAt(0).performClick();
        SignedInApp.idleUntil(() -> popup() != null && popup().getView() != null);
        // Clicking the card opens the info popup for that same booking.
        assertEquals(booking.getId(), popup().getBooking().getId());
    }

    @Test
    public void startingTheServiceOfACheckedInAppointmentOffersItsCheckOut() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.CheckedIn);
        press(tap(booking), R.string.booking_start_service);
        // The object passed in still reads CheckedIn, so this wait only ends once the uploaded row
        // reads InService.
        SignedInApp.idleUntil(() -> uploaded(booking).getStatus() == DBBooking.BookingStatus.InService);
        // The popup closes after the action, and it is tapped again to see the new buttons.
        SignedInApp.idleUntil(() -> popup() == null);
        // the store has no complete step: an appointment in service is checked out next
        assertTrue(tap(booking).getView().findViewById(R.id.add_to_cart_button).isShown());
    }

    @Test
    public void startingTheServiceFromTheLastPartPutsBothPartsInService() {
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.CheckedIn);
        DBBooking finish = lastPart(booking, 11);
        // Calls the model's startService directly on a fresh read of the last part, with false,
        // without any UI.
        reload(finish).startService(false);
        assertEquals(DBBooking.BookingStatus.InService, reload(booking).getStatus());
        // Both parts are in service, including the first part that was not touched.
        assertEquals(DBBooking.BookingStatus.InService, reload(finish).getStatus());
    }

    @Test
    public void notifyParentTextsTheFamilysMainCustomer() throws Exception {
        // Alice's second phone in a custom field of the customer form, and her son Tim in service
        DBFormFieldSettings field = new DBFormFieldSettings();
        field.companyId = 1;
        field.entity = 0;
        // Field descriptor 5001 is the key used in the customer's customFields below.
        field.fieldSettingDescriptorId = 5001;
        field.name = "Second phone";
        field.show = true;
        field.save();
        // Cleared after the field is saved so the new field is read. It is cleared again at the
        // end so the field does not stay in the cache for later tests.
        DBFormFieldSettings.resetVisibleCustomerFieldsCache();
        DBCustomer alice = SyncableEntity.findById(DBCustomer.class, 161);
        alice.customFields = new JSONObject("{\"5001\":\"5550200009\"}");
        alice.saveWithoutRelations();
        DBCustomer tim = new DBCustomer();
        tim.companyId = 1;
        tim.firstName = "Tim";
        tim.lastName = "Archer";
        tim.fullName = "Tim Archer";
        // The child is linked to customer 161 through parentCustomerId.
        tim.parentCustomerId = 161;
        tim.saveWithoutRelations();
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.InService);
        // The appointment is moved to the child by mobile id only, with customerId cleared, and
        // saved again.
        booking.customerId = null;
        booking.customerMId = tim.mobileId;
        booking.saveWithoutRelations();
        mPage.getView().findViewById(R.id.refresh_button).performClick();
        // A fixed 700 ms wait. The event is already shown, so waiting on the event would not tell
        // when the reload is done.
        long end = System.currentTimeMillis() + 700;
        SignedInApp.idleUntil(() -> System.currentTimeMillis() > end);
        press(tap(booking), R.string.notify_parent);
        BookingSendNotificationFragment form = shown(BookingSendNotificationFragment.class);
        OptionFormItem phones = form.getView().findViewById(R.id.phones_option_item);
        // Takes the first phone the form offers.
        phones.setValue(form.getPhoneList().get(0));
        ((TextInputFormItem) form.getView().findViewById(R.id.message_text_item)).setValue("Tim is ready for pickup");
        form.getNavigationItem().getRightButton().performClick();
        // The text must arrive in the parent's conversation, customer 161, not the child's.
        SignedInApp.idleUntil(() -> lastMessage(161).optString("text").equals("Tim is ready for pickup"));
        DBFormFieldSettings.resetVisibleCustomerFieldsCache();
    }

    @Test
    public void completingTheServiceOfAStartedAppointmentOffersItsCheckOut() {
        // the store's complete step turned on, in its company row as the sync keeps it (mApp.stop() drops the cached row)
        com.velmeren.DB.Models.DBCompany store = com.velmeren.DB.Models.DBCompany.currentCompany();
        store.isCompleteStepForAppointmentEnabled = true;
        store.save();
        DBBooking booking = appointment(1, 10, DBBooking.BookingStatus.CheckedIn);
        press(tap(booking), R.string.booking_start_service);
        // each step waits for its upload: a change saved while an upload is under way is marked
        // synced by that upload's reply, and a later download brings the older status back
        SignedInApp.idleUntil(() -> uploaded(booking).getStatus() == DBBooking.BookingStatus.InService);
        SignedInApp.idleUntil(() -> popup() == null);
        // in service: the service is completed before it is checked out
        BookingInfoPopup inService = tap(booking);
        // With the complete step turned on, add to cart is GONE while the appointment is in
        // service.
        assertEquals(View.GONE, inService.getView().findViewById(R.id.add_to_cart_button).getVisibility());
        press(inService, R.string.booking_complete_service);
        // Completing must also be uploaded before the next tap.
        SignedInApp.idleUntil(() -> uploaded(booking).getStatus() == DBBooking.BookingStatus.ServiceComplete);
        SignedInApp.idleUntil(() -> popup() == null);
        // After ServiceComplete, add to cart is VISIBLE.
        assertEquals(View.VISIBLE, tap(booking).getView().findViewById(R.id.add_to_cart_button).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkingInACustomerWithAnUnsignedWaiverShowsTheWaiverPage() throws Exception {
        // Bob has not signed the store's service waiver: checking him in brings up the waiver to sign
        DBBooking booking = appointment(162, 1, 10, DBBooking.BookingStatus.NotCheckedIn);
        mApp.syncNow();
        // Identity compare with Boolean.FALSE, so a null value that has not been set yet does not
        // match, and the wait continues until the sync sets it.
        SignedInApp.idleUntil(() -> reload(booking).isInfoCompleted == Boolean.FALSE);
        // Check-in is pressed on an appointment whose information is incomplete.
        press(tap(booking), R.string.booking_action_check_in);
        WaiverPopupFragment waiver = shown(WaiverPopupFragment.class);
        SignedInApp.idle(300);
        mApp.screenshot("booking-check-in-waiver");
        assertTrue(SignedInApp.texts(waiver.getView()).contains("Service waiver for Bob Baker"));
        // The status is already CheckedIn while the waiver page is shown.
        assertEquals(DBBooking.BookingStatus.CheckedIn, reload(booking).getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWaiverSignedForOneAppointmentIsNotAskedAgainForTheNext() throws Exception {
        // Bob has not signed the store's service waiver (Alice has, in the seed): the server marks his appointments incomplete
        DBBooking first = appointment(162, 1, 10, DBBooking.BookingStatus.NotCheckedIn);
        // Same customer 162, with employee 2 at 12:00.
        DBBooking second = appointment(162, 2, 12, DBBooking.BookingStatus.NotCheckedIn);
        mApp.syncNow();
        // Both appointments have to be marked incomplete before the first waiver is requested.
        SignedInApp.idleUntil(() -> reload(first).isInfoCompleted == Boolean.FALSE && reload(second).isInfoCompleted == Boolean.FALSE);
        BookingInfoPopup popup = tap(first);
        SignedInApp.idle(300);
        mApp.screenshot("booking-waiver-incomplete");
        press(popup, R.string.request_waiver);
        ok(); // "Ask the customer to sign the waiver now?"
        WaiverPopupFragment waiver = shown(WaiverPopupFragment.class);
        SignedInApp.idle(300);
        assertTrue(SignedInApp.texts(waiver.getView()).contains("Service waiver for Bob Baker"));
        // Bob signs on the pad and taps Done
        View pad = ((ViewGroup) waiver.getView().findViewById(R.id.signature_view)).getChildAt(0);
        // One down time with events at 0, 50 and 100 ms after it, so down, move and up form a
        // single stroke from (20,20) to (200,80).
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 80, 0));
        mApp.screenshot("booking-waiver-signed");
        RestaurantJobsTest.tap(waiver.getView(), waiver.getString(R.string.app_general_done));
        // Done closes the waiver and marks the first appointment complete.
        SignedInApp.idleUntil(() -> mApp.find(WaiverPopupFragment.class) == null && reload(first).isInfoCompleted == Boolean.TRUE);
        mApp.syncNow(); // the signed waiver goes up with the bookings

        // his next appointment asks the server, which has his signature: no waiver to sign again
        press(tap(second), R.string.request_waiver);
        ok();
        // The server already has the signature, so the second appointment is marked complete
        // without showing the waiver.
        SignedInApp.idleUntil(() -> reload(second).isInfoCompleted == Boolean.TRUE);
        assertNull(mApp.find(WaiverPopupFragment.class));
        // The server returns one signed waiver for customer 162 and terms 483.
        JSONArray signed = server("customer/signWaivers", "{\"customers\":[162],\"waiverTerms\":[483]}").getJSONArray("data");
        assertEquals(1, signed.length());
    }
}
