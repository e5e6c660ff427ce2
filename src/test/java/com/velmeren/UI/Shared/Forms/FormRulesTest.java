/*
 * Exercises the form validators through the paths the app uses. Items are added to a Form held by
 * a bare FormFragment and edited through their own listeners or setValue. Each item is checked
 * alone with validateValue or all of them together with validateItemValues. Each test starts a
 * fresh RootActivity in setUp and disposes ActiveAndroid in tearDown. The settings tests also seed
 * and read EZLinksSyncManager's stored values, so their edits come before each save, and the first
 * of them resets the POS server port when it ends.
 */
package com.velmeren.UI.Shared.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.ActiveAndroid;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.EVIMSettingsFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Forms.Validation.DateTimeComparisonValidator;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.MacAddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyMultiSelectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.Helpers.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * The validators as the app's forms apply them: items of a Form on a FormFragment in the started
 * RootActivity, edited as a user does (typed text committed when the field loses focus, numpad
 * values, choices, the date popup), and the settings page's model-to-form and form-to-model path.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    private RootActivity mActivity;
    private Form mForm;
    private FormFragment mPage;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // The page is never attached to the activity; setForm alone is enough for
        // validateItemValues to walk the form's items.
        mForm = new Form(mActivity, null);
        mPage = new FormFragment();
        mPage.setForm(mForm);
    }

    @After
    public void tearDown() {
        // Disposes ActiveAndroid so the next test's RootActivity does not inherit this one's
        // setup.
        ActiveAndroid.dispose();
    }

    private <I extends FormItem<?>> I add(I item, Validator<?>... validators) {
        for (Validator<?> validator : validators) {
            item.addValidator(validator);
        }
        // Validators are attached before the item joins the form, and invalidateItems runs after
        // addView; the first test's loop over getItems expects every added item there.
        mForm.addView(item);
        mForm.invalidateItems();
        return item;
    }

    private TextInputFormItem text(Validator<?>... validators) {
        return add(new TextInputFormItem(mActivity, null), validators);
    }

    /** Types the text and leaves the field, which commits it. */
    private static void type(TextInputFormItem item, String text) {
        item.getEditText().setText(text);
        // The focus listener is called directly with hasFocus false instead of moving focus, so
        // the commit happens without a real focus change.
        item.getEditText().getOnFocusChangeListener().onFocusChange(item.getEditText(), false);
    }

    private static Date utcDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so utcDay(2026, Calendar.DECEMBER, 14) is midnight UTC
        // of that day; months are zero-based Calendar constants.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    @Test
    public void textFieldsPassOnlyTheirFormatsAndOptionalOnesMayStayEmpty() {
        TextInputFormItem name = text(new NonEmptyStringValidator());
        TextInputFormItem email = text(new EmailValidator(false));
        TextInputFormItem zip = text(new ZipCodeValidator(false));
        PhoneInputFormItem cell = add(new PhoneInputFormItem(mActivity, null), new PhoneNumberValidator(false));
        PhoneInputFormItem deliveryPhone = add(new PhoneInputFormItem(mActivity, null), new PhoneLengthValidator(true, 10, 15));
        TextInputFormItem membershipId = text(new StringLengthValidator(true, 0, 20));
        TextInputFormItem ip = text(new IPv4AddressValidator());
        TextInputFormItem mac = text(new MacAddressValidator());

        // Each value breaks its rule: only spaces, an address with no domain, four zip digits,
        // three phone digits, seven digits against the 10 to 15 length range, 22 characters
        // against the 20 limit, an octet of 256, and a MAC mixing colons and a dash.
        type(name, "   ");
        type(email, "anna.lee@");
        type(zip, "2134");
        type(cell, "555");
        type(deliveryPhone, "555-0123");
        type(membershipId, "MEMBER-000000000000042");
        type(ip, "192.168.1.256");
        type(mac, "00:11:22-aa:bb:cc");
        assertFalse(mPage.validateItemValues());
        // Every failing item is expected to show its text in red; the cast holds because each item
        // here, the phone items included, is a TextInputFormItem.
        for (FormItem item : mForm.getItems()) {
            assertEquals(Color.RED, ((TextInputFormItem) item).getEditText().getCurrentTextColor());
            assertFalse(item.validateValue());
        }

        // Clearing the email, zip and cell fields makes them pass again, so these three validators
        // accept an empty value.
        type(email, "");
        type(zip, "");
        type(cell, "");
        assertTrue(email.validateValue() && zip.validateValue() && cell.validateValue());

        type(name, "Anna");
        // Spaces around the email, a ZIP+4 code, ten-digit phones with or without spaces, an
        // 11-character ID and a mixed-case MAC all pass.
        type(email, " anna.lee@example.com ");
        type(zip, "02134-1234");
        type(cell, "6172531000");
        type(deliveryPhone, "617 253 1000");
        type(membershipId, "MEMBER-0042");
        type(ip, "192.168.1.20");
        type(mac, "00:11:22:aa:BB:cc");
        // The cell item's value comes back formatted, not as the digits typed.
        assertEquals("(617) 253-1000", cell.getValue());
        assertTrue(mPage.validateItemValues());

        // A hidden item is left out of the form's validation.
        type(name, null);
        // Typing null makes the required name fail, which keeps the form invalid until
        // setVisible(false).
        assertFalse(mPage.validateItemValues());
        name.setVisible(false);
        assertTrue(mPage.validateItemValues());
    }

    @Test
    public void numbersFromTheNumpadMustLieInRangeAndNotBeZero() {
        // quantity must lie in -10..10 and not be 0, port takes TCPPortValidator, and textSize
        // must lie in 0.5..3.
        NumberInputFormItem quantity = add(new NumberInputFormItem(mActivity, null), new NumberValidator(-10, 10), new NonZeroValidator());
        NumberInputFormItem port = add(new NumberInputFormItem(mActivity, null), new TCPPortValidator());
        NumberInputFormItem textSize = add(new NumberInputFormItem(mActivity, null), new NumberValidator(0.5, 3d));

        // Items start at 0.
        assertFalse(quantity.validateValue());
        assertFalse(port.validateValue());
        assertFalse(textSize.validateValue());

        // 11 lies above the range and -10.5 below it, so the whole form fails for either.
        for (Number bad : new Number[]{11, -10.5}) {
            quantity.onNumpadValueChanged(null, bad);
            assertFalse(mPage.validateItemValues());
        }
        // 65536 is one past the largest TCP port, and 80.5 is not a whole number.
        for (Number bad : new Number[]{65536, 80.5}) {
            port.onNumpadValueChanged(null, bad);
            assertFalse(port.validateValue());
        }
        textSize.onNumpadValueChanged(null, 3.01);
        assertFalse(textSize.validateValue());

        // -2, 9100 and the 0.5 lower bound itself pass.
        quantity.onNumpadValueChanged(null, -2);
        port.onNumpadValueChanged(null, 9100);
        textSize.onNumpadValueChanged(null, 0.5);
        assertTrue(mPage.validateItemValues());
        // The port shows as 9100, not 9100.0.
        assertEquals("9100", port.getValueTextView().getText().toString());
    }

    @Test
    public void choicesAndMultiSelectionsMustHoldARealObject() {
        OptionFormItem reason = add(new OptionFormItem(mActivity, null), new NonEmptyObjectValidator());
        reason.setOptionsModels(Arrays.asList("Damaged", "Expired"));
        OptionFormItem providers = new OptionFormItem(mActivity, null);
        providers.setMultiSelection(true);
        add(providers, new NonEmptyMultiSelectValidator());
        providers.setOptionsModels(Arrays.asList("Anna", "Ben"));

        assertFalse(reason.validateValue());
        assertFalse(providers.validateValue());
        // A selection holding only null counts as empty, so the form still fails.
        providers.onObjectsSelected(Collections.singletonList(null));
        assertFalse(mPage.validateItemValues());

        reason.setValue("Expired");
        // A selection with a null beside a real option passes, as does the single chosen reason.
        providers.onObjectsSelected(Arrays.asList(null, "Ben"));
        assertTrue(mPage.validateItemValues());
    }

    @Test
    public void theDatePopupOffersOnlyEnabledWeekDaysAndAnEndDateMayNotPrecedeTheStart() {
        DateFormItem start = add(new DateFormItem(mActivity, null));
        // end must be on or after start, comparing dates only.
        DateFormItem end = add(new DateFormItem(mActivity, null), new DateTimeComparisonValidator(start,
                DateTimeComparisonValidator.Operation.GreaterOrEqual, DateTimeComparisonValidator.Mode.DateOnly));
        // start is noon UTC; an end 24 hours earlier falls on the day before and fails, while one
        // an hour after start passes.
        start.setValue(new Date(utcDay(2026, Calendar.DECEMBER, 14).getTime() + 12 * 3600_000L));
        end.setValue(new Date(start.getValue().getTime() - 24 * 3600_000L));
        assertFalse(mPage.validateItemValues());
        end.setValue(new Date(start.getValue().getTime() + 3600_000L));
        assertTrue(mPage.validateItemValues());

        // A Tuesday with only Mondays and Fridays open: the popup opens on the Friday.
        DateFormItem day = add(new DateFormItem(mActivity, null));
        // The fragment manager set next lets the click show the picker; setSelectOnlyDate and
        // setEnabledWeekDays shape what it offers.
        day.setSelectOnlyDate(true);
        day.setFragmentManager(mActivity.getSupportFragmentManager());
        day.setEnabledWeekDays(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY));
        day.setValue(utcDay(2026, Calendar.DECEMBER, 15));
        // Tapping the title container opens the picker, which is found below under the tag of
        // MaterialDatePickerDialog's class name.
        day.findViewById(R.id.title_value_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        MaterialDatePicker<Long> picker = (MaterialDatePicker<Long>) mActivity.getSupportFragmentManager()
                .findFragmentByTag(MaterialDatePickerDialog.class.getName());
        // The picker's selection is in milliseconds at midnight UTC, matching utcDay for Friday
        // the 18th.
        assertEquals(utcDay(2026, Calendar.DECEMBER, 18).getTime(), (long) picker.getSelection());

        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Idling for a second lets the confirm click's dismissal and the item's update run before
        // the value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Calendar chosen = DateUtil.getCalendar(day.getValue());
        assertEquals(Calendar.FRIDAY, chosen.get(Calendar.DAY_OF_WEEK));
        assertEquals(18, chosen.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theSettingsPageShowsTheStoredSettingsAndSavesOnlyValidEdits() throws Exception {
        int posPort;
        // Port 0 asks the system for a free port, and that port is closed again before the POS
        // server is told to use it.
        try (ServerSocket free = new ServerSocket(0)) {
            posPort = free.getLocalPort();
        }
        EZLinksSyncManager.setEvimServerIp("10.0.0.5");
        EZLinksSyncManager.setEvimServerPort(8080);
        EZLinksSyncManager.setPosServerPort(posPort);
        EZLinksSyncManager.setOutletCode("OUT-1");
        EZLinksSyncManager.setEtnApiEndPoint("api.example.test");
        try {
            EVIMSettingsFragment page = new EVIMSettingsFragment();
            // commitNow creates the page's view at once, so its items can be found and read
            // straight away.
            mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            View view = page.getView();
            TextInputFormItem ip = view.findViewById(R.id.ipAddressItem);
            NumberInputFormItem port = view.findViewById(R.id.portNumberItem);
            TextInputFormItem outlet = view.findViewById(R.id.outletCodeTextItem);
            TextInputFormItem endPoint = view.findViewById(R.id.etnApiUrlTextItem);
            // The items show the stored settings when the page opens.
            assertEquals("10.0.0.5", ip.getEditText().getText().toString());
            assertEquals("8080", port.getValueTextView().getText().toString());
            assertEquals("OUT-1", outlet.getEditText().getText().toString());

            type(ip, "10.0.0.256");
            type(outlet, "OUT-2");
            // An invalid address blocks the save, and the valid outlet edit made beside it is not
            // stored either.
            assertFalse(page.save());
            assertEquals("10.0.0.5", EZLinksSyncManager.getEvimServerIp());
            assertEquals("OUT-1", EZLinksSyncManager.getOutletCode());

            type(ip, "10.0.0.6");
            type(endPoint, "");
            // An empty endpoint also blocks the save.
            assertFalse(page.save());

            type(endPoint, "api.ezlinks.test");
            port.onNumpadValueChanged(null, 9100);
            assertTrue(page.save());
            assertEquals("10.0.0.6", EZLinksSyncManager.getEvimServerIp());
            // The port is read back as a number, so it is compared as a double.
            assertEquals(9100.0, EZLinksSyncManager.getEvimServerPort(), 0);
            assertEquals("OUT-2", EZLinksSyncManager.getOutletCode());
            assertEquals("api.ezlinks.test", EZLinksSyncManager.getEtnApiEndPoint());
        } finally {
            // The POS port is reset and the server restarted so later tests do not keep the port
            // picked above.
            EZLinksSyncManager.setPosServerPort(0);
            EZLinksSyncManager.restartHttpServer();
        }
    }

    @Test
    public void aSettingsPageReopenedFromTheBackStackStillRefusesAnInvalidAddress() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            EZLinksSyncManager.setPosServerPort(free.getLocalPort());
        }
        EZLinksSyncManager.setEvimServerIp("10.0.0.5");
        EZLinksSyncManager.setEvimServerPort(8080);
        EZLinksSyncManager.setEtnApiEndPoint("api.example.test");
        EVIMSettingsFragment page = new EVIMSettingsFragment();
        FragmentManager fragments = mActivity.getSupportFragmentManager();
        fragments.beginTransaction().add(android.R.id.content, page).commitNow();
        // Replacing the page with a blank fragment on the back stack and popping it at once
        // destroys the page's view and creates it again.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();

        // The address item is looked up in the recreated view, and its invalid value must still
        // block the save.
        type((TextInputFormItem) page.getView().findViewById(R.id.ipAddressItem), "10.0.0.256");
        assertFalse(page.save());
        assertEquals("10.0.0.5", EZLinksSyncManager.getEvimServerIp());
    }
}
