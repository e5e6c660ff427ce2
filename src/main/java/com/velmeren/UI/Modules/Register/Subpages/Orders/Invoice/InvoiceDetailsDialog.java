/*
 * print creates the dialog, hands it the order through a field and shows it. onCreateView then
 * fills in the customer name, one line per item and the order total from that order. The Print
 * button captures the invoice container view as an image made for the current system printer,
 * sends it to that printer and closes the dialog. The order lives only in a field, so the view
 * depends on print having set it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Invoice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoice copy of an order: billed customer, items and totals, shown and printed (as an
 * image) on the system printer.
 */
public class InvoiceDetailsDialog extends PopupFragment {

    /**
     * Set only by print, before show; onCreateView dereferences it without a null check.
     */
    private DBOrder mOrder;

    /**
     * Only shows the dialog. Printing happens later, when the user taps the Print button.
     */
    public static InvoiceDetailsDialog print(FragmentManager fragmentManager, DBOrder order) {
        InvoiceDetailsDialog dialog = new InvoiceDetailsDialog();
        dialog.mOrder = order;
        dialog.show(fragmentManager, InvoiceDetailsDialog.class.getName());
        return dialog;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_invoice_details, container, false);

        // The Print handler captures this view, so whatever the layout puts inside it is what
        // appears on paper.
        final View invoiceView = view.findViewById(R.id.invoice_container);
        TextView customerTextView = view.findViewById(R.id.customer_text_view);
        TextView itemsTextView = view.findViewById(R.id.items_text_view);
        TextView totalTextView = view.findViewById(R.id.total_text_view);
        Button closeButton = view.findViewById(R.id.close_button);
        Button printButton = view.findViewById(R.id.print_button);

        DBCustomer customer = mOrder.getCustomer();
        // If the customer fails isValidCustomer, the name line is left blank instead of showing a
        // full name.
        customerTextView.setText(DBCustomer.isValidCustomer(customer) ? customer.getFullName() : "");
        itemsTextView.setText(describeItems(mOrder));
        totalTextView.setText(Money.formatCurrency(mOrder.getTotal()));

        closeButton.setOnClickListener(v -> dismiss());
        printButton.setOnClickListener(v -> {
            // The printer is fetched at tap time, so the image goes to the system printer that is
            // current at that moment.
            Printer printer = DeviceManager.getSystemPrinter();
            printer.printImage(ReceiptPrinting.createScreenshot(invoiceView, printer), false);
            // Closes right after the image is handed to the printer, without waiting for any print
            // result.
            dismiss();
        });
        return view;
    }

    /**
     * Static and package-visible, so item text can be built from an order without a view. There is
     * one line per item in the order's item order: the formatted quantity, " x ", the display
     * name, two spaces, and then the formatted line total.
     */
    static String describeItems(DBOrder order) {
        List<String> lines = new ArrayList<>();
        for (DBOrderItem item : order.getItems()) {
            lines.add(String.format("%s x %s  %s", Money.formatDecimal(item.quantity), item.getDisplayName(), Money.formatCurrency(item.getTotal())));
        }
        return android.text.TextUtils.join("\n", lines);
    }
}
