/*
 * Downloads and installs an update APK and relays each stage to an optional EventListener. The
 * constructor wires DownloadApkHelper callbacks to the listener. downloadUpdate starts the
 * download, and installUpdate hands the downloaded URIs to InstallApkHelper for a silent install,
 * with a component path built from the package name. As a WebTaskListener it reports a web task's
 * start and failure as checking and error events and ignores its other callbacks. Every
 * notification is skipped when no listener is set.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.apk.DownloadApkHelper;
import com.velmeren.isskit.Helpers.apk.InstallApkHelper;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.List;

public class Updater implements WebTask.WebTaskListener {

    /**
     * Passed as the request code to DownloadApkHelper.download.
     */
    public static final int PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE = 101;

    private final Context mContext;
    private EventListener mListener;

    private final String mApkUrl;
    private final String mApkFileName;
    private final String mApkVersion;

    private final DownloadApkHelper mDownloadApkHelper;

    private String mNotificationTitle;

    public Updater(Context context, String updateFileUrl, String updateFileName, String updateVersion) {
        mContext = context;
        mApkUrl = updateFileUrl;
        mApkFileName = updateFileName;
        mApkVersion = updateVersion;

        mDownloadApkHelper = new DownloadApkHelper(context);
        // Callbacks go through the notify methods, so they reach whichever listener is set when
        // they fire, not when the Updater was built.
        mDownloadApkHelper.setListener(new DownloadApkHelper.Listener() {
            @Override
            public void onDownloadProgress(int progress) {
                notifyListenerWithProgress(progress);
            }

            @Override
            public void onDownloaded(List<Uri> downloadedURIs) {
                notifyListenerUpdateDownloaded(downloadedURIs);
            }

            @Override
            public void onError(Exception exception) {
                notifyListenerWithError(exception);
            }
        });
    }

    public void setNotificationTitle(String title) {
        mNotificationTitle = title;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void downloadUpdate() {
        // A null or empty URL is reported to the listener instead of being thrown.
        if (TextUtils.isEmpty(mApkUrl)) {
            notifyListenerWithError(new Exception("Cannot download update file: URL is empty"));
            return;
        }

        // With title "Shop" and version "2.1" this gives "Shop update 2.1"; if
        // setNotificationTitle was never called, String.format writes "null" in place of the
        // title.
        String title = String.format("%s update %s", mNotificationTitle, mApkVersion);
        final DownloadApkHelper.ApkInfo info = new DownloadApkHelper.ApkInfo(getUpdateApkName(), mApkUrl, title);

        // When download returns false, no started event is sent.
        if (!mDownloadApkHelper.download(PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE, info)) {
            return;
        }
        notifyListenerWithDownloadStarted();
    }

    public void installUpdate(List<Uri> URIs) {
        // Produces "<package>/com.velmeren.UI.RootPage.RootActivity" and passes it to the install
        // helper.
        String startActivityPath = String.format("%s/com.velmeren.UI.RootPage.RootActivity", mContext.getPackageName());
        InstallApkHelper.performSilentInstall(mContext, URIs, startActivityPath, new Callback<Void>() {
            @Override
            public void onError(Exception e) {
                // The helper's exception is replaced by a generic message.
                notifyListenerWithError(new Exception("Failed to install the update"));
            }
        });
    }

    private String getUpdateApkName() {
        // Falls back to "icr-update.apk" when no file name was given.
        return TextUtils.isEmpty(mApkFileName) ? "icr-update.apk" : mApkFileName;
    }

    /**
     * A web task's start is treated as the start of an update check.
     */
    @Override
    public void onTaskStarted(WebTask task) {
        notifyListenerStartCheckingForUpdate();
    }

    /**
     * Progress, paging and finish events from the web task are ignored.
     */
    @Override
    public void onTaskProgressChanged(WebTask task, float progressPercentage) {

    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int pageCount) {

    }

    @Override
    public void onTaskFinished(WebTask task) {

    }

    /**
     * The web task's error reaches the listener unchanged.
     */
    @Override
    public void onTaskFailed(WebTask task, Exception error) {
        notifyListenerWithError(error);
    }

    private void notifyListenerStartCheckingForUpdate() {
        if (getListener() != null) {
            getListener().onStartCheckingForUpdate(this);
        }
    }

    private void notifyListenerWithError(Exception error) {
        if (getListener() != null) {
            getListener().onUpdateError(this, error);
        }
    }

    private void notifyListenerWithVersion(int versionCode, String versionName) {
        if (getListener() != null) {
            getListener().onRemoteVersionReceived(this, versionCode, versionName);
        }
    }

    private void notifyListenerWithDownloadStarted() {
        if (getListener() != null) {
            getListener().onUpdateFileDownloadStarted(this);
        }
    }

    private void notifyListenerWithProgress(int progress) {
        if (getListener() != null) {
            getListener().onUpdateFileDownloadProgress(this, progress);
        }
    }

    private void notifyListenerUpdateDownloaded(List<Uri> updateUris) {
        if (getListener() != null) {
            getListener().onUpdateFileDownloaded(this, updateUris);
        }
    }

    public static final String DOWNLOAD_PERMISSION_GRANTED = "DOWNLOAD_PERMISSION_GRANTED";

    /**
     * Every callback receives the Updater, so one listener can tell several updaters apart.
     */
    public interface EventListener {
        void onStartCheckingForUpdate(Updater updater);
        void onUpdateError(Updater updater, Exception error);
        void onRemoteVersionReceived(Updater updater, int remoteVersionCode, String remoteVersionName);
        void onUpdateFileDownloadStarted(Updater updater);
        void onUpdateFileDownloadProgress(Updater updater, int progress);
        void onUpdateFileDownloaded(Updater updater, List<Uri> updateUris);
    }
}
