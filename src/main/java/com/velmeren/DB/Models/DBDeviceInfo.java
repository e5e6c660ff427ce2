/*
 * A device, app and session snapshot is built here as a plain object, not a table, by getCurrent
 * from ICDevice, Build, the session, settings and local sync state. Byte counts become readable
 * size strings, and extra diagnostics (update history, system info, local sync status, config
 * name) are packed into one JSON string in otherInfo. toString pretty-prints the whole snapshot as
 * JSON, and the two log methods write fresh snapshots to LogManager.
 */
package com.velmeren.DB.Models;

import android.app.ActivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DBDeviceInfo {
    public String udid;
    public Integer companyId;
    public Integer employeeId;
    public String deviceName;
    public String deviceModel;
    public String deviceType;
    public String osVersion;
    public String firmwareVersion;
    public String iConnectVersion;
    public String iConnectApp;
    public String architecture;
    public String registerName;
    public Date lastSyncDate;
    public Date lastLoginDate;
    public Date lastUpdateDate;
    public String serialNumber;
    public String macAddress;
    public String ipAddress;
    public String batteryLevel;
    public String totalAvailableStorage;
    public String totalFreeMemory;
    public String memoryInfo;
    public String buildNumber;
    public String otherInfo;
    public Integer androidSdk;

    /**
     * Each call builds a new snapshot, and lastSyncDate is the moment of the call. A battery level
     * of 57 is stored as "57%".
     */
    public static DBDeviceInfo getCurrent() {
        DBDeviceInfo deviceInfo = new DBDeviceInfo();
        deviceInfo.udid = ICDevice.getDeviceId();
        deviceInfo.deviceName = ICDevice.getDebugName();
        deviceInfo.registerName = ICDevice.getUserDefinedName();
        deviceInfo.deviceType = ICDevice.getDeviceType();
        deviceInfo.macAddress = ICDevice.getMacAddress();
        deviceInfo.serialNumber = ICDevice.getSerialNumber();
        deviceInfo.ipAddress = ICDevice.getIpAddress();
        deviceInfo.companyId = UserSession.getInstance().getCurrentCompanyId();
        deviceInfo.employeeId = UserSession.getInstance().getCurrentUserId();
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.iConnectVersion = LocalizationManager.getAppVersion();
        deviceInfo.lastSyncDate = DateUtil.sqlNow();
        deviceInfo.lastLoginDate = ICDevice.getLastLoginDate();
        // The returned long is read as epoch milliseconds by java.sql.Date.
        deviceInfo.lastUpdateDate = new Date(LocalizationManager.getLastApkUpdateDate());
        deviceInfo.batteryLevel = ICDevice.getBatteryLevel() + "%";
        deviceInfo.totalAvailableStorage = formatSize(ICDevice.getAvailableStorage());
        deviceInfo.firmwareVersion = ICDevice.getFirmwareInfo();
        deviceInfo.deviceModel = Build.MODEL.toUpperCase();

        ActivityManager.MemoryInfo memoryInfo = ICDevice.getMemoryInfo();
        // For availMem 1610612736 and totalMem 4294967296 this gives "1.50 GB out of 4.00 GB".
        deviceInfo.totalFreeMemory = String.format("%s out of %s", formatSize(memoryInfo.availMem), formatSize(memoryInfo.totalMem));
        // The share is computed in float, so the example above gives 37.5. A zero totalMem yields
        // Infinity or NaN instead of throwing. "%%" prints a literal percent sign.
        deviceInfo.memoryInfo = String.format("%s%% available, %s, threshold: %s, is low: %s",
                Money.formatDecimal(memoryInfo.availMem * 100f / memoryInfo.totalMem),
                deviceInfo.totalFreeMemory,
                formatSize(memoryInfo.threshold),
                memoryInfo.lowMemory);



        // The JVM's own architecture property, which can be null if the property is not set.
        deviceInfo.architecture = System.getProperty("os.arch");
        deviceInfo.iConnectApp = "";

        deviceInfo.otherInfo = getOtherInfo();
        deviceInfo.androidSdk = Build.VERSION.SDK_INT;
        deviceInfo.buildNumber = String.valueOf(LocalizationManager.getAppBuild());
        return deviceInfo;
    }

    /**
     * Update history is added only when Settings.isDebug() is false; the other three entries are
     * always present. The whole map is serialized to one JSON string.
     */
    private static String getOtherInfo() {
        Map<String, Object> otherInfo = new HashMap<>();
        if (!Settings.isDebug()) {
            otherInfo.put("updateHistory", ICDevice.getAppUpdateHistory());
        }
        otherInfo.put("systemInfo", ICDevice.getSystemInfo());
        otherInfo.put("localSyncInfo", getLocalSyncInfo());
        otherInfo.put("flavor", Settings.appConfigName());

        return JsonParser.toJson(otherInfo);
    }

    private static Map<String, Object> getLocalSyncInfo() {
        Map<String, Object> info = new HashMap<>();

        // The stored int is used as an ordinal into DeviceRole, defaulting to the first constant.
        // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
        int roleNumber = Settings.getInt("DEVICE_ROLE_KEY", 0);
        LocalSyncManager.DeviceRole role = LocalSyncManager.DeviceRole.values()[roleNumber];
        String serverIpAddress = Settings.getString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY");

        // A server without a stored address reports its own current IP
        if (role == LocalSyncManager.DeviceRole.Server && TextUtils.isEmpty(serverIpAddress)) {
            serverIpAddress = NetworkHelper.getIPAddress(true);
        }

        // The map keys are short codes, and readers must use these exact strings.
        info.put("se", LocalSyncManager.isLocalSyncEnabled());
        info.put("r", role.toString());
        info.put("sia", serverIpAddress);
        info.put("icr", LocalSyncClient.getInstance().isWaitingForUpdatesFromServer());
        info.put("isr", LocalSyncServer.getInstance().isRunning());

        return info;
    }

    /**
     * Divides by 1024 up to three times and stops at GB, with no suffix below 1024. So 512 gives
     * "512.00", 1536 gives "1.50 KB" and 5368709120 gives "5.00 GB". Locale.US keeps a dot as the
     * decimal separator.
     */
    private static String formatSize(long size) {
        String suffix = null;
        float fSize = size;
        if (fSize >= 1024) {
            suffix = " KB";
            fSize /= 1024;
            if (fSize >= 1024) {
                suffix = " MB";
                fSize /= 1024;
                if (fSize >= 1024) {
                    suffix = " GB";
                    fSize /= 1024;
                }
            }
        }
        StringBuilder resultBuffer = new StringBuilder(String.format(Locale.US, "%.2f", fSize));
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    /**
     * Every public field is serialized, including nulls only if JsonParser writes them.
     */
    public String toString() {
        return String.format("Device info: %s", JsonParser.toPrettyJson(this));
    }

    /**
     * Two separate snapshots are taken, one inside logMemoryInfo and one here, so the memory
     * figures in the two log lines can differ.
     */
    public static void logDeviceInfo() {
        logMemoryInfo();

        LogManager.log(getCurrent().toString());
    }

    /**
     * Builds a full snapshot only to log its memory string.
     */
    public static void logMemoryInfo() {
        LogManager.log("Device memory info:  %s",
                getCurrent().memoryInfo);
    }
}
