package com.velmeren.Helpers.Update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.File;

/**
 * Passes the new-version status on (NEW_APP_VER_STATUS_CHANGED, read by the root activity) and
 * cleans up old update files. An instance serves a screen that waits for the download permission.
 */
public class UpdateHelper {

    public static final String NEW_APP_VER_STATUS_CHANGED = "NEW_APP_VER_STATUS_CHANGED";

    /**
     * Once the storage permission is granted, the waiting screen goes on with the update.
     */
    public final BroadcastReceiver mDownloadPermissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateManager.onUpdate();
        }
    };

    /**
     * @param activity          the waiting screen
     * @param onDismissListener run when a dialog of the update closes (the screen restores its
     *                          full-screen mode); the download runs without one
     */
    public UpdateHelper(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
    }

    /**
     * A version newer than the running build (by build number) is announced as available;
     * otherwise the status says there is none.
     */
    public static void notifyAboutNewVersionStatus(int buildNumber, String versionName, String updateFileName, String updateUrl) {
        boolean isNewer = buildNumber > LocalizationManager.getAppBuild();
        UpdateManager.setNewAppVersion(isNewer ? versionName : null, isNewer ? updateFileName : null, isNewer ? updateUrl : null);
        checkForUpdates();
    }

    /**
     * Announces the current new-version status again.
     */
    public static void checkForUpdates() {
        Intent intent = new Intent(NEW_APP_VER_STATUS_CHANGED);
        if (UpdateManager.isNewVersionAvailable()) {
            intent.putExtra("NEW_APP_VER_INFO", UpdateManager.getNewAppVersion());
            intent.putExtra("NEW_APP_NAME_INFO_KEY", UpdateManager.getNewAppFileName());
            intent.putExtra("NEW_APP_URL_INFO_KEY", UpdateManager.getNewAppFileUrl());
        }
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * After a company switch, an update found for the previous company is not offered until the
     * new company's device validation reports it.
     */
    public static void saveCompanySettings() {
        UpdateManager.setNewAppVersion(null, null, null);
    }

    /**
     * Deletes the update packages (.apk) left in the cache folder by earlier downloads.
     */
    public static void deleteOldInstallFiles(Callback callback) {
        File[] files = ActivityManagerBase.getApplicationContext().getCacheDir().listFiles();
        int count = files == null ? 0 : files.length;
        for (int i = 0; i < count; i++) {
            if (files[i].getName().endsWith(".apk")) {
                //noinspection ResultOfMethodCallIgnored
                files[i].delete();
            }
            if (callback != null) {
                callback.onProgress((i + 1) * 100 / count);
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
