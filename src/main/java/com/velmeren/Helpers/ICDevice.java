package com.velmeren.Helpers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.View;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the app knows of the device it runs on: its ids and names, the screen, the system bars,
 * storage, memory and battery, the POS terminal models, and restarting the app or the device.
 * The ids are computed once and cached until resetCache.
 */
public class ICDevice {

    private static final String USER_DEFINED_NAME_KEY = "USER_DEFINED_DEVICE_NAME";
    private static final String LAST_LOGIN_DATE_KEY = "LAST_LOGIN_DATE";
    private static final String UNKNOWN_MAC_ADDRESS = "02:00:00:00:00:00";
    /**
     * A device that has run this long since its last boot should be restarted.
     */
    private static final long REBOOT_NEEDED_UPTIME_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Below this much free internal storage the app warns that the device is low on storage.
     */
    private static final long LOW_STORAGE_BYTES = 500L * 1024 * 1024;

    /**
     * True on screens at least 600dp wide at their narrowest (tablets).
     */
    public static final boolean isTablet = Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;

    private static String sDeviceId;
    private static String sOldHardwareId;
    private static String sMacAddress;

    public static boolean isTablet() {
        return isTablet;
    }

    public static Context getApplicationContext() {
        return ActivityManagerBase.getApplicationContext();
    }

    public static synchronized void resetCache() {
        sDeviceId = null;
        sOldHardwareId = null;
        sMacAddress = null;
    }

    /**
     * The device id the server knows this register by: the system's ANDROID_ID, or a hash of the
     * hardware fields when the system gives none.
     */
    public static synchronized String getDeviceId() {
        if (sDeviceId == null) {
            String androidId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
            sDeviceId = androidId != null && !androidId.isEmpty() ? androidId : getOldHardwareId();
        }
        return sDeviceId;
    }

