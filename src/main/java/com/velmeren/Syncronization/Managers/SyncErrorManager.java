package com.velmeren.Syncronization.Managers;

import android.text.TextUtils;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts, per sync task kind (method and resource), how many times in a row it failed; a finished
 * task clears its count. The counts are kept in the settings (save) and read back at setup. With
 * sync error reports on, a task failing REPORT_THRESHOLD times in a row is reported to the log.
 */
public class SyncErrorManager {

    public static final int REPORT_THRESHOLD = 3;

    private static final String SYNC_ERRORS_KEY = "SYNC_ERRORS";
    private static final String SYNC_ERROR_REPORTS_ENABLED_KEY = "SYNC_ERROR_REPORTS_ENABLED";
    private static final String FORCE_SYNC_ERROR_KEY = "FORCE_SYNC_ERROR";

    private static final Map<String, Integer> sErrorCounts = new HashMap<>();

    public static synchronized void setup() {
        sErrorCounts.clear();
        String saved = Settings.getString(SYNC_ERRORS_KEY, null);
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sErrorCounts.put(key, json.optInt(key));
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    public static synchronized void save() {
        Settings.putString(SYNC_ERRORS_KEY, new JSONObject(sErrorCounts).toString());
    }

    private static String keyOf(WebTask task) {
        return task.getMethodName() + " " + task.getResource();
    }

    public static synchronized void addError(WebTask task) {
        if (task == null) {
            return;
        }
        String key = keyOf(task);
        Integer count = sErrorCounts.get(key);
        int newCount = count == null ? 1 : count + 1;
        sErrorCounts.put(key, newCount);
        if (isSyncErrorReportsEnabled() && newCount == REPORT_THRESHOLD) {
            LogManager.log("Sync error report: %s failed %d times in a row, last error: %s", key, newCount, task.getError());
        }
    }

    public static synchronized void removeError(WebTask task) {
        if (task != null) {
            sErrorCounts.remove(keyOf(task));
        }
    }

    public static boolean isSyncErrorReportsEnabled() {
        return Settings.getBool(SYNC_ERROR_REPORTS_ENABLED_KEY, true);
    }

    public static void setSyncErrorReportsEnabled(boolean enabled) {
        Settings.putBool(SYNC_ERROR_REPORTS_ENABLED_KEY, enabled);
    }

    /** Whether a failing test task is added to every full sync (a developer setting, off by default). */
    public static boolean isForceSyncError() {
        return Settings.getBool(FORCE_SYNC_ERROR_KEY, false);
    }
}
