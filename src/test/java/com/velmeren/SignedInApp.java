package com.velmeren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.ActiveAndroid;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Modules.Customers.CustomersJobsTest;
import com.velmeren.UI.RootPage.ModuleListFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import timber.log.Timber;

/**
 * The app as a user has it: the server stand-in started, RootActivity started as Android starts
 * it, and (signIn) logged in through the login dialog, the location picked, the first sync ended
 * and the module list shown. While it runs, idleUntil plays Android's part in the launches the app
 * schedules (ICDevice.scheduleAppLaunchAfterDelay): once one is due, RootActivity starts anew from
 * its intent. stop() in @After. -Dvelmeren.log=true prints the app's log.
 */
public class SignedInApp {
    public static final String MANAGER = "manager@velmeren.test";
    public static final String CASHIER = "cashier@velmeren.test";

    /** A tablet in landscape, the register's screen: @Config(qualifiers = SignedInApp.TABLET). */
    public static final String TABLET = "w1280dp-h800dp-land";

    public final ServerStandIn server;
    private ActivityController<RootActivity> mController;
    private final TimeZone mTimeZone = TimeZone.getDefault();
    /** The app whose scheduled launches idleUntil starts. */
    private static SignedInApp sRunning;

    /** The server stand-in and RootActivity, up to the login dialog. */
    public SignedInApp() throws IOException {
        if (Boolean.getBoolean("velmeren.log")) {
            ShadowLog.stream = System.out;
        }
        // A new process has no receivers: those the pages of earlier tests left would read their closed databases.
        ReflectionHelpers.<Map<?, ?>>getStaticField(BroadcastManager.class, "sReceivers").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(BroadcastManager.class, "sStickyIntents").clear();
        ReflectionHelpers.<Set<?>>getStaticField(BroadcastManager.class, "sPendingEntityChanges").clear();
        // The device of the seed stores: set to their time zone, with free storage.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        LocalizationManager.resetCache(); // the app's days follow the device's zone, as after a zone change
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        server = new ServerStandIn();
        Settings.putString("END_POINT_DOMAIN_KEY", "127.0.0.1:" + server.port);
        Settings.putString("MAPS_END_POINT_DOMAIN_KEY", "127.0.0.1:" + server.port); // the maps stand-in beside it
        mController = Robolectric.buildActivity(RootActivity.class).setup();
        sRunning = this;
        idleUntil(() -> loginDialog() != null && loginDialog().getView() != null);
    }

    /** The manager signed in to the store (company 1). */
    public static SignedInApp signIn() throws IOException {
        return signIn(MANAGER, "manager123", 1);
    }

