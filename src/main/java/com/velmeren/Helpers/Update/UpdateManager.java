package com.velmeren.Helpers.Update;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Settings;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Updater;

import java.util.List;

/**
 * The app's new version, as the device validation reports it (UpdateHelper), and its download
 * and install through the kit's Updater when the user taps update.
 */
public class UpdateManager {

    private static final String LAST_RUN_APP_BUILD_KEY = "LAST_RUN_APP_BUILD";

    private static String sNewAppVersion;
    private static String sNewAppFileName;
    private static String sNewAppFileUrl;
    private static Updater sUpdater;

    public static void setup() {
        sUpdater = null;
    }

    /**
     * Records the build that runs now; a build change is where settings of an older build would
     * be carried over.
     */
    public static void applyMigrations() {
        int currentBuild = LocalizationManager.getAppBuild();
        int lastBuild = Settings.getInt(LAST_RUN_APP_BUILD_KEY, 0);
        if (lastBuild != currentBuild) {
            LogManager.log("App build changed from %d to %d", lastBuild, currentBuild);
            Settings.putInt(LAST_RUN_APP_BUILD_KEY, currentBuild);
        }
    }

    public static void onDestroy() {
        if (sUpdater != null) {
            sUpdater.setListener(null);
            sUpdater = null;
        }
    }

    /**
     * Null values mean there is no new version.
     */
    public static synchronized void setNewAppVersion(String appVersion, String appFileName, String appFileUrl) {
        sNewAppVersion = appVersion;
        sNewAppFileName = appFileName;
        sNewAppFileUrl = appFileUrl;
    }

    public static synchronized boolean isNewVersionAvailable() {
        return !TextUtils.isEmpty(sNewAppVersion) && !TextUtils.isEmpty(sNewAppFileUrl);
    }

    public static synchronized String getNewAppVersion() {
        return sNewAppVersion;
    }

    static synchronized String getNewAppFileName() {
        return sNewAppFileName;
    }

    static synchronized String getNewAppFileUrl() {
        return sNewAppFileUrl;
    }

    /**
     * Downloads the new version and installs it once downloaded; a download already running is
     * left to finish.
     */
    public static void onUpdate() {
        if (!isNewVersionAvailable() || sUpdater != null) {
            return;
        }
        sUpdater = new Updater(ActivityManagerBase.getApplicationContext(), sNewAppFileUrl, sNewAppFileName, sNewAppVersion);
        sUpdater.setNotificationTitle(LocalizationManager.getString(com.velmeren.R.string.app_name));
        sUpdater.setListener(new Updater.EventListener() {
            @Override
            public void onStartCheckingForUpdate(Updater updater) {
            }

            @Override
            public void onUpdateError(Updater updater, Exception error) {
                LogManager.log(error);
                sUpdater = null;
            }

            @Override
            public void onRemoteVersionReceived(Updater updater, int remoteVersionCode, String remoteVersionName) {
            }

            @Override
            public void onUpdateFileDownloadStarted(Updater updater) {
            }

            @Override
            public void onUpdateFileDownloadProgress(Updater updater, int progress) {
            }

            @Override
            public void onUpdateFileDownloaded(Updater updater, List<Uri> updateUris) {
                updater.installUpdate(updateUris);
                sUpdater = null;
            }
        });
        sUpdater.downloadUpdate();
    }

    public static void onReleaseNotes(FragmentManager fragmentManager) {
        InfoWebViewDialog.Type type = InfoWebViewDialog.Type.ReleaseNotes;
        new InfoWebViewDialog().setType(type).show(fragmentManager, type.name());
    }

    /**
     * The answer to the Updater's storage permission request: once granted the download starts
     * again and DOWNLOAD_PERMISSION_GRANTED tells the screens that wait for it.
     *
     * @return true when the answer was to this request
     */
    public static boolean handlePermissionAccess(int requestCode, boolean isPermissionGranted) {
        if (requestCode != Updater.PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE) {
            return false;
        }
        sUpdater = null;
        if (isPermissionGranted) {
            BroadcastManager.sendBroadcast(new android.content.Intent(Updater.DOWNLOAD_PERMISSION_GRANTED));
            onUpdate();
        }
        return true;
    }
}
