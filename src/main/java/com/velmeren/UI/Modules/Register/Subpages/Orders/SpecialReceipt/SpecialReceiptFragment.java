/*
 * Shows a product's special receipt text and prints it. invalidateView fills the text view and is
 * called both from setProductService and from onViewCreated, so whichever happens last fills in
 * the text. printReceipts takes an asynchronous screenshot of the root view for each printer,
 * sends each bitmap to its own printer, then dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;

import java.util.List;

public class SpecialReceiptFragment extends PrintableFormFragment {

    private TextView mSpecialReceiptTextView;
    private DBProductService mProductService;

    public void setProductService(DBProductService productService) {
        mProductService = productService;

        // The product may arrive before the view exists, in which case invalidateView returns
        // early and onViewCreated fills the text later.
        invalidateView();
    }

    @Override
    protected View getPrintableView() {
        return getView();
    }

    @Override
    public void printReceipts() {
        // A null printer list ends printing and closes the popup.
        List<Printer> printers = preparePrinters();
        if (printers == null) {
            dismiss();
            return;
        }
        DBDeviceInfo.logMemoryInfo();

        // One capture per printer, since createScreenshotAsync receives the printer. Each
        // completion holds its own final printer reference, so bitmaps go to the matching printer.
        for (int i = 0; i < printers.size(); ++i) {
            final Printer printer = printers.get(i);
            ReceiptPrinting.ImageGenerationCompletion completion = new ReceiptPrinting.ImageGenerationCompletion() {
                @Override
                public void onCompletion(Bitmap screenshotImage) {
                    printer.printImage(screenshotImage, false);
                }
            };
            ReceiptPrinting.createScreenshotAsync(getView(), printer, completion);
        }
        // Dismisses right after scheduling the captures and does not wait for their completions.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        mSpecialReceiptTextView = rootView.findViewById(R.id.specialReceiptTextView);
        return rootView;
    }

    /**
     * Overridable layout, which must still contain specialReceiptTextView because onCreateView
     * looks it up.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_special_receipt;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    protected void invalidateView() {
        // Skips the update until both the view and the product are present.
        if (getView() == null || mProductService == null) {
            return;
        }

        mSpecialReceiptTextView.setText(mProductService.specialReceiptText);
    }
}
