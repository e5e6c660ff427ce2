/*
 * Tests the register's kitchen display server against a real kitchen display device running
 * KitchenDisplayDevice in a second JVM. The register opens Settings > Peripheral devices > Kitchen
 * display, picks a free port, and restarts the server there through the page's button. Only after
 * that does it launch the device with that port and its company. The device's "kds: " lines are
 * collected in mDisplayOutput by a reader thread. mSettingsAnswered is set by a broadcast receiver
 * and reset before each wait. Each test waits with await, which runs the main looper until a
 * condition holds. After each test, the device process, the client and the server are shut down.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDeviceSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesSettingsSubPage;
import com.velmeren.UI.Modules.Settings.Master.SettingsMasterFragment;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.SignedInApp;
import com.velmeren.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bistro register's kitchen display server and a kitchen display device (KitchenDisplayDevice)
 * in a process of its own, with its own database as a second device has, connected to this
 * machine's own address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class KitchenDisplayJobsTest {
    private SignedInApp mApp;
    private Process mDisplay;
    /**
     * A thread-safe list, because the reader thread started in startDevice adds lines while the
     * test thread calls contains.
     */
    private final List<String> mDisplayOutput = new CopyOnWriteArrayList<>();
    /**
     * Set by the receiver in openConnectedDevicePage and read in await loops. It is volatile so a
     * write from another thread is seen.
     */
    private volatile boolean mSettingsAnswered;

    @Before
    public void signIn() throws Exception {
        // Company 2 is the one the kitchen display device is later told to use, through
        // getCurrentCompanyId.
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
        mApp.syncNow(); // the menus come with the second sync
    }

    @After
    public void stop() {
        if (mDisplay != null) {
            // The device's own loop runs for 150 seconds, so it is killed instead of waited for.
            mDisplay.destroyForcibly();
        }
        // Resets the performance-tracking setting that the bump test turns on.
        DBKitchenDisplay.setPerformanceTrackingReportsEnabled(false);
        // Both singletons are shut down so the next test starts with no server running and no
        // client connection.
        KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();
        KitchenDisplayServer.getInstance().stop();
        mApp.stop();
    }

    /**
     * A second device: the test class in a process of its own (its own files and database, the store's
     * time zone), run with the system properties given; the lines it prints starting with "kds: " go to output.
     */
    private static Process startDevice(Class<?> device, List<String> output, String... properties) throws Exception {
        // Uses the same Java installation, log flag and default time zone, so the device's
        // timestamps share the register's zone.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xmx1g",
                "-Drobolectric.usePreinstrumentedJars=false", "-Dvelmeren.log=" + Boolean.getBoolean("velmeren.log"),
                "-Duser.timezone=" + TimeZone.getDefault().getID()));
        // The caller's -D properties go before -cp, so they become the child JVM's system
        // properties.
        command.addAll(Arrays.asList(properties));
        // It prefers surefire's test class path when it is set and falls back to java.class.path.
        // JUnitCore then runs the device class as a test.
        command.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.junit.runner.JUnitCore", device.getName()));
        // Merging stderr into stdout lets the single reader below drain all of the child's output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The thread reads until the process's output ends and keeps only lines starting with
        // "kds: ".
        new Thread(() -> lines.lines().filter(line -> line.startsWith("kds: ")).forEach(output::add)).start();
        return process;
    }

    private void startDisplayDevice(int port) throws Exception {
        // The device is given the register's port and company, so it joins this register's server.
        mDisplay = startDevice(KitchenDisplayDevice.class, mDisplayOutput,
                "-Dkds.port=" + port, "-Dkds.company=" + UserSession.getInstance().getCurrentCompanyId());
    }

    /** Runs this register's main looper until the condition holds (the display device takes a while to start); fails after 2 minutes. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails after the deadline, and runs 20 ms of looper work.
        // It then sleeps 20 ms of real time so the other process and socket threads can progress.
        for (long end = System.currentTimeMillis() + 120000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Settings > Peripheral devices > Kitchen display, as the register's user opens it. */
    private KitchenDevicesFragment openKitchenDisplayPage() {
        RestaurantJobsTest.openModule(mApp, "Settings");
        SignedInApp.idleUntil(() -> page(SettingsMasterFragment.class) != null);
        // Rows are tapped by index: the settings list row is the enum's ordinal, and the
        // peripheral row is KitchenDisplays' position in the available sub-pages list.
        tapRow(page(SettingsMasterFragment.class).getView().findViewById(R.id.list_view), SettingsSubPageType.PeripheralDevices.ordinal(), PeripheralDevicesFragment.class);
        tapRow(page(PeripheralDevicesFragment.class).getView().findViewById(R.id.listView),
                PeripheralDevicesSettingsSubPage.getAvailableSubPages().indexOf(PeripheralDevicesSettingsSubPage.KitchenDisplays), KitchenDevicesFragment.class);
        return page(KitchenDevicesFragment.class);
    }

    /**
     * The page's Start server, on a free port: the bistro's kitchen display settings came with the
     * sync (the server may have started at once on their default port; it is stopped first).
     */
    private static int startServer(KitchenDevicesFragment page) throws Exception {
        int port;
        // Binding to port 0 lets the OS pick a free port, and closing the socket frees it for the
        // server.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DBKitchenDisplay settings = DBKitchenDisplay.currentDisplay();
        settings.serverPort = port;
        settings.saveWithoutRelations();
        // A server already running on the synced default port would keep the button from showing
        // Start server, so it is stopped first.
        KitchenDisplayServer.getInstance().stop();
        // The button's text confirms that the page has seen the server stop before it is clicked.
        SignedInApp.idleUntil(() -> LocalizationManager.getString(R.string.customer_display_start_server).equals(controlButton(page).getText().toString()));
        controlButton(page).performClick();
        SignedInApp.idleUntil(() -> KitchenDisplayServer.getInstance().isRunning());
        return port;
    }

    private static Button controlButton(KitchenDevicesFragment page) {
        return page.getView().findViewById(R.id.control_server_button);
    }

    /** Taps the product on the register's menu and Send to kitchen; the order sent. */
    private DBOrder sendToKitchen(String product) {
        View screen = mApp.activity().getWindow().getDecorView();
        // It waits until the current order is empty, so the tapped item starts a new order. After
        // each send the Restaurant holds a fresh order.
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(screen, product) != null && mApp.find(RestaurantFragment.class).getOrder().getItems().isEmpty());
        // Captured before the tap, so the same object can be checked and returned.
        DBOrder order = mApp.find(RestaurantFragment.class).getOrder();
        RestaurantJobsTest.tap(screen, product);
        // the item is added in the background; the cart lists it once that is done
        ListView cart = mApp.find(ShoppingCartFragment.class).getView().findViewById(R.id.list_view);
        SignedInApp.idleUntil(() -> !order.getItems().isEmpty() && RestaurantJobsTest.findText(cart, product) != null);
        mApp.activity().findViewById(R.id.sendOrderToKitchenButton).performClick();
        // The sent order is found as stored with isOnHold = 1.
        SignedInApp.idleUntil(() -> new Select().from(DBOrder.class).where("mobileId = ? AND isOnHold = 1", order.mobileId).exists());
        return order;
    }

    @Test
    public void theDisplayBumpsAnOrderAndTheRegisterRecordsItsKitchenTime() throws Exception {
        KitchenDevicesFragment settings = openKitchenDisplayPage();
        ((SwitchFormItem) settings.getView().findViewById(R.id.track_performance_reports_form_item)).getSwitch().performClick();
        startDisplayDevice(startServer(settings));
        // Exactly one connected client means the device process has started and connected.
        await(() -> KitchenDisplayServer.getInstance().getConnectedClientsCount() == 1);
        RestaurantJobsTest.openModule(mApp, "Register");

        DBOrder soup = sendToKitchen("Tomato soup");
        // The device prints the id of each order it bumps, matched here against the order's
        // mobileId.
        await(() -> mDisplayOutput.contains("kds: bumped " + soup.mobileId));
        // The display's update goes out with its next exchange with the register: the next order.
        sendToKitchen("Tomato soup");
        // The device's bump reaches the register only with the next exchange. After that, the
        // item's processingEndDate is checked, and then the order's.
        await(() -> new Select().from(DBOrderItem.class).where("orderMobileId = ? AND processingEndDate IS NOT NULL", soup.mobileId).exists());
        assertNotNull(((DBOrder) new Select().from(DBOrder.class).where("mobileId = ?", soup.mobileId).executeSingle()).processingEndDate);
    }

    @Test
    public void theRegistersKitchenDeviceSettingsPageRenamesTheConnectedDisplay() throws Exception {
        // The display is connected and its settings page open, with the display's answer already
        // stored.
        openConnectedDevicePage();

        KitchenDeviceSettingsFragment device = page(KitchenDeviceSettingsFragment.class);
        // The name typed in; leaving the field commits it.
        EditText name = ((TextInputFormItem) device.getView().findViewById(R.id.device_name_form_item)).getEditText();
        // Focusing, typing and then clearing focus is what commits the name to the form.
        name.requestFocus();
        name.setText("Grill");
        name.clearFocus();
        // The right navigation button saves the page.
        device.getNavigationItem().getRightButton().performClick();
        // Runs the queued save before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Select().from(DBKitchenDisplayDevice.class).where("name = ?", "Grill").exists());
        // The device prints its new name once the register has sent it the rename.
        await(() -> mDisplayOutput.contains("kds: name Grill"));
    }

    @Test
    public void theNameAndLocationTypedBeforeARoleChangeAreKeptAndSaved() throws Exception {
        openConnectedDevicePage();

        KitchenDeviceSettingsFragment device = page(KitchenDeviceSettingsFragment.class);
        TextInputFormItem location = device.getView().findViewById(R.id.device_location_form_item);
        for (TextInputFormItem field : Arrays.asList(device.getView().<TextInputFormItem>findViewById(R.id.device_name_form_item), location)) {
            field.getEditText().requestFocus();
            field.getEditText().setText(field == location ? "Pass" : "Grill");
            field.getEditText().clearFocus();
        }
        ((OptionFormItem) device.getView().findViewById(R.id.select_role_item)).setValue(DBKitchenDisplayDevice.DisplayRole.Expeditor);
        assertEquals("Pass", location.getValue());

        device.getNavigationItem().getRightButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the row by the typed name shows that the name, location and role were saved
        // together.
        DBKitchenDisplayDevice saved = new Select().from(DBKitchenDisplayDevice.class).where("name = ?", "Grill").executeSingle();
        assertNotNull(saved);
        assertEquals("Pass", saved.location);
        assertEquals(DBKitchenDisplayDevice.DisplayRole.Expeditor, saved.getRole());
    }

    @Test
    public void anotherDisplaysSettingsLeaveTheOpenDevicePageOnItsOwnDisplay() throws Exception {
        // The register's port is reused to connect a second, fake display.
        int port = openConnectedDevicePage();
        TextViewFormItem address = page(KitchenDeviceSettingsFragment.class).getView().findViewById(R.id.device_ip_address);
        // The address shown for the connected display, which must not change.
        String ownAddress = address.getValue();

        // A second display, at 10.0.0.7, sends its settings as each display does when it connects.
        mSettingsAnswered = false;
        // A handshake carrying the company id and asking for DEVICE_SETTINGS, as a connecting
        // display sends.
        KitchenDisplayProtocol.HandshakeMessage handshake = new KitchenDisplayProtocol.HandshakeMessage(UserSession.getInstance().getCurrentCompanyId());
        handshake.setRequest(KitchenDisplayProtocol.HandshakeMessage.Request.DEVICE_SETTINGS);
        // The PrintWriter flushes on each println, so every message leaves as soon as it is
        // written.
        try (Socket socket = new Socket(NetworkHelper.getIPAddress(true), port);
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (CommunicationProtocol.Message message : Arrays.<CommunicationProtocol.Message>asList(handshake, new KitchenDisplayProtocol.DeviceSettingsMessage(new DBKitchenDisplayDevice("10.0.0.7")))) {
                // onSend runs before the message is written, and its string form is what goes on
                // the wire.
                message.onSend();
                out.println(message);
                // The protocol's end-of-message marker follows each message.
                out.println(new KitchenDisplayProtocol().getEndOfMessageString());
            }
            // It waits inside the try, so the socket stays open until the register has stored the
            // second display's settings.
            await(() -> mSettingsAnswered);
        }

        // The open page still shows its own display's address, not 10.0.0.7.
        assertEquals(ownAddress, address.getValue());
    }

    /**
     * Connects a display and opens its settings page once the display has answered the page's request for its
     * settings; returns the register's port.
     */
    private int openConnectedDevicePage() throws Exception {
        KitchenDevicesFragment devices = openKitchenDisplayPage();
        // The display answers the register's request for its settings (stored over the register's record) once connected.
        BroadcastReceiver settingsArrived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying an ipAddress count. With the or-assignment, the flag
                // stays true until it is reset.
                mSettingsAnswered |= intent.getStringExtra("ipAddress") != null;
            }
        };
        // The receiver stays registered, so later tests in the class also see each display's
        // settings arriving.
        BroadcastManager.observeBroadcast(true, SyncableEntity.getDataDidChangeEventName(DBKitchenDisplayDevice.class), settingsArrived);
        int port = startServer(devices);
        startDisplayDevice(port);
        await(() -> mSettingsAnswered);
        devices.getNavigationItem().getRightButton().performClick(); // the page's refresh lists it
        // Reset before opening the device page, so the next wait needs a fresh answer.
        mSettingsAnswered = false;
        // Row 0 is the only display connected so far.
        tapRow(devices.getView().findViewById(R.id.list_view), 0, KitchenDeviceSettingsFragment.class);
        // Opening the page asks the display again; its answer is stored over the record, so edits are made after it.
        await(() -> mSettingsAnswered);
        return port;
    }

    private <T> T page(Class<T> type) {
        return mApp.find(type);
    }

    private void tapRow(ListView list, int position, Class<?> opens) {
        // getChildAt counts from the first visible row, so the visible position is subtracted.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        // The opened page must be both found and resumed before its views are used.
        SignedInApp.idleUntil(() -> page(opens) != null && ((Fragment) page(opens)).isResumed());
    }
}
