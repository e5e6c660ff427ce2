package com.velmeren.Helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.velmeren.isskit.Helpers.LogManager;

/**
 * The first WebView of a process takes long to make (the engine loads), which a report or web
 * payment page would show as a stall: soon after start, one WebView is made and dropped while the
 * screen is idle.
 */
public class ResourcePageWarmer {

    private static final long WARM_UP_DELAY_MS = 5000;
    private static boolean sIsWarmedUp;

    public static void schedule(Activity activity) {
        if (sIsWarmedUp) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (sIsWarmedUp || activity.isFinishing()) {
                return;
            }
            try {
                new WebView(activity).destroy();
                sIsWarmedUp = true;
            } catch (Exception e) {
                LogManager.log(e);
            }
        }, WARM_UP_DELAY_MS);
    }
}
