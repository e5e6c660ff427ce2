package com.velmeren.Devices.Printer;

import com.velmeren.Helpers.Settings;

/**
 * The print queue switch: with it on, printers that allow it check paper and cover before each
 * job and keep their jobs in order.
 */
public class PrinterTaskManager {

    private static final String PRINT_QUEUE_ENABLED_KEY = "PRINT_QUEUE_ENABLED_KEY";

    public static boolean isEnabled() {
        return Settings.getBool(PRINT_QUEUE_ENABLED_KEY, false);
    }

    public static void seEnabled(boolean enabled) {
        Settings.putBool(PRINT_QUEUE_ENABLED_KEY, enabled);
    }

    // Jobs waiting on the printer's queue are dropped; the one printing finishes.
    public static void abortAllTasks(Printer printer) {
        printer.abortQueuedJobs();
    }
}
