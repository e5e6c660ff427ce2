package com.velmeren.isskit.Helpers.apk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Downloads an update APK into the app's cache folder on a background thread; the listener hears
 * the progress, the file's URI, or the error on the main thread.
 */
public class DownloadApkHelper {

    public interface Listener {
        void onDownloadProgress(int progress);

        void onDownloaded(java.util.List<Uri> downloadedURIs);

        void onError(Exception exception);
    }

    public static class ApkInfo {
        public final String fileName;
        public final String url;
        public final String title;

        public ApkInfo(String fileName, String url, String title) {
            this.fileName = fileName;
            this.url = url;
            this.title = title;
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    public DownloadApkHelper(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Starts the download; false when it could not start. The file goes to the app's own cache
     * folder, which needs no storage permission, so the request code is not used for a request.
     */
    public boolean download(int permissionRequestCode, final ApkInfo info) {
        final File target = new File(mContext.getCacheDir(), info.fileName);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
                int total = connection.getContentLength();
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    int read;
                    int lastProgress = -1;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        done += read;
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            mMainHandler.post(() -> { if (mListener != null) mListener.onDownloadProgress(progress); });
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                mMainHandler.post(() -> { if (mListener != null) mListener.onDownloaded(Collections.singletonList(Uri.fromFile(target))); });
            } catch (final Exception e) {
                mMainHandler.post(() -> { if (mListener != null) mListener.onError(e); });
            }
        }).start();
        return true;
    }
}
