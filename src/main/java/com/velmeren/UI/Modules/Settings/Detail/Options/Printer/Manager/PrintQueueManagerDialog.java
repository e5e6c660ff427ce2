/*
 * Builds its message once, when the dialog is created. Each connected printer whose queue is
 * enabled adds one line with its count of waiting tasks and joins a list. The Clear button then
 * aborts all tasks on exactly the printers in that list. Done only closes the dialog.
 */
package com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterTaskManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The header's print queue: how many jobs wait on each connected printer whose queue is on, and
 * a way to drop them all.
 */
public class PrintQueueManagerDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new PrintQueueManagerDialog().show(fragmentManager, "PrintQueueManagerDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A snapshot taken at creation: Clear acts on these printers, not on printers connected
        // later.
        final List<Printer> printers = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (Printer printer : DeviceManager.getConnectedPrinters()) {
            if (!printer.isPrintQueueEnabled()) {
                continue;
            }
            printers.add(printer);
            // The count query takes a list of ids, so a one-element list gives the count for this
            // printer alone.
            List<String> printerIds = new ArrayList<>();
            printerIds.add(printer.getPrinterId());
            message.append(LocalizationManager.getString(R.string.print_queue_printer_tasks,
                    printer.getNameWithLocation(), DBPrintTask.Repository.getCountTasks(printerIds))).append('\n');
        }

        // trim drops the last line's newline; with no queue-enabled printer, the message is empty.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.printers_button)
                .setMessage(message.toString().trim())
                .setPositiveButton(R.string.app_general_done, null)
                .setNegativeButton(R.string.print_queue_clear, (dialog, which) -> {
                    for (Printer printer : printers) {
                        PrinterTaskManager.abortAllTasks(printer);
                    }
                })
                .create();
    }
}
