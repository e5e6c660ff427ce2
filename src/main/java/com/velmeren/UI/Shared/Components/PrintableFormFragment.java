/*
 * Base form fragment that can render itself to printers. In print mode it waits for the first
 * global layout. It then captures the view a subclass returns from getPrintableView as one image
 * per printer and sends each image to its printer. The printer list and receipt settings are set
 * from outside, by a host such as PrintablePopupFragment, before the view is created. After the
 * captures are queued, or when no printer or view is available, it closes itself by clicking the
 * navigation item's left button.
 */
package com.velmeren.UI.Shared.Components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintableFormFragment extends FormFragment {

    protected ReceiptSettings mSettings = new ReceiptSettings();
    /**
     * Null means no list was given; getPrinters then hands back a fresh empty list.
     */
    protected List<Printer> mPrinters = null;

    public PrintableFormFragment() {
        super();
    }

    public ReceiptSettings getReceiptSettings() {
        return mSettings;
    }

    public void setReceiptSettings(ReceiptSettings mSettings) {
        this.mSettings = mSettings;
    }

    public List<Printer> getPrinters() {
        // When a list is set, the field itself is returned, so callers that add to it change this
        // fragment's list.
        return mPrinters == null ? new ArrayList<Printer>() : mPrinters;
    }

    public void setPrinters(List<Printer> mPrinters) {
        this.mPrinters = mPrinters;
    }

    protected boolean isPrintMode() {
        return ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
    }

    /**
     * Returns null when nothing should be printed, after showing an error toast; otherwise it
     * returns a non-empty list. An empty list gets the default printer. With no default printer, a
     * printer refresh is requested and null is returned.
     */
    protected List<Printer> preparePrinters() {
        if (getPrintableView() == null) {
            ICAlertDialog.toastError("Error: failed to generate printable receipt");
            return null;
        }

        List<Printer> printers = getPrinters();
        if (printers.isEmpty()) {
            Printer printer = DeviceManager.getDefaultPrinter();
            if (printer != null) {
                printers.add(printer);
            } else {
                ICAlertDialog.toastError(R.string.no_default_printer);
                DeviceManager.refreshPrinters();
                return null;
            }
        }

        return printers;
    }

    /**
     * Closing goes through the left button's click handler, which the hosting popup sets to
     * dismiss itself. Without a left button nothing happens.
     */
    protected void dismiss() {
        // there is no method on the current form to invoke for dismission now
        // can tap on the left button to handle OnClick event
        Button leftButton = getNavigationItem().getLeftButton();
        if (leftButton != null) {
            leftButton.performClick();
        }
    }

    public void printReceipts() {
        List<Printer> printers = preparePrinters();
        if (printers == null) {
            dismiss();
            return;
        }

        View receipt = getPrintableView();
        // Captures run asynchronously, one per printer, and each is given its target printer. Each
        // completion prints only the image made for its own printer.
        for (final Printer printer : printers) {
            ReceiptPrinting.ImageGenerationCompletion completion = new ReceiptPrinting.ImageGenerationCompletion() {
                @Override
                public void onCompletion(Bitmap screenshotImage) {
                    printer.printImage(screenshotImage, false);
                }
            };

            // List views and forms have their own capture overloads; any other view uses the
            // general one.
            if (receipt instanceof ListView) {
                ReceiptPrinting.createScreenshotAsync((ListView) receipt, printer, completion);
            } else if (receipt instanceof Form) {
                ReceiptPrinting.createScreenshotAsync((Form) receipt, printer, completion);
            } else {
                ReceiptPrinting.createScreenshotAsync(receipt, printer, completion);
            }
        }

        // Runs right after the captures are queued, without waiting for them to complete.
        dismiss();
    }

    protected abstract View getPrintableView();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isPrintMode()) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Printing waits for the first layout pass so that the view has real sizes to capture.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() == null) return;

                    ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
                    // The listener removes itself so that printing runs once, not on every later
                    // layout pass. The observer is fetched again because the one taken in
                    // onViewCreated may no longer be alive.
                    if (viewTreeObserver.isAlive()) viewTreeObserver.removeOnGlobalLayoutListener(this);

                    printReceipts();
                }
            });
        }
    }

}