    /** The manager signed in to the store, the day's database clean-up done: it runs beside the first sync otherwise. */
    public static SignedInApp signInAfterTheDaysCleanUp() throws IOException {
        Settings.putString("CLEAN_UP_ATTEMPT_DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return signIn();
    }

    public static SignedInApp signIn(String email, String password, int companyId) throws IOException {
        SignedInApp app = new SignedInApp();
        app.logIn(email, password);
        app.pickLocation(companyId);
        app.waitForTheFirstSync();
        return app;
    }

    /**
     * Waits for the first sync after the login to end and the module list to show; on the register,
     * for the relaunch after it too (its clock moved on to the launch) and the relaunched module list.
     */
    public void waitForTheFirstSync() {
        // the indicator is reset a second after the sync, with the check whether to relaunch
        idleUntil(() -> loginDialog() == null && firstSyncEnded() && moduleList().getListView().getCount() > 1
                && activity().<SyncIndicator>findViewById(R.id.syncIndicator).getState() == SyncIndicator.State.DEFAULT);
        ShadowAlarmManager.ScheduledAlarm launch = shadowOf(alarmManager()).peekNextScheduledAlarm();
        if (launch != null) {
            RootActivity before = activity();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, launch.getTriggerAtMs() - SystemClock.elapsedRealtime())));
            idleUntil(() -> activity() != before && moduleList().getListView().getCount() > 1);
        }
    }

    private static AlarmManager alarmManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    }

    /** Starts RootActivity anew from the launch the app scheduled, once it is due, as Android does. */
    private void launchIfDue() {
        ShadowAlarmManager.ScheduledAlarm launch = shadowOf(alarmManager()).peekNextScheduledAlarm();
        if (launch == null || launch.getTriggerAtMs() > SystemClock.elapsedRealtime()) {
            return;
        }
        alarmManager().cancel(launch.operation);
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(RootActivity.class, shadowOf(launch.operation).getSavedIntent()).setup();
    }

    /** Ends RootActivity and starts it again, as after a restart of the device. */
    public void restart() {
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(RootActivity.class).setup();
    }

    public RootActivity activity() {
        return mController.get();
    }

    public LoginDialogFragment loginDialog() {
        return (LoginDialogFragment) activity().getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
    }

    public ModuleListFragment moduleList() {
        return (ModuleListFragment) activity().getSupportFragmentManager().findFragmentById(R.id.module_list);
    }

    /** Types the e-mail and password into the login dialog and presses its login button. */
    public void logIn(String email, String password) {
        View view = loginDialog().getView();
        ((EditText) view.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) view.findViewById(R.id.passwordEditText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the location list of the login dialog and, a moment later as a user reads it, taps the row of the company. */
    public void pickLocation(int companyId) {
        idleUntil(() -> rowOf(locations(), companyId) >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = locations();
        int row = rowOf(list, companyId);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView locations() {
        LoginDialogFragment dialog = loginDialog();
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.listView);
    }

    private static int rowOf(ListView list, int companyId) {
        for (int row = 0; list != null && row < list.getCount(); row++) {
            Cursor cursor = (Cursor) list.getItemAtPosition(row);
            if (cursor.getInt(cursor.getColumnIndex("id")) == companyId) {
                return row;
            }
        }
        return -1;
    }

    /** The latest alert dialog on screen (not a progress dialog), or null. */
    public static AlertDialog alert() {
        AlertDialog alert = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                alert = (AlertDialog) dialog;
            }
        }
        return alert;
    }

    public static boolean firstSyncEnded() {
        return DBTableVersion.getVersionForEntity("GlobalVersion") != null && SyncManager.getInstance().isIdle();
    }

    /**
     * Taps the sync button and waits for the sync to end. The first sync is planned before the
     * location's business type is known, so menus, booking services and rooms come with this one.
     */
    public void syncNow() {
        SyncIndicator indicator = activity().findViewById(R.id.syncIndicator);
        // a tap while the indicator still shows a sync opens the sync dialog instead
        idleUntil(() -> SyncManager.getInstance().isIdle() && indicator.getState() == SyncIndicator.State.DEFAULT);
        tapWhereItShows(activity().findViewById(R.id.syncIndicator).findViewById(R.id.syncButton));
        idleUntil(() -> SyncManager.getInstance().isInProgress());
        idleUntil(() -> SyncManager.getInstance().isIdle());
    }

    /** A finger on the middle of the view, which shows whole in the window (scrolled to it; not 0 wide or tall, nor outside it), as the window hands it on. */
    public static void tapWhereItShows(View view) {
        idle(100); // a frame lays it out, where frames wait for the clock too (CustomerDisplayJobsTest)
        assertShownWhole(view);
        CustomersJobsTest.tap(view);
    }

    /** Scrolls to the view and checks that it shows whole in the window. */
    public static void assertShownWhole(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        Assert.assertTrue("the view shows whole in the window: " + view.getWidth() + "x" + view.getHeight() + " shows " + shown, view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
    }

    /** Taps the module in the module list and waits until its page is resumed. */
    public Fragment open(Module.Type type) {
        ListView list = moduleList().getListView();
        idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(type))); // the list follows the company's sync
        int row = Module.getVisibleModulesList().indexOf(Module.getModuleByType(type));
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        Fragment page = Module.getModuleByType(type).getModulePageFragment();
        idleUntil(page::isResumed);
        return page;
    }

    /** Runs the main looper (its clock going with real time) until the condition holds; fails after 30 s. */
    public static void idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; sync: " + SyncManager.getInstance().getState() + " " + SyncManager.getInstance().getLastLaunchedTask());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (sRunning != null) {
                sRunning.launchIfDue();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this long (its clock going with real time). */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The fragment of the type added anywhere under the manager, or null. */
    public static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The fragment of the type shown anywhere on the activity, or null. */
    public <T> T find(Class<T> type) {
        return find(activity().getSupportFragmentManager(), type);
    }

    /** All text shown in the view and its children, a line each. */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Waits for the PIN pad, types the PIN on its keys and lets the check run. */
    public void typePin(String pin) {
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        idleUntil(() -> find(PincodeDialog.class) != null && find(PincodeDialog.class).getView() != null);
        for (char digit : pin.toCharArray()) {
            find(PincodeDialog.class).getView().findViewById(keys[digit - '0']).performClick();
        }
        idle(1000);
    }

    /** Writes the activity's window, the dialogs' windows drawn over it, to target/screenshots/<name>.png (in GraphicsMode NATIVE). */
    public void screenshot(String name) throws IOException {
        screenshot(activity().getWindow().getDecorView(), name, ShadowDialog.getShownDialogs());
    }

    /** Writes the view, the windows of these dialogs drawn over it, to target/screenshots/<name>.png (another device's page too, as the kitchen display's). */
    public static void screenshot(View root, String name, List<Dialog> dialogs) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().draw(canvas);
            }
        }
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The server stand-in's answer to a GET of the path (after /api), as the signed-in user. */
    public String serverData(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getApiUrl() + "/" + path).openConnection();
        connection.setRequestProperty("SessionKey", UserSession.getInstance().getSessionKey());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The server stand-in's answer to a POST of the JSON body to the path (after /api), in the signed-in session. */
    public String serverCall(String path, String body) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL(server.getApiUrl() + "/" + path).openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        call.setRequestProperty("SessionKey", UserSession.getInstance().getClearSessionKey());
        call.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = call.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Ends the sync, the customer and kitchen display servers, the activity, the caches of the signed-in company and user, the log trees, the database and the server. */
    public void stop() {
        Timber.uprootAll();
        sRunning = null;
        TimeZone.setDefault(mTimeZone);
        LocalizationManager.resetCache();
        SyncManager.getInstance().stop();
        CustomerDisplayServer.getInstance().stop();
        CustomerDisplayClient.getInstance().stop();
        KitchenDisplayServer.getInstance().stop(); // the bistro's starts once its kitchen display settings sync
        // a new process starts them new: no display states left pushed, no last order
        ReflectionHelpers.setStaticField(CustomerDisplayServer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CustomerDisplayClient.class, "sInstance", null);
        mController.pause().stop().destroy();
        DBCompany.clearCurrentCompanyCache();
        DBEmployee.clearCurrentUserCache();
        DBEmployee.clearPermissionsCache();
        Module.reloadEnabledModules();
        ActiveAndroid.dispose();
        server.stop();
    }
}
