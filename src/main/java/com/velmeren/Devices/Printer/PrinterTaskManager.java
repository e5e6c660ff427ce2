package com.velmeren.Devices.Printer;

import android.content.Intent;

import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.sql.Date;

/**
 * The print queue switch: with it on, a job printed on a printer whose queue is on is kept as a
 * DBPrintTask until it completes; the header's print queue shows the tasks still waiting.
 */
public class PrinterTaskManager {

    private static final String PRINT_QUEUE_ENABLED_KEY = "PRINT_QUEUE_ENABLED_KEY";
    private static final String PRINT_QUEUE_UPDATED = "PRINT_QUEUE_UPDATED";

    public static boolean isEnabled() {
        return Settings.getBool(PRINT_QUEUE_ENABLED_KEY, false);
    }

    public static void seEnabled(boolean enabled) {
        Settings.putBool(PRINT_QUEUE_ENABLED_KEY, enabled);
    }

    // Jobs waiting on the printer's queue are dropped with their tasks; the one printing finishes.
    public static void abortAllTasks(Printer printer) {
        printer.abortQueuedJobs();
        new Update(DBPrintTask.class).set("isDeleted = 1").where("printerId = ? AND isCompleted = 0", printer.getPrinterId()).execute();
        BroadcastManager.sendBroadcast(new Intent(PRINT_QUEUE_UPDATED));
    }

    // The task of a new job, or null when the printer's queue is off.
    static DBPrintTask createTask(Printer printer, Long orderReference) {
        if (!printer.isPrintQueueEnabled()) {
            return null;
        }
        DBPrintTask task = new DBPrintTask();
        task.printerId = printer.getPrinterId();
        task.orderMobileId = orderReference;
        task.createdDate = new Date(System.currentTimeMillis());
        saveTask(task);
        return task;
    }

    static void saveTask(DBPrintTask task) {
        task.saveWithoutRelations();
        BroadcastManager.sendBroadcast(new Intent(PRINT_QUEUE_UPDATED));
    }
}
