package com.velmeren.Helpers.Anydesk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velmeren.isskit.Helpers.LogManager;

/**
 * Opens the AnyDesk remote support app, through which support staff reach the device; when it is
 * not installed, its page in the device's app store.
 */
public class AnydeskManager {

    public static final String ANYDESK_PACKAGE = "com.anydesk.anydeskandroid";

    public static void launch(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(ANYDESK_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ANYDESK_PACKAGE));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogManager.log(e);
        }
    }

    /**
     * AnyDesk is opened without runtime permissions, so no answer is this manager's.
     */
    public static boolean handlePermissionAccess(int requestCode, boolean isPermissionGranted) {
        return false;
    }
}
