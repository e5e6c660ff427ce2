package com.velmeren.Helpers;

import android.content.Intent;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Tells when the app's previous process ended while its screen was in the foreground (the system
 * or a crash killed it, not the user leaving): the root activity reports its resume and its stop,
 * a flag in the settings keeps whether the screen is up, and the first resume of a new process
 * that finds the flag still set sends the sticky ACTION_APP_PROCESS_TERMINATED (the root
 * activity then explains the restart).
 */
public class AppProcessManager {

    public static final String ACTION_APP_PROCESS_TERMINATED = "ACTION_APP_PROCESS_TERMINATED";
    private static final String APP_IN_FOREGROUND_KEY = "APP_IN_FOREGROUND";

    private static boolean sIsFirstResumeOfProcess = true;

    public static synchronized void onResume() {
        if (sIsFirstResumeOfProcess) {
            sIsFirstResumeOfProcess = false;
            if (Settings.getBool(APP_IN_FOREGROUND_KEY, false)) {
                LogManager.log("The previous app process ended while in the foreground");
                BroadcastManager.sendStickyBroadcast(new Intent(ACTION_APP_PROCESS_TERMINATED));
            }
        }
        Settings.putBool(APP_IN_FOREGROUND_KEY, true);
    }

    public static synchronized void onStop() {
        Settings.putBool(APP_IN_FOREGROUND_KEY, false);
    }
}
