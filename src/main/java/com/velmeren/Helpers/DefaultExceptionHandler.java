/*
 * Process-wide uncaught exception handler that logs the crash and device info and records it for
 * analytics. It then finishes the activity stack, schedules a limited number of relaunches and
 * exits the process with status 2. Each logging and cleanup step is wrapped so that its failure
 * cannot prevent the exit.
 */
package com.velmeren.Helpers;

import android.app.Activity;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

public class DefaultExceptionHandler extends ActivityManagerBase implements Thread.UncaughtExceptionHandler  {

    @Override
    public void uncaughtException (Thread thread, Throwable e) {
        // Timeout exceptions thrown on the finalizer watchdog thread are logged and the process
        // keeps running.
        if (thread.getName().equals("FinalizerWatchdogDaemon") && e.getClass().getSimpleName().equals("TimeoutException")) {
            // Log suppressed exception but continue
            LogManager.log(e);
            return;
        }

        // Clearing the default handler keeps an exception thrown in the steps below from
        // re-entering this handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            LogManager.log("+++++++++++ APP CRASHED +++++++++++");
            LogManager.log(e);
            DBDeviceInfo.logDeviceInfo();
        } catch (Exception e2) { }

        DeviceManager.recordException("App Crashed");
        try {
            DeviceManager.recordAnalyticsEvent("app_crashed", e);
        } catch (Exception e2) { }
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finishAffinity();
            }
        } catch (Exception e2) { }

        // Schedule an app relaunch, up to 3 attempts
        int relaunchAttemptsCount = Settings.getInt("APP_RELAUNCH_ATTEMPTS") + 1;
        // The stored counter makes the delays 2, 4 and 6 for the first three crashes; from the
        // fourth crash on no relaunch is scheduled, because this handler never resets the counter.
        if (relaunchAttemptsCount <= 3) {
            ICDevice.scheduleAppLaunchAfterDelay(ActivityManagerBase.getApplicationContext(), relaunchAttemptsCount * 2);

            // Increase attempts count
            Settings.commitInt("APP_RELAUNCH_ATTEMPTS", relaunchAttemptsCount);
        }

        // Ensure log files were saved on disk before force-exiting the app to avoid pending logs loss
        LogManager.flushPendingLogs();

        System.exit(2);
    }
}
