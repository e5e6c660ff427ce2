/*
 * show puts the printer and the queue flag straight into fields of a new instance and then shows
 * it. onCreateView builds one formatted text from the printer's properties. The fields are not
 * kept in the arguments bundle, so a dialog that Android re-creates has no printer and dismisses
 * itself.
 */
package com.velmeren.UI.Modules.Settings.Detail.Options.Printer.PrintProperties;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * A printer's print properties as the app prints with them: paper width, text size, cash
 * drawer, kitchen layout, and whether jobs go through the print queue.
 */
public class PrintPropertiesDialog extends PopupFragment {

    private Printer mPrinter;
    /**
     * Given by the caller rather than read from the printer.
     */
    private boolean mPrintQueueEnabled;

    public static void show(FragmentManager fragmentManager, Printer printer, boolean printQueueEnabled) {
        // A null printer shows nothing at all.
        if (printer == null) {
            return;
        }
        PrintPropertiesDialog dialog = new PrintPropertiesDialog();
        dialog.mPrinter = printer;
        dialog.mPrintQueueEnabled = printQueueEnabled;
        dialog.show(fragmentManager, PrintPropertiesDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_print_properties, container, false);
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView propertiesTextView = view.findViewById(R.id.properties_text_view);
        Button closeButton = view.findViewById(R.id.close_button);

        // Reached when the fragment was re-created without going through show.
        if (mPrinter == null) {
            dismiss();
            return view;
        }

        Printer.PrinterProperties properties = mPrinter.getProperties();
        titleTextView.setText(mPrinter.getName());
        // Five strings fill the format: width, or "-" when it is unknown, then text size
        // multiplier, cash drawer option, kitchen layout option, and the localized queue on or off
        // text.
        propertiesTextView.setText(LocalizationManager.getString(R.string.print_properties_format,
                properties.printableWidth != null ? String.valueOf(properties.printableWidth) : "-",
                String.valueOf(properties.textSizeMultiplier),
                String.valueOf(properties.cashDrawerOption),
                String.valueOf(properties.kitchenReceiptLayoutOption),
                LocalizationManager.getString(mPrintQueueEnabled ? R.string.print_properties_queue_on : R.string.print_properties_queue_off)));
        closeButton.setOnClickListener(v -> dismiss());
        return view;
    }
}
