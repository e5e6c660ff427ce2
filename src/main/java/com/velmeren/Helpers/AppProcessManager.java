package com.velmeren.Helpers;

import com.velmeren.isskit.Helpers.LogManager;

/**
 * Knows whether the app's screen is in the foreground: the root activity reports its resume and
 * its stop (also when the user exits through the info popup).
 */
public class AppProcessManager {

    private static boolean sIsInForeground;

    public static synchronized void onResume() {
        sIsInForeground = true;
    }

    public static synchronized void onStop() {
        if (sIsInForeground) {
            LogManager.log("App went to the background");
        }
        sIsInForeground = false;
    }
}
