/*
 * Copies each given APK into one PackageInstaller full-install session and commits it, with a
 * pending intent that starts the activity named by startActivityPath. The callback hears success
 * as soon as the commit is requested, not when the install ends. A failure while writing or
 * committing abandons the session, and every failure reaches callback.onError.
 */
package com.velmeren.isskit.Helpers.apk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.velmeren.isskit.Helpers.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Installs APKs through a PackageInstaller session (silent on devices where the app may install
 * packages). When the session ends, the system starts the given activity ("package/class").
 */
public class InstallApkHelper {

    public static void performSilentInstall(Context context, List<Uri> apkUris, String startActivityPath, Callback<Void> callback) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                int index = 0;
                for (Uri uri : apkUris) {
                    try (InputStream input = context.getContentResolver().openInputStream(uri);
                         OutputStream output = session.openWrite("apk" + index++, 0, -1)) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = input.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                        session.fsync(output);
                    }
                }
                Intent startIntent = new Intent().setComponent(ComponentName.unflattenFromString(startActivityPath))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Using the session ID as the request code keeps pending intents of different
                // sessions apart. FLAG_MUTABLE lets the installer add its status extras to the
                // intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, sessionId, startIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            } catch (Exception e) {
                // Abandoning releases the half-written session, and the rethrow passes the error
                // to the outer catch and so to the callback.
                installer.abandonSession(sessionId);
                throw e;
            }
            callback.onSuccess(null);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
