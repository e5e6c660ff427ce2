/*
 * Popup that prints a product's special receipt. renderAndPrintReceipt builds the dialog with
 * receipt-print settings carrying the print index, plus the product and a list of the target
 * printers, then shows it. The inherited popup receives the content fragment through
 * getPrintableFragment and its progress text through getLoadingText. performAdditionalSetup hands
 * the stored product to that fragment.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.HashSet;

public class SpecialReceiptDialog extends PrintablePopupFragment {

    private DBProductService mProductService;
    /**
     * Built during field initialization through an overridable factory, so a subclass can supply
     * its own fragment type. The factory runs before the subclass's own field initializers.
     */
    protected final SpecialReceiptFragment mSpecialReceiptFragment = createSpecialReceiptFragment();

    public void setProductService(DBProductService productService) {
        mProductService = productService;
    }

    protected SpecialReceiptFragment createSpecialReceiptFragment() { return new SpecialReceiptFragment(); }

    /**
     * Index 0 selects the plain message and any positive index selects the numbered one.
     * printIndex is passed to format in both cases.
     */
    @Override
    protected String getLoadingText() {
        int printIndex = mSettings.getPrintIndex();

        int resId = R.string.sending_to_printer_special_receipt;
        if (printIndex > 0) {
            resId = R.string.sending_to_printer_special_receipt_number;
        }

        return String.format(LocalizationManager.getString(resId), printIndex);
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mSpecialReceiptFragment;
    }

    @Override
    protected void performAdditionalSetup(View rootView) {
        mSpecialReceiptFragment.setProductService(mProductService);
    }

    /**
     * The fragment tag includes the print index, so dialogs for different indexes get distinct
     * tags. The printer set is copied into a new list.
     */
    public static void renderAndPrintReceipt(DBProductService productService,
                                             FragmentManager manager,
                                             HashSet<Printer> printers,
                                             int printIndex) {
        SpecialReceiptDialog fragmentDialog = new SpecialReceiptDialog();

        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT);
        receiptSettings.setPrintIndex(printIndex);

        fragmentDialog.setProductService(productService);
        fragmentDialog.setReceiptSettings(receiptSettings);
        fragmentDialog.setPrinters(new ArrayList<>(printers));

        fragmentDialog.show(manager, String.format("specialReceiptPrintReceipt_%s", printIndex));
    }
}
