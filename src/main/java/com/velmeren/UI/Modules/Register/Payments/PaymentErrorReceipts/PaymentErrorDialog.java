/*
 * Shows a print popup holding a payment error fragment and passes the error lines to it; the
 * static helper creates the dialog, stores the details and shows it.
 */
package com.velmeren.UI.Modules.Register.Payments.PaymentErrorReceipts;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

public class PaymentErrorDialog extends PrintablePopupFragment {
    /**
     * Created with the dialog, so the same fragment is both filled and printed.
     */
    private final PaymentErrorFragment mPaymentErrorFragment = new PaymentErrorFragment();
    private List<String> mErrorDetails = null;

    public void setErrorDetails(List<String> errorDetails) {
        mErrorDetails = errorDetails;
    }

    public static void printPaymentError(List<String> errorDetails, FragmentManager fragmentManager) {
        LogManager.log("Printing payment error");
        // Without a manager the dialog can't be shown, so a toast reports the failure.
        if (fragmentManager == null) {
            ICAlertDialog.toastError("Error: unable to send payment error to printer");
            return;
        }

        PaymentErrorDialog fragmentDialog = new PaymentErrorDialog();
        fragmentDialog.setErrorDetails(errorDetails);
        fragmentDialog.show(fragmentManager, "paymentErrorPrintReceipt");
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mPaymentErrorFragment;
    }

    @Override
    protected void performAdditionalSetup(View rootView) {
        // Hands over whatever list was stored, which is null if setErrorDetails never ran.
        mPaymentErrorFragment.setErrorDetails(mErrorDetails);
    }
}
