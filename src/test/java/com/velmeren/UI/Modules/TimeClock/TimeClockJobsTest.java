/*
 * Drives the Time Clock page end to end under Robolectric on the tablet configuration. Each test
 * signs in through SignedInApp, opens the module and waits for the opening sync. It then clicks
 * buttons, types the PIN and checks the local DBTimeClock rows, and in two tests the server's
 * time-clock list. The helpers share mApp and mPage: tapClockAndTypePin clicks the clock and waits
 * for the PIN dialog to close, popup waits for a popup fragment's view, tapPopupButton clicks by
 * label, and entries reads employee 1's rows oldest first. Tests change seed settings,
 * permissions, schedules and company rows directly with ActiveAndroid queries before acting.
 */
package com.velmeren.UI.Modules.TimeClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.TimeClock.Popups.BreakEndsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.CashTipsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.EndBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.ShiftNotStartedPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartedBreakPopupFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

/** Clock in and out on the Time Clock module, signed in to the seed store as the manager (PIN 1111). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class TimeClockJobsTest {
    /**
     * Harness for the signed-in app, built anew for every test in openTimeClock and stopped in
     * stop.
     */
    private SignedInApp mApp;
    /**
     * The opened Time Clock page; its view holds the clock button, the department picker and the
     * popup container.
     */
    private TimeClockFragment mPage;

    @Before
    public void openTimeClock() throws Exception {
        mApp = SignedInApp.signIn();
        mPage = (TimeClockFragment) mApp.open(Module.Type.TIME_CLOCK);
        // the page syncs the time clocks when it opens (the spinner of the pull-to-refresh)
        SwipeRefreshLayout refresh = mPage.getView().findViewById(R.id.swipeRefreshLayout);
        // Tests begin only once the refresh spinner has stopped, so the opening sync is no longer
        // running when they click.
        SignedInApp.idleUntil(() -> !refresh.isRefreshing());
    }

    @After
    public void stop() {
        mApp.stop();
    }

    /**
     * Returns null when no PIN dialog is showing; callers use that as the sign that the dialog
     * closed or was never opened.
     */
    private PincodeDialog pinDialog() {
        return (PincodeDialog) mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG);
    }

    private void tapClockAndTypePin(String pin) {
        mPage.getView().findViewById(R.id.clockButton).performClick();
        mApp.typePin(pin);
        // Waits until the dialog is gone, so the caller's next checks see the outcome of the PIN.
        SignedInApp.idleUntil(() -> pinDialog() == null);
    }

    /**
     * Reads the first page of the server's time clocks with the current session key and returns
     * the body as UTF-8 text, which callers search as text rather than parse.
     */
    private String serverTimeClocks() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mApp.server.getApiUrl() + "/employee/timeclocks?page=0&version=null").openConnection();
        connection.setRequestProperty("SessionKey", UserSession.getInstance().getSessionKey());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void clockInThenEndTheShiftWithThePin() throws Exception {
        Button clock = mPage.getView().findViewById(R.id.clockButton);
        // The assertion requires the signed-in manager to start out clocked out.
        assertEquals(mPage.getString(R.string.clock_in), clock.getText().toString());

        // a department is required to clock in
        clock.performClick();
        // Without a department, the click only shows the toast; no PIN is asked for.
        assertEquals(mPage.getString(R.string.please_select_department), ShadowToast.getTextOfLatestToast());
        pickDepartment("Front desk");
        tapClockAndTypePin("1111");
        DBEmployee manager = DBEmployee.getCurrentUser();
        assertTrue(manager.isClockedIn());
        assertEquals(mPage.getString(R.string.clock_out), clock.getText().toString());
        DBTimeClock open = manager.getCurrentTimeClock();
        // uploaded: the server gives it an id
        SignedInApp.idleUntil(() -> new Select().from(DBTimeClock.class).where("mobileId = ?", open.mobileId).<DBTimeClock>executeSingle().id != null);
        assertTrue(serverTimeClocks().contains("\"mobileId\": " + open.mobileId));
        assertEquals(Integer.valueOf(501), open.timeClockTypeId);

        // the seed has a break type: the popup offers a break or the end of the shift
        tapClockAndTypePin("1111");
        Fragment inOut = mPage.getChildFragmentManager().findFragmentById(R.id.time_clock_container);
        SignedInApp.idleUntil(() -> inOut.getChildFragmentManager().findFragmentByTag("StartBreak") != null);
        Fragment popup = inOut.getChildFragmentManager().findFragmentByTag("StartBreak");
        ViewGroup buttons = popup.getView().findViewById(R.id.time_clock_popup_buttons);
        // The end-shift choice is the last button in the popup, and clicking it ends the shift
        // with no second PIN.
        assertEquals(mPage.getString(R.string.time_clock_end_shift), ((Button) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString());
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The clock-out is awaited because it is not complete when performClick returns.
        SignedInApp.idleUntil(() -> !DBEmployee.getCurrentUser().isClockedIn());
        assertEquals(mPage.getString(R.string.clock_in), clock.getText().toString());
    }

    /**
     * Opens the picker and selects each spinner position whose item's text equals name. If nothing
     * matches, the earlier selection stays; if several match, the last one wins.
     */
    private void pickDepartment(String name) {
        OptionFormItem departments = mPage.getView().findViewById(R.id.timeClockDepartmentOptionsFormItem);
        departments.open();
        Spinner spinner = departments.getSpinner();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
    }

    /**
     * Waits until the fragment exists and has created its view, because a popup shown through a
     * transaction appears only after the looper runs.
     */
    private <T extends Fragment> T popup(Class<T> type) {
        SignedInApp.idleUntil(() -> mApp.find(type) != null && mApp.find(type).getView() != null);
        return mApp.find(type);
    }

    /**
     * Clicks every button whose label equals text, and does nothing if none matches. Every child
     * of the button container is cast to Button.
     */
    private static void tapPopupButton(Fragment popup, String text) {
        ViewGroup buttons = popup.getView().findViewById(R.id.time_clock_popup_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.equals(((Button) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
        }
    }

    /**
     * Employee 1's rows sorted by timeIn, so index 0 is the earliest.
     */
    private static List<DBTimeClock> entries() {
        return new Select().from(DBTimeClock.class).where("employeeId = ?", 1).orderBy("timeIn ASC").execute();
    }

    /**
     * Builds an entry through clockIn and then overwrites timeIn, so the row appears to have
     * started startedMillisAgo ago; for example, 60_000 places it one minute in the past.
     */
    private static DBTimeClock entry(int typeId, long startedMillisAgo) {
        DBTimeClock entry = new DBTimeClock();
        entry.clockIn(1, typeId, null);
        entry.timeIn = new java.sql.Date(System.currentTimeMillis() - startedMillisAgo);
        entry.saveWithoutRelations();
        return entry;
    }

    /**
     * Captured when the test instance is created, before each test, so clearTipSettings can put
     * back the zone that the shift-check test changes on the static calendar.
     */
    private final TimeZone mDayZone = DateUtil.sCalendar.getTimeZone();

    @After
    public void clearTipSettings() {
        // Both values are process-wide, so without this reset later tests would see the tip
        // setting and the calendar zone that an earlier test changed.
        DBTipSettings.clearCache();
        DateUtil.sCalendar.setTimeZone(mDayZone);
    }

    @Test
    public void takeALunchBreakAndEndIt() throws Exception {
        pickDepartment("Stockroom");
        tapClockAndTypePin("1111");
        // The first PIN clocks in; the second, while clocked in, brings up the StartBreak popup.
        tapClockAndTypePin("1111");
        tapPopupButton(popup(StartBreakPopupFragment.class), "Lunch break");
        tapPopupButton(popup(StartedBreakPopupFragment.class), mPage.getString(R.string.app_general_ok));
        assertSame(DBEmployee.TimeClockStatus.OnBreak, DBEmployee.getCurrentUser().getTimeClockStatus());

        // ending the break clocks in again, to the department picked on the page
        pickDepartment("Stockroom");
        tapClockAndTypePin("1111");
        tapPopupButton(popup(EndBreakPopupFragment.class), mPage.getString(R.string.time_clock_end_break));
        SignedInApp.idleUntil(() -> DBEmployee.getCurrentUser().isClockedIn());
        // The break splits the day into three rows: the first work row and the break row are
        // closed, and a new work row is open. The first and third rows share the department's
        // type, and the middle row has the break's type.
        List<DBTimeClock> entries = entries();
        assertEquals(3, entries.size());
        assertEquals(Integer.valueOf(504), entries.get(0).timeClockTypeId);
        assertEquals(Integer.valueOf(502), entries.get(1).timeClockTypeId);
        assertEquals(Integer.valueOf(504), entries.get(2).timeClockTypeId);
        assertTrue(entries.get(0).timeOut != null && entries.get(1).timeOut != null && entries.get(2).timeOut == null);
        // all three reach the server
        SignedInApp.idleUntil(() -> entries().stream().allMatch(e -> e.isSynced() && !e.isInModifiedState()));
        String server = mApp.serverData("employee/timeclocks?page=0&version=null");
        for (DBTimeClock e : entries()) assertTrue(server.contains("\"mobileId\": " + e.mobileId));
    }

    @Test
    public void withoutThePermissionOrTheSettingsNoPinIsAsked() {
        // Denies rule 358 of access permission 1; the cache is cleared on the next line so the
        // change is read from the table.
        new Update(DBAccessPermissionRulesMaps.class).set("allowAccess = 0").where("accessPermissionId = ? AND accessPermissionRuleId = ?", 1, 358).execute();
        DBEmployee.clearPermissionsCache();
        pickDepartment("Front desk");
        // The outer layout is clicked here, and the denial shows up as a toast.
        mPage.getView().findViewById(R.id.clockOuterLayout).performClick();
        assertEquals(mPage.getString(R.string.clock_in_out_denied), ShadowToast.getTextOfLatestToast());

        new Update(DBAccessPermissionRulesMaps.class).set("allowAccess = 1").where("accessPermissionId = ? AND accessPermissionRuleId = ?", 1, 358).execute();
        DBEmployee.clearPermissionsCache();
        // With permission restored and every time-clock settings row deleted, the click shows an
        // error alert instead of the PIN dialog.
        new Delete().from(DBTimeClockSettings.class).execute();
        mPage.getView().findViewById(R.id.clockButton).performClick();
        // Gives the alert 300 ms to appear before it is read.
        SignedInApp.idle(300);
        assertEquals(mPage.getString(R.string.time_clock_no_settings_error), shadowOf(SignedInApp.alert()).getMessage().toString());
        assertNull(pinDialog());
        assertTrue(entries().isEmpty());
    }

    @Test
    public void aStatusChangedOnAnotherDeviceDuringThePinIsRefused() {
        pickDepartment("Front desk");
        mPage.getView().findViewById(R.id.clockButton).performClick();
        SignedInApp.idleUntil(() -> pinDialog() != null);
        // The row is inserted while the PIN dialog is open, so the employee's status changes
        // between the click and the PIN.
        DBTimeClock elsewhere = entry(501, 1000);   // clocked in on another register meanwhile
        mApp.typePin("1111");
        assertEquals(mPage.getString(R.string.time_clock_status_changed_error), shadowOf(SignedInApp.alert()).getMessage().toString());
        // The refused attempt adds no row: the only entry is the inserted one, and it remains the
        // current time clock.
        assertEquals(1, entries().size());
        assertEquals(elsewhere.mobileId, DBEmployee.getCurrentUser().getCurrentTimeClock().mobileId);
    }

    @Test
    public void anEnforcedBreakEndsOnlyAfterItsDuration() {
        // Turns on enforcement in every settings row.
        new Update(DBTimeClockSettings.class).set("enforceBreakDuration = 1").execute();
        DBTimeClock lunch = entry(502, 60_000);   // 30 minutes
        tapClockAndTypePin("1111");
        assertTrue(SignedInApp.texts(popup(BreakEndsPopupFragment.class).getView()).contains("Lunch break"));
        // Before the break has lasted long enough, the PIN shows the BreakEnds popup naming the
        // break, and the employee stays on break.
        assertSame(DBEmployee.TimeClockStatus.OnBreak, DBEmployee.getCurrentUser().getTimeClockStatus());

        tapPopupButton(mApp.find(BreakEndsPopupFragment.class), mPage.getString(R.string.app_general_ok));
        // The break is backdated to 31 minutes so that the next attempt gets the end-break popup.
        lunch.timeIn = new java.sql.Date(System.currentTimeMillis() - 31 * 60_000);
        lunch.saveWithoutRelations();
        tapClockAndTypePin("1111");
        tapPopupButton(popup(EndBreakPopupFragment.class), mPage.getString(R.string.time_clock_end_break));
        SignedInApp.idleUntil(() -> DBEmployee.getCurrentUser().isClockedIn());
        // Two rows: the closed break and the work row opened when it ended.
        assertEquals(2, entries().size());
    }

    @Test
    public void theShiftCheckLetsInOnlyFromTheAllowedMinutesBeforeTheShift() {
        // the day (DateUtil's calendar) ends hours after the shifts below, whatever the hour of the run
        DateUtil.sCalendar.setTimeZone(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // Clock-in is allowed from 15 minutes before a shift. The steps below test no shift, a
        // shift in 30 minutes (refused, 30 > 15) and a shift in 10 minutes (allowed, 10 ≤ 15).
        new Update(DBTimeClockSettings.class).set("enableShiftCheckOnClockIn = 1, allowedMinutesClockInBeforeShiftStarts = 15").execute();
        new Delete().from(DBEmployeeSchedule.class).execute();   // the seed's week of shifts
        pickDepartment("Front desk");
        tapClockAndTypePin("1111");
        // With no schedule rows, the popup says there is no shift today.
        assertTrue(SignedInApp.texts(popup(ShiftNotStartedPopupFragment.class).getView()).contains(mPage.getString(R.string.time_clock_no_shift_today)));
        tapPopupButton(mApp.find(ShiftNotStartedPopupFragment.class), mPage.getString(R.string.app_general_ok));

        DBEmployeeSchedule shift = new DBEmployeeSchedule();
        shift.employeeId = 1;
        shift.companyId = 1;
        shift.start = new java.sql.Date(System.currentTimeMillis() + 30 * 60_000);
        shift.end = new java.sql.Date(shift.start.getTime() + 60 * 60_000);
        shift.saveWithoutRelations();
        pickDepartment("Front desk");
        tapClockAndTypePin("1111");
        ShiftNotStartedPopupFragment notYet = popup(ShiftNotStartedPopupFragment.class);
        // With a shift later today but too far off, the same popup appears without the no-shift
        // text, and no row is written.
        assertFalse(SignedInApp.texts(notYet.getView()).contains(mPage.getString(R.string.time_clock_no_shift_today)));
        tapPopupButton(notYet, mPage.getString(R.string.app_general_ok));
        assertTrue(entries().isEmpty());

        shift.start = new java.sql.Date(System.currentTimeMillis() + 10 * 60_000);
        shift.saveWithoutRelations();
        pickDepartment("Front desk");
        tapClockAndTypePin("1111");
        // Ten minutes before the shift falls inside the 15-minute allowance, so the PIN clocks in.
        assertTrue(DBEmployee.getCurrentUser().isClockedIn());
    }

    @Test
    public void atARestaurantTablesBlockTheClockOutAndCashTipsAreDeclared() {
        // the store run as a full-service restaurant (the bistro's business category), with no break types
        new Update(DBCompany.class).set("businessCategoryId = ?", 31).where("id = ?", 1).execute();
        Cache.removeEntity(DBCompany.currentCompany());   // it keeps its business type once read
        DBCompany.clearCurrentCompanyCache();
        // Departments of type 2 are soft-deleted.
        new Update(DBTimeClockDepartment.class).set("isDeleted = 1").where("type = ?", 2).execute();
        pickDepartment("Front desk");
        tapClockAndTypePin("1111");
        // An order assigned to salesperson 1, linked by mobileId to an occupied table, makes the
        // next clock-out fail with an alert while the employee stays clocked in.
        DBOrder order = new DBOrder();
        order.assignedSalesPersonId = 1;
        order.saveWithoutRelations();
        DBRestaurantObject table = new DBRestaurantObject();
        table.status = DBRestaurantObject.Status.Occupied;
        table.orderMobileId = order.mobileId;
        table.saveWithoutRelations();
        tapClockAndTypePin("1111");
        assertEquals(mPage.getString(R.string.cant_clockout_with_assigned_tables), shadowOf(SignedInApp.alert()).getMessage().toString());
        assertTrue(DBEmployee.getCurrentUser().isClockedIn());

        table.status = DBRestaurantObject.Status.Available;
        table.saveWithoutRelations();
        // Once the table is free, requiring cash tip reporting turns the clock-out into the cash
        // tips popup; clearing the cache makes the new setting visible.
        new Update(DBTipSettings.class).set("requireCashTipReporting = 1").execute();
        DBTipSettings.clearCache();
        tapClockAndTypePin("1111");
        CashTipsPopupFragment tips = popup(CashTipsPopupFragment.class);
        ViewGroup content = tips.getView().findViewById(R.id.time_clock_popup_content);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("12.5");
        tapPopupButton(tips, mPage.getString(R.string.app_general_done));
        SignedInApp.idleUntil(() -> !DBEmployee.getCurrentUser().isClockedIn());
        // Done saves a single DBTip with the typed amount, compared within 0.001, and finishes the
        // clock-out.
        assertEquals(12.5, new Select().from(DBTip.class).<DBTip>executeSingle().amount, 0.001);
    }
}