    /**
     * The id of earlier app versions: a hash of the build's hardware fields.
     */
    public static synchronized String getOldHardwareId() {
        if (sOldHardwareId == null) {
            String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
            sOldHardwareId = sha1(fields).substring(0, 16);
        }
        return sOldHardwareId;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                result.append(String.format(Locale.US, "%02x", b));
            }
            return result.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    public static synchronized String getMacAddress() {
        if (sMacAddress == null) {
            sMacAddress = UNKNOWN_MAC_ADDRESS;
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = networkInterface.getHardwareAddress();
                    if (address == null || address.length != 6 || networkInterface.isLoopback()) {
                        continue;
                    }
                    StringBuilder mac = new StringBuilder();
                    for (byte b : address) {
                        mac.append(String.format(Locale.US, mac.length() == 0 ? "%02X" : ":%02X", b));
                    }
                    sMacAddress = mac.toString();
                    if ("wlan0".equals(networkInterface.getName()) || "eth0".equals(networkInterface.getName())) {
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
        return sMacAddress;
    }

    /**
     * The first IPv4 address of a network interface that is up, or "" when offline.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
        return "";
    }

    public static String getSerialNumber() {
        try {
            String serial = Build.getSerial();
            return serial != null ? serial : Build.UNKNOWN;
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    /**
     * The device's model, e.g. "PAX A920".
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return String.format("%s %s", manufacturer, model);
    }

    /**
     * The register name the user gave this device in the settings; the model name until then.
     */
    public static String getUserDefinedName() {
        String name = Settings.getString(USER_DEFINED_NAME_KEY, null);
        return name == null || name.isEmpty() ? getDeviceName() : name;
    }

    public static void setUserDefinedName(String name) {
        Settings.putString(USER_DEFINED_NAME_KEY, name);
    }

    /**
     * The name logs and other devices see: the user's name for the register and the model.
     */
    public static String getDebugName() {
        return String.format("%s (%s)", getUserDefinedName(), getDeviceName());
    }

    /**
     * @param compact true for a form fit for file names, e.g. "Android14"
     */
    public static String getSystemName(boolean compact) {
        if (compact) {
            return ("Android" + Build.VERSION.RELEASE).replaceAll("[^A-Za-z0-9.]", "");
        }
        return String.format(Locale.US, "Android %s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public static String getSystemBuildDescription() {
        return String.format("%s, %s", Build.DISPLAY, Build.FINGERPRINT);
    }

    public static String getFirmwareInfo() {
        return Build.DISPLAY;
    }

    public static Map<String, Object> getSystemInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("system", getSystemName(false));
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("build", Build.DISPLAY);
        info.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        info.put("tablet", isTablet);
        info.put("density", getScreenDensity());
        info.put("uptimeMs", SystemClock.elapsedRealtime());
        return info;
    }

    /**
     * When the app was installed and last updated, and its version.
     */
    public static Map<String, Object> getAppUpdateHistory() {
        Map<String, Object> history = new LinkedHashMap<>();
        try {
            Context context = getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            history.put("version", packageInfo.versionName);
            history.put("installed", new Date(packageInfo.firstInstallTime).toString());
            history.put("updated", new Date(packageInfo.lastUpdateTime).toString());
        } catch (Exception e) {
            LogManager.log(e);
        }
        return history;
    }

    /**
     * "Tablet", "Phone" or "POS Terminal".
     */
    public static String getDeviceType() {
        if (isPosTerminal()) {
            return "POS Terminal";
        }
        return isTablet ? "Tablet" : "Phone";
    }

    public static java.sql.Date getLastLoginDate() {
        long time = Settings.getLong(LAST_LOGIN_DATE_KEY, 0);
        return time > 0 ? new java.sql.Date(time) : null;
    }

    public static int getBatteryLevel() {
        Intent battery = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level * 100 / scale : 0;
    }

    /**
     * Free bytes of the internal storage.
     */
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static boolean isLowStorage() {
        return getAvailableStorage() < LOW_STORAGE_BYTES;
    }

    public static String getStorageInfo() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return String.format(Locale.US, "%.2f GB free of %.2f GB",
                stat.getAvailableBytes() / 1073741824.0, stat.getTotalBytes() / 1073741824.0);
    }

    public static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    public static DisplayMetrics getDisplayMetrics() {
        Context context = getApplicationContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static float getScreenDensity() {
        return getDisplayMetrics().density;
    }

    // region POS terminals

    private static boolean isManufacturer(String manufacturer) {
        return manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * PAX's Android smart terminals (A-series handhelds and countertops).
     */
    public static boolean isPaxSmartPosTerminal() {
        return isManufacturer("PAX") && Build.MODEL.toUpperCase(Locale.US).startsWith("A");
    }

    /**
     * PAX's E-series countertop terminals (E500, E600, E700, E800).
     */
    public static boolean isPaxESeriesTerminal() {
        return isManufacturer("PAX") && Build.MODEL.toUpperCase(Locale.US).startsWith("E");
    }

    public static boolean isAdyenPosTerminal() {
        return isManufacturer("Adyen");
    }

    public static boolean isPosTerminal() {
        return isPaxSmartPosTerminal() || isPaxESeriesTerminal() || isAdyenPosTerminal();
    }

    /**
     * The PAX "Pro" handhelds carry a laser scanner; other devices scan with the rear camera.
     */
    public static boolean hasLaserBarcodeReader() {
        return isPaxSmartPosTerminal() && Build.MODEL.toUpperCase(Locale.US).contains("PRO");
    }

    // endregion

    public static void logConnectedKeyboards() {
        InputManager inputManager = (InputManager) getApplicationContext().getSystemService(Context.INPUT_SERVICE);
        if (inputManager == null) {
            return;
        }
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            if (device != null && device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_NONE) {
                LogManager.log("Keyboard connected: %s (vendor %d, product %d, external %b)",
                        device.getName(), device.getVendorId(), device.getProductId(), device.isExternal());
            }
        }
    }

    /**
     * Called when the user grants the permissions asked for (103: the phone state, for the
     * serial number): the cached ids are read again.
     */
    public static void onPermissionsGranted(int requestCode) {
        resetCache();
    }

    // region system bars

    public static int fullScreenUiFlags() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    public static int fullScreenUiCheckFlags() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    public static int hideNavigationUiFlags() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    public static int hideNavigationUiCheckFlags() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Shows the system bars over the view's window (a dialog's decor view).
     */
    public static void showDeviceBars(View view) {
        if (view != null) {
            view.setOnSystemUiVisibilityChangeListener(null);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Applies or lifts the given system UI flags on the view's window.
     *
     * @param view        the view whose window the flags apply to; null does nothing
     * @param uiFlags     the flags that hide the bars
     * @param hide        true to apply the flags, false to show the bars again
     * @param immediately false to apply them after the current layout pass
     * @param keepHidden  true to apply the flags again whenever the bars come back (a swipe shows
     *                    them) while any of the checkFlags is off; null or false: no watch
     * @param checkFlags  the flags whose loss counts as the bars coming back
     */
    public static void showDeviceBars(final View view, final int uiFlags, final boolean hide, boolean immediately,
                                      Boolean keepHidden, final Integer checkFlags) {
        if (view == null) {
            return;
        }
        final int flags = hide ? uiFlags : View.SYSTEM_UI_FLAG_VISIBLE;
        if (hide && Boolean.TRUE.equals(keepHidden) && checkFlags != null) {
            view.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & checkFlags) != checkFlags) {
                    view.setSystemUiVisibility(flags);
                }
            });
        } else {
            view.setOnSystemUiVisibilityChangeListener(null);
        }
        if (immediately) {
            view.setSystemUiVisibility(flags);
        } else {
            view.post(() -> view.setSystemUiVisibility(flags));
        }
    }

    // endregion

    // region restart

    /**
     * Whether the device has run long enough since boot to need a restart.
     */
    public static boolean isRebootNeeded() {
        return SystemClock.elapsedRealtime() > REBOOT_NEEDED_UPTIME_MS;
    }

    /**
     * Asks the system to start the app again in the given number of seconds (after it exits,
     * waking the device if it sleeps; an alarm does not outlive a reboot).
     */
    public static void scheduleAppLaunchAfterDelay(Context context, int delaySeconds) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            LogManager.log("App launch not scheduled: no launch intent");
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, pendingIntent);
        }
    }

    /**
     * Reboots the device; only a device where the app holds the system's reboot permission (a
     * POS terminal's system app) can. Otherwise the callback gets the error.
     */
    public static void reboot(Callback<Void> callback) {
        try {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                throw new IllegalStateException("No power manager");
            }
            powerManager.reboot(null);
            callback.onSuccess(null);
        } catch (Exception e) {
            LogManager.log(e);
            callback.onError(e);
        }
    }

    // endregion

    /**
     * The screen layout of the self-ordering kiosk, chosen in the settings.
     */
    public enum ScreenLayout {
        Landscape(R.string.screen_layout_landscape),
        Portrait(R.string.screen_layout_portrait);

        private static final String SELF_ORDERING_SCREEN_LAYOUT_KEY = "SELF_ORDERING_SCREEN_LAYOUT";

        private final int mTitleResId;

        ScreenLayout(int titleResId) {
            mTitleResId = titleResId;
        }

        public static List<ScreenLayout> getAll() {
            return java.util.Arrays.asList(values());
        }

        /**
         * The saved layout; until one is saved, the one of the screen's current orientation.
         */
        public static ScreenLayout getForSelfOrdering() {
            String saved = Settings.getString(SELF_ORDERING_SCREEN_LAYOUT_KEY, null);
            if (saved != null) {
                for (ScreenLayout layout : values()) {
                    if (layout.name().equals(saved)) {
                        return layout;
                    }
                }
            }
            int orientation = getDisplayMetrics().widthPixels >= getDisplayMetrics().heightPixels
                    ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            return orientation == Configuration.ORIENTATION_PORTRAIT ? Portrait : Landscape;
        }

        public static void saveForSelfOrdering(ScreenLayout layout) {
            Settings.putString(SELF_ORDERING_SCREEN_LAYOUT_KEY, layout.name());
        }

        public static boolean isPortraitLayoutForSelfOrdering() {
            return getForSelfOrdering() == Portrait;
        }

        /**
         * The menu's column count when none was chosen: 2 in the portrait layout, 3 in landscape.
         */
        public static int getDefaultColumnCountForOrientation() {
            return isPortraitLayoutForSelfOrdering() ? 2 : 3;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResId);
        }
    }
}
