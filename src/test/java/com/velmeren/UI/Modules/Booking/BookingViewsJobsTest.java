/*
 * Robolectric tests drive the booking page in a tablet configuration, where the view mode buttons
 * are shown. They switch views with the page's buttons and open the settings popup from its
 * settings button. They change a switch and two option spinners there, then check both the child
 * fragment now shown and the values stored in Settings. Each test signs in fresh, and the @After
 * method stops that session. Tests that change stored settings write them back at their end, so
 * the next test starts from the defaults.
 */
package com.velmeren.UI.Modules.Booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsDialog;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The booking page's calendar and list, and its settings popup, signed in to the seed store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET) // phones always get the calendar
public class BookingViewsJobsTest {
    /**
     * Set by each test when it signs in; stop() ends that session after every test.
     */
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void theListButtonShowsTheListAndTheSettingsTurnTheBoardOff() throws Exception {
        mApp = SignedInApp.signIn();
        BookingFragment page = (BookingFragment) mApp.open(Module.Type.BOOKING);
        View view = page.getView();

        view.findViewById(R.id.list_view_mode_button).performClick();
        // The fragment swap does not happen within the click, so the test idles until the calendar
        // container holds the list fragment.
        SignedInApp.idleUntil(() -> shown(page) instanceof BookingListFragment);

        // the settings popup: the board mode switched off hides the Board button and falls back to the calendar
        view.findViewById(R.id.settings_button).performClick();
        // Both the dialog and its inner fragment's view must exist before findViewById can be
        // called on that view.
        SignedInApp.idleUntil(() -> settings(page) != null && settings(page).getView() != null);
        SwitchFormItem boardMode = settings(page).getView().findViewById(R.id.board_mode_item);
        assertTrue(boardMode.getSwitch().isChecked());
        boardMode.getSwitch().performClick();
        SignedInApp.idleUntil(() -> shown(page) instanceof BookingCalendarFragment);
        // The fallback of true means false can only come from a value the switch actually wrote.
        assertFalse(Settings.getBool(BookingSettingsFragment.ENABLE_BOOKING_BOARD_MODE, true));
        assertEquals(View.GONE, view.findViewById(R.id.board_view_mode_button).getVisibility());
        // Turns the board back on so later tests start with its default.
        Settings.putBool(BookingSettingsFragment.ENABLE_BOOKING_BOARD_MODE, true);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theNowLineAndFamilyStatusChoicesArePickedInTheSettings() throws Exception {
        mApp = SignedInApp.signIn();
        BookingFragment page = (BookingFragment) mApp.open(Module.Type.BOOKING);
        page.getView().findViewById(R.id.settings_button).performClick();
        SignedInApp.idleUntil(() -> settings(page) != null && settings(page).getView() != null);
        // A fixed idle lets the popup settle before the screenshot is taken.
        SignedInApp.idle(300);
        mApp.screenshot("booking-settings");
        // each choice is tapped where it shows in the popup, scrolled to, and an option picked from its list
        pick(settings(page).getView().findViewById(R.id.nowLineThickness_item), "Thicker");
        pick(settings(page).getView().findViewById(R.id.family_booking_status_item), "Always update");
        mApp.screenshot("booking-settings-picked");
        String shown = SignedInApp.texts(settings(page).getView());
        // The whole text is the failure message; each label and its picked value appear as
        // consecutive lines.
        assertTrue(shown, shown.contains("Now line thickness\nThicker\n") && shown.contains("Family booking status\nAlways update\n"));
        // Picking "Thicker" stores 3; the fallback of 0 would fail the check if nothing had been
        // written.
        assertEquals(3, Settings.getInt(BookingSettingsFragment.BOOKING_CALENDAR_NOWLINE_THICKNESS, 0));
        assertEquals(DBBooking.FamilyBookingStatusBehavior.AlwaysUpdate.getId(), Settings.getInt(BookingSettingsFragment.FAMILY_BOOKING_STATUS_BEHAVIOR, -1));
        Settings.putInt(BookingSettingsFragment.BOOKING_CALENDAR_NOWLINE_THICKNESS, BookingSettingsFragment.DEFAULT_NOWLINE_THICKNESS);
        Settings.putInt(BookingSettingsFragment.FAMILY_BOOKING_STATUS_BEHAVIOR, BookingSettingsFragment.DEFAULT_FAMILY_BOOKING_STATUS_BEHAVIOR_ID);
    }

    /**
     * Taps the spinner where it is drawn, takes the latest popup window's content as the option
     * list, and clicks every row whose text equals the option, passing the position as the id. If
     * no row matches, nothing is clicked. The 300 ms idle lets the choice reach the form and
     * Settings.
     */
    public static void pick(OptionFormItem item, String option) {
        SignedInApp.tapWhereItShows(item.getSpinner());
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getCount(); i++) {
            if (option.equals(String.valueOf(options.getItemAtPosition(i)))) options.performItemClick(null, i, i);
        }
        SignedInApp.idle(300);
    }

    private static Fragment shown(BookingFragment page) {
        // The calendar, list or board view is the child fragment in this container of the page's
        // own child fragment manager.
        return page.getChildFragmentManager().findFragmentById(R.id.booking_calendar_container);
    }

    /**
     * Returns null until the settings dialog is added to the parent fragment manager; the callers'
     * idleUntil relies on that null while waiting.
     */
    private static BookingSettingsFragment settings(BookingFragment page) {
        for (Fragment f : page.getParentFragmentManager().getFragments()) {
            if (f instanceof BookingSettingsDialog) return ((BookingSettingsDialog) f).getBookingSettingsFragment();
        }
        return null;
    }
}
