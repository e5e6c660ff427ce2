/*
 * Drives the shell as a user would, on a tablet configuration. Most tests start from
 * SignedInApp.signIn, tap views, type PINs, answer dialogs and activity results, and wait with
 * SignedInApp.idleUntil until the expected dialog, fragment or state shows. Helpers find the PIN
 * dialog and tagged fragments, sign out through the last module row, press info popup buttons,
 * import a database zip through the service page, and fill the sign-up form on an app not yet
 * signed in. Changes on the server side go in through serverCall before a sync brings them. The
 * @After method clears any offered app version and stops the app.
 */
package com.velmeren;

import static com.velmeren.SignedInApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.UI.Login.SignUpFragment;
import com.velmeren.UI.Login.SignUpHelpFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.UI.RootPage.Info.Service.Pages.DatabaseServicePageFragment;
import com.velmeren.UI.RootPage.Info.Service.Pages.ForceDownloadServiceFragment;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The shell's jobs: sign-up; after the login PIN lock and switch, unlock, log out and log in (autosync), location switch, idle sign-out, modules, info pages (version, a database import and the relaunch on it, reset data), the daily clean-up, the update prompt, a sync retried and a login after a forced update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class ShellJobsTest {
    /**
     * Set by each test, through signIn or signUp, and stopped after it.
     */
    private SignedInApp mApp;

    @After
    public void stop() {
        // Clears the newer version one test offers, so no later test starts with an update shown.
        UpdateManager.setNewAppVersion(null, null, null);
        mApp.stop();
    }

    private PincodeDialog pinDialog() {
        // Null while no PIN dialog is attached, which the waits use as the sign that it closed.
        return (PincodeDialog) mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG);
    }

    private Fragment fragment(String tag) {
        return mApp.activity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the last row of the module list (sign out) and waits for the PIN pad. */
    private void signOut() {
        ListView list = mApp.moduleList().getListView();
        // Sign out is the last row; its adapter position becomes a child index by subtracting the
        // first visible position, since the list only holds children for visible rows.
        int row = list.getCount() - 1;
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        // Waits for the dialog's view, not only the fragment, so callers can look up its buttons
        // straight away.
        SignedInApp.idleUntil(() -> pinDialog() != null && pinDialog().getView() != null);
    }

    /**
     * Collects EditTexts depth first in layout order; in the unlock dialog the first is the e-mail
     * field and the second the password.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The latest alert on screen if it shows the text, else null. */
    private static AlertDialog alertSaying(String text) {
        AlertDialog alert = SignedInApp.alert();
        // Null both when no alert is up and when the latest one shows other text, so it serves as
        // an idleUntil condition.
        return alert != null && SignedInApp.texts(alert.getWindow().getDecorView()).contains(text) ? alert : null;
    }

    private void tapInfoButton(int buttonId) {
        mApp.activity().findViewById(R.id.header).findViewById(R.id.info_button).performClick();
        // The info button opens a popup window, and the requested button is tapped inside the
        // latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signOutLocksThePinScreenAndTheCashiersPinSwitchesTheUser() throws Exception {
        mApp = SignedInApp.signIn();
        signOut();
        // no lock-out: its password button and the close button (the lock can't be cancelled) stay hidden
        assertFalse(pinDialog().getView().findViewById(R.id.passwordButton).isShown());
        assertFalse(pinDialog().getView().findViewById(R.id.closeButton).isShown());

        // The cashier's PIN switches the current user to the cashier and closes the lock.
        mApp.typePin("2222");
        SignedInApp.idleUntil(() -> pinDialog() == null);

        assertEquals(SignedInApp.CASHIER, DBEmployee.getCurrentUser().email);
        assertFalse(mApp.activity().isScreenLocked());
    }

    @Test
    public void fiveWrongPinsLockThePadAndTheManagersPasswordUnlocks() throws Exception {
        mApp = SignedInApp.signIn();
        signOut();
        // Five wrong PINs in a row trigger the lock-out.
        for (int i = 0; i < 5; i++) {
            mApp.typePin("9999");
        }
        assertEquals(View.VISIBLE, pinDialog().getView().findViewById(R.id.lockoutContainer).getVisibility());
        // the keys are gone, the message and the password button show
        assertFalse(pinDialog().getView().findViewById(R.id.button7).isShown());
        assertTrue(pinDialog().getView().findViewById(R.id.lockoutMessageTextView).isShown());

        pinDialog().getView().findViewById(R.id.passwordButton).performClick();
        AlertDialog unlock = SignedInApp.alert();
        List<EditText> fields = editTexts(unlock.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(SignedInApp.MANAGER);
        fields.get(1).setText("manager123");
        // The manager's e-mail and password confirm the unlock, after which the manager is the
        // current user.
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> pinDialog() == null);

        assertFalse(mApp.activity().isScreenLocked());
        assertEquals(SignedInApp.MANAGER, DBEmployee.getCurrentUser().email);
    }

    @Test
    public void logOutFromThePinScreenClosesTheSessionAndAfterTheNextLoginTheAutosyncRuns() throws Exception {
        mApp = SignedInApp.signIn();
        signOut();

        // The alert on screen before the tap is kept so the wait can tell the new confirmation
        // from it.
        AlertDialog before = SignedInApp.alert();
        pinDialog().getView().findViewById(R.id.logOutButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != before);
        // The positive button confirms the log-out.
        SignedInApp.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> mApp.loginDialog() != null);

        assertFalse(UserSession.getInstance().isOpened());
        // Logging out also resets the current company id to 0.
        assertEquals(0, UserSession.getInstance().getCurrentCompanyId());

        mApp.logIn(SignedInApp.MANAGER, "manager123");
        mApp.pickLocation(1);
        mApp.waitForTheFirstSync();
        // The task launched last is kept; advancing the clock by the company's sync frequency must
        // launch a new one, which shows the autosync runs after the new login.
        Object lastTask = SyncManager.getInstance().getLastLaunchedTask();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DBCompany.syncFrequencyMilliseconds()));
        SignedInApp.idleUntil(() -> SyncManager.getInstance().getLastLaunchedTask() != lastTask);
    }

    @Test
    public void theLocationButtonSwitchesToTheBistro() throws Exception {
        mApp = SignedInApp.signIn();

        mApp.activity().findViewById(R.id.locationSwitchButton).performClick();
        SignedInApp.idleUntil(() -> mApp.loginDialog() != null);
        // The wait covers both the dialog closing and the first sync on the new location.
        mApp.pickLocation(2);
        SignedInApp.idleUntil(() -> mApp.loginDialog() == null && SignedInApp.firstSyncEnded());

        assertEquals(2, UserSession.getInstance().getCurrentCompanyId());
        assertEquals("Velmeren Bistro", DBCompany.currentCompany().name);
    }

    @Test
    public void aManualSyncThenIdleTimeSignsOut() throws Exception {
        mApp = SignedInApp.signIn();
        mApp.activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton).performClick();
        // Waits until the manual sync is both recorded as finished and ended before the idle
        // settings are changed below.
        SignedInApp.idleUntil(() -> Settings.getBool("FIRST_SYNC_DID_FINISH") && SignedInApp.firstSyncEnded());

        // The back office's idle sign-out setting of the location.
        DBCompany.currentCompany().allowIdleTimeout = true;
        // One minute of idle time; the 61 seconds of looper time below pass it by one second.
        DBCompany.currentCompany().idleTimeoutDurationInMinutes = 1;
        long now = SystemClock.uptimeMillis();
        // A touch on the main container marks the last user activity at the current uptime.
        mApp.activity().findViewById(R.id.main_container).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        SignedInApp.idleUntil(() -> pinDialog() != null);

        assertTrue(mApp.activity().isScreenLocked());
    }

    @Test
    public void deviceValidationLogsOutOfALockedOutLocation() throws Exception {
        mApp = SignedInApp.signIn();
        // The device was last signed in to the Outlet (company 3), which the back office has locked out since.
        Settings.putString("3_END_POINT_DOMAIN_KEY", "127.0.0.1:" + mApp.server.port);
        UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(3);
        // The restart brings the app up on company 3's database.
        mApp.restart();
        mApp.activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton).performClick();
        String accountLocked = LocalizationManager.getString(R.string.account_locked);
        // Waits for the login dialog together with a shown dialog whose message is the
        // account-locked text.
        SignedInApp.idleUntil(() -> mApp.loginDialog() != null && ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(android.R.id.message) instanceof TextView
                && accountLocked.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())));

        assertFalse(UserSession.getInstance().isOpened());
    }

    @Test
    public void eachModuleOfTheStoreOpens() throws Exception {
        mApp = SignedInApp.signIn();
        List<String> failures = new ArrayList<>();
        for (Module module : Module.getVisibleModulesList()) {
            // Modules that open in the browser are skipped, since they open no screen in the app.
            if (module.getOpenMethod() == Module.OpenMethod.Browser) {
                continue;
            }
            try {
                mApp.open(module.type);
            } catch (Throwable e) {
                // Failures are collected instead of thrown, each with the first stack frame from
                // the app's own package, so one run reports every module that fails.
                StackTraceElement at = java.util.Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("com.velmeren")).findFirst().orElse(null);
                failures.add(module.type + ": " + e + " at " + at);
            }
        }
        // Comparing with an empty list prints all collected failures in the message.
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void theInfoPopupOpensAboutAndTheServicePages() throws Exception {
        mApp = SignedInApp.signIn();

        tapInfoButton(R.id.aboutButton);
        SignedInApp.idleUntil(() -> fragment("aboutDialog") != null && fragment("aboutDialog").isResumed());
        String about = SignedInApp.texts(((DialogFragment) fragment("aboutDialog")).getDialog().getWindow().getDecorView());
        assertTrue(about, about.contains("Version " + BuildConfig.VERSION_NAME));

        tapInfoButton(R.id.serviceButton);
        SignedInApp.idleUntil(() -> fragment("serviceDialog") != null && fragment("serviceDialog").getView() != null);
        Fragment service = fragment("serviceDialog");
        // The database page is the service dialog's first page.
        SignedInApp.idleUntil(() -> service.getChildFragmentManager().findFragmentById(R.id.servicePageContainer) instanceof DatabaseServicePageFragment);

        // Import database: a zip without a database is refused; the zip of this device's database goes in as the
        // company's next database file and the app asks for its relaunch
        Fragment database = service.getChildFragmentManager().findFragmentById(R.id.servicePageContainer);
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.writeString(notes.toPath(), "Till notes");
        // This zip holds only a text file, so the import must refuse it.
        importDatabase(database, zip("notes.zip", notes));
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && String.valueOf(shadowOf(SignedInApp.alert()).getMessage())
                .contains(LocalizationManager.getString(R.string.import_database_no_db_found)));
        SignedInApp.alert().dismiss();
        File ownDatabase = RuntimeEnvironment.getApplication().getDatabasePath(DBManager.getCurrentDbFileName());
        // The zip holds the current database file under its own name, made before the customer
        // below is added.
        File ownZip = zip("own.zip", ownDatabase);
        DBCustomer late = new DBCustomer(); // added after the backup
        late.companyId = 1;
        late.firstName = "Lena";
        late.lastName = "Late";
        late.saveWithoutRelations();
        // The company's file counter before the import; the import must raise it by one.
        int counter = DBManager.getDbFileCounterForCompanyId(1);
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes each alarm it returns, so the loop empties the schedule
        // and the peek below sees only the alarm the import sets.
        while (alarms.getNextScheduledAlarm() != null) {
            // the relaunch the first sync asked for
        }
        importDatabase(database, ownZip);
        SignedInApp.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(counter + 1, DBManager.getDbFileCounterForCompanyId(1));
        // The imported file takes the next versioned name, e.g. counter 3 gives _v4.db, and must
        // not be empty.
        assertTrue(new File(ownDatabase.getParent(), "iConnect_1_v" + (counter + 1) + ".db").length() > 0);
        // The alarm's intent relaunches RootActivity.
        assertEquals(RootActivity.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        TabLayout tabs = service.getView().findViewById(R.id.serviceTabLayout);
        // The second tab opens the force-download page.
        tabs.getTabAt(1).select();
        SignedInApp.idleUntil(() -> service.getChildFragmentManager().findFragmentById(R.id.servicePageContainer) instanceof ForceDownloadServiceFragment);

        // the manager may reset data: the discounts are downloaded anew and the app relaunches
        service.getChildFragmentManager().findFragmentById(R.id.servicePageContainer).getView().findViewById(R.id.reset_discounts_button).performClick();
        SignedInApp.idleUntil(() -> alertSaying(LocalizationManager.getString(R.string.reset_all_settings_confirmation)) != null);
        // The neutral button confirms the reset.
        SignedInApp.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RootActivity before = mApp.activity();
        // A new activity whose module list has more than one row means the relaunch finished.
        SignedInApp.idleUntil(() -> mApp.activity() != before && mApp.moduleList().getListView().getCount() > 1);
        assertEquals(SignedInApp.MANAGER, DBEmployee.getCurrentUser().email);
        // the relaunched app runs on the imported file, without the customer added after the backup
        assertEquals("iConnect_1_v" + (counter + 1) + ".db", DBManager.getCurrentDbFileName());
        // The customer saved after the zip was made is absent from the imported database.
        assertFalse(new Select().from(DBCustomer.class).where("lastName = ?", "Late").exists());
    }

    @Test
    public void aNewLoginAfterAForcedUpdateListsTheLocations() throws Exception {
        mApp = SignedInApp.signIn();
        // The mutable package info lets the test change the reported version name and later put it
        // back.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        String version = app.versionName;
        app.versionName = "6.0"; // older than the store's minimum (6.5)
        mApp.activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton).performClick();
        // The sync reads the lowered version and asks for an update.
        SignedInApp.idleUntil(() -> alertSaying(LocalizationManager.getString(R.string.please_update_app)) != null);
        AlertDialog update = SignedInApp.alert();

        // updated, the first Retry of the sync error goes through the whole sync
        app.versionName = version;
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        // The sync ends in the error state while the update alert is still up.
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.ERROR);
        indicator.findViewById(R.id.syncButton).performClick();
        // Tapping sync again brings a new alert, the sync error, distinct from the update alert.
        SignedInApp.idleUntil(() -> SignedInApp.alert() != update);
        AlertDialog error = SignedInApp.alert();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
        // With the version restored, Retry runs the whole sync, and the manager ends STOPPED.
        SignedInApp.idleUntil(() -> !error.isShowing() && !SyncManager.getInstance().isInProgress());
        assertEquals(SyncManager.State.STOPPED, SyncManager.getInstance().getState());
        // Remind me later closes the update alert before the log-out.
        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // remind me later

        // the app logs out and in anew
        signOut();
        AlertDialog before = SignedInApp.alert();
        pinDialog().getView().findViewById(R.id.logOutButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != before);
        SignedInApp.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.idleUntil(() -> mApp.loginDialog() != null && mApp.loginDialog().getView() != null);
        mApp.logIn(SignedInApp.MANAGER, "manager123");
        mApp.pickLocation(1);
        // The new login must list the locations and finish its first sync.
        mApp.waitForTheFirstSync();
    }

    /** Service page, Import database: confirms, and the file picker hands the zip back. */
    private void importDatabase(Fragment page, File zip) {
        // Import asks for confirmation first, which the neutral button accepts.
        page.getView().findViewById(R.id.import_database_button).performClick();
        String confirmation = LocalizationManager.getString(R.string.import_database_confirmation);
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && confirmation.contentEquals(shadowOf(SignedInApp.alert()).getMessage()));
        SignedInApp.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A short idle lets the activity start the file picker.
        SignedInApp.idle(300);
        ShadowActivity.IntentForResult picker = shadowOf(mApp.activity()).getNextStartedActivityForResult();
        // Activities started for a result earlier are skipped until the open-document picker is
        // reached.
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction())) {
            picker = shadowOf(mApp.activity()).getNextStartedActivityForResult();
        }
        // Hands the zip back as the picker's result, as a file URI.
        shadowOf(mApp.activity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    private static File zip(String name, File file) throws IOException {
        File zip = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The single entry is named after the file, so the database zip carries the database's
            // own file name.
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
        }
        return zip;
    }

    /** Fills the sign-up page and submits it. */
    private View signUp(String email, String password) throws Exception {
        // A new app that is not signed in opens on the login dialog.
        mApp = new SignedInApp();
        mApp.loginDialog().getView().findViewById(R.id.signUpButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(SignUpFragment.class) != null
                && mApp.find(SignUpFragment.class).getView() != null);
        View page = mApp.find(SignUpFragment.class).getView();
        ((EditText) page.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) page.findViewById(R.id.firstNameEditText)).setText("Nora");
        ((EditText) page.findViewById(R.id.lastNameEditText)).setText("New");
        ((EditText) page.findViewById(R.id.phoneEditText)).setText("5550109999");
        ((EditText) page.findViewById(R.id.companyNameEditText)).setText("Nora's Nails");
        ((EditText) page.findViewById(R.id.passwordEditText)).setText(password);
        page.findViewById(R.id.submitButton).performClick();
        return page;
    }

    @Test
    public void aSignUpRequestIsSentAndTheHelpPageFollows() throws Exception {
        signUp("nora@nails.test", "secret12");

        SignedInApp.idleUntil(() -> mApp.find(SignUpHelpFragment.class) != null
                && mApp.find(SignUpHelpFragment.class).isResumed());
    }

    @Test
    public void aSignUpWithARegisteredEmailShowsTheServersMessageAndAShortPasswordIsNotSent() throws Exception {
        View page = signUp("nora@nails.test", "abc");
        // The three-letter password is refused on the field itself.
        assertNotNull(((EditText) page.findViewById(R.id.passwordEditText)).getError());

        ((EditText) page.findViewById(R.id.emailEditText)).setText(SignedInApp.MANAGER);
        ((EditText) page.findViewById(R.id.passwordEditText)).setText("secret12");
        // Resubmitted with a valid password and the manager's e-mail, which the server already
        // has.
        page.findViewById(R.id.submitButton).performClick();
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);

        String message = ((TextView) SignedInApp.alert().findViewById(android.R.id.message)).getText().toString();
        // The alert ends with the server's message, and the help page must not open.
        assertTrue(message, message.endsWith("This e-mail is already registered."));
        assertNull(mApp.find(SignUpHelpFragment.class));
    }

    @Test
    public void theSyncsDailyCleanUpDropsOldUploadedOrdersOnceADay() throws Exception {
        mApp = SignedInApp.signIn();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Signing in ran a sync that already made today's clean-up attempt.
        assertEquals(day.format(DateUtil.now()), Settings.getString("CLEAN_UP_ATTEMPT_DATE"));
        // An order uploaded long ago (it has its server id) and kept on the device since.
        DBOrder old = DBOrder.createEmptyOrder();
        old.saveWithRelations();
        // Rewritten by SQL as an uploaded order: server id 90001, created 400 days ago, with no
        // pending insert or update.
        ActiveAndroid.getDatabase().execSQL("UPDATE DBOrder SET id = ?, createdOn = ?, isInserted = 0, isUpdated = 0 WHERE mobileId = ?",
                new Object[] {90001, DateUtil.addDaysToDate(DateUtil.now(), -400).getTime(), old.mobileId});

        mApp.syncNow();
        // Today's attempt is already made, so this sync keeps the order.
        assertNotNull(DBOrder.findById(DBOrder.class, 90001));

        // Dating the last attempt yesterday makes the next sync run the clean-up.
        Settings.putString("CLEAN_UP_ATTEMPT_DATE", day.format(DateUtil.addDaysToDate(DateUtil.now(), -1)));
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        // The next sync starts once the indicator is back in its default state.
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.DEFAULT);
        mApp.syncNow();
        assertNull(DBOrder.findById(DBOrder.class, 90001));
        // The attempt date moves back to today.
        assertEquals(day.format(DateUtil.now()), Settings.getString("CLEAN_UP_ATTEMPT_DATE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSyncButtonShowsItsGlyphAndATapBringsAChangeMadeOnTheServer() throws Exception {
        mApp = SignedInApp.signIn();
        Fragment customers = mApp.open(Module.Type.CUSTOMERS);
        Button sync = mApp.activity().findViewById(R.id.syncButton);
        mApp.screenshot("header_sync_button");
        // The button's text is the sync glyph from the ic_sync string.
        assertEquals(LocalizationManager.getString(R.string.ic_sync), sync.getText().toString());

        // Alice's new name, changed in the back office: the tap brings it to the customer list
        mApp.serverCall("customers", "{\"updated\":[{\"id\":161,\"lastName\":\"Archer-Cole\",\"fullName\":\"Alice Archer-Cole\"}]}");
        mApp.syncNow(); // taps the button where it shows
        SignedInApp.idleUntil(() -> SignedInApp.texts(customers.getView()).contains("Alice Archer-Cole\n"));
        mApp.screenshot("header_sync_brought_a_change");
    }

    @Test
    public void aNewerVersionIsOfferedInTheTitleAndItsPromptNamesIt() throws Exception {
        mApp = SignedInApp.signIn();
        // The device validation's answer names a newer build (the server's updateInfo).
        UpdateHelper.notifyAboutNewVersionStatus(LocalizationManager.getAppBuild() + 1, "9.9",
                "register-9.apk", mApp.server.getApiUrl() + "/builds/9/register.apk");
        // Build plus one is newer than the installed build, and once the posted update runs the
        // module title names 9.9.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = mApp.activity().findViewById(R.id.textModuleTitleTextView);
        assertTrue(title.getText().toString(), title.getText().toString().contains("9.9"));

        // Tapping the title opens the update dialog, whose prompt also names 9.9.
        title.performClick();
        SignedInApp.idleUntil(() -> fragment("AppUpdateDialogFragment") != null && SignedInApp.alert() != null);
        String prompt = ((TextView) SignedInApp.alert().findViewById(android.R.id.message)).getText().toString();
        assertTrue(prompt, prompt.contains("9.9"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSyncTitleShowsBesideTheSyncButtonAndTheStopButtonItsGlyph() throws Exception {
        mApp = SignedInApp.signIn();
        TextView title = mApp.activity().findViewById(R.id.syncTitle);
        SignedInApp.assertShownWhole(title);
        assertEquals("Sync", title.getText().toString());

        SignedInApp.tapWhereItShows(mApp.activity().findViewById(R.id.syncButton));
        Button stop = mApp.activity().findViewById(R.id.stopButton);
        // The stop button shows while the sync runs.
        SignedInApp.idleUntil(stop::isShown);
        mApp.screenshot("header_sync_stop");
        assertEquals(LocalizationManager.getString(R.string.ic_stop), stop.getText().toString());
        // Waiting until the sync is idle keeps it from running into the tear-down.
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFullSyncOfThreePagesOfCustomersShowsThePageInTheSyncTitle() throws Exception {
        mApp = SignedInApp.signIn();
        // 450 customers entered in the back office: three pages of the server's 200
        StringBuilder customers = new StringBuilder();
        // Each object after the first is preceded by a comma, giving a JSON array of 450.
        for (int i = 1; i <= 450; i++) {
            customers.append(i > 1 ? "," : "").append("{\"firstName\":\"Walk\",\"lastName\":\"In ").append(i)
                    .append("\",\"fullName\":\"Walk In ").append(i).append("\",\"companyId\":1}");
        }
        // 450 customers at 200 per page make three pages: 200, 200 and 50.
        mApp.serverCall("customers", "{\"inserted\":[" + customers + "]}");

        TextView title = mApp.activity().findViewById(R.id.syncTitle);
        SignedInApp.tapWhereItShows(mApp.activity().findViewById(R.id.syncButton));
        // Page 2 or 3 of 3 is accepted, since page 1 may pass between two checks.
        SignedInApp.idleUntil(() -> title.getText().toString().matches("Page [23]/3"));
        SignedInApp.screenshot(mApp.activity().findViewById(R.id.header), "header_sync_page", List.of());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHeaderShowsSyncOffWhileTheNetworkIsLostAndSyncWhenItIsBack() throws Exception {
        mApp = SignedInApp.signIn();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        Button sync = mApp.activity().findViewById(R.id.syncButton);
        TextView title = mApp.activity().findViewById(R.id.syncTitle);

        // the device's network is lost, as the device reports it
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Both the active network info and the callbacks change, as the device reports a loss.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        shadowOf(Looper.getMainLooper()).idle();
        mApp.screenshot("header_offline");
        assertEquals(LocalizationManager.getString(R.string.ic_sync_disabled), sync.getText().toString());
        assertEquals(LocalizationManager.getString(R.string.no_sync), title.getText().toString());

        // the app restarted from the info menu while it is lost: its header starts offline
        RootActivity before = mApp.activity();
        // The restarted activity has new views, so they are looked up again.
        tapInfoButton(R.id.restartButton);
        SignedInApp.idleUntil(() -> mApp.activity() != before && mApp.moduleList().getListView().getCount() > 1);
        sync = mApp.activity().findViewById(R.id.syncButton);
        title = mApp.activity().findViewById(R.id.syncTitle);
        SignedInApp.screenshot(mApp.activity().findViewById(R.id.header), "header_offline_restarted", List.of());
        assertEquals(LocalizationManager.getString(R.string.ic_sync_disabled), sync.getText().toString());
        assertEquals(LocalizationManager.getString(R.string.no_sync), title.getText().toString());

        // and comes back
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // Restoring the info and calling onAvailable brings back the sync glyph and title.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocalizationManager.getString(R.string.ic_sync), sync.getText().toString());
        assertEquals("Sync", title.getText().toString());
    }
}
