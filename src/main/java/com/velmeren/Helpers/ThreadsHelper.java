/*
 * Sends Runnables either to the main UI thread through a Handler on the main Looper, or to a new
 * Thread started for each call. The delayed background variants wait on the main thread's queue
 * and then start the thread. runOnBackgroundWithProgress shows a progress dialog, runs the task
 * off the UI thread, and dismisses the dialog on the UI thread even if the task throws.
 */
package com.velmeren.Helpers;

import android.os.Handler;
import android.os.Looper;

import com.velmeren.UI.Shared.Components.ICProgressDialog;

public class ThreadsHelper {
    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void runOnUiThread(Runnable task, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delay);
    }

    public static void runOnBackground(Runnable task) {
        new Thread(task).start();
    }

    public static void runOnBackground(String threadName, Runnable task) {
        new Thread(task, threadName).start();
    }

    public static void runOnBackground(Runnable task, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> runOnBackground(task), delay);
    }

    public static void runOnBackground(String threadName, Runnable task, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> runOnBackground(threadName, task), delay);
    }

    public static void runOnBackgroundWithProgress(Runnable task) {
        ICProgressDialog.processing();
        runOnBackground(() -> {
            try {
                task.run();
            } finally {
                runOnUiThread(ICProgressDialog::dismiss);
            }
        });
    }
}
