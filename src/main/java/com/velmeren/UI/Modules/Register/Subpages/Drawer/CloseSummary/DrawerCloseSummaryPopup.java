/*
 * Shows the drawer-close summary inside a printable report popup that wraps one
 * DrawerCloseSummaryFragment created with the popup. showPrintableReport builds and shows the
 * popup, optionally in receipt-print mode. syncAndGenerateReportData checks on a background thread
 * whether sales data needs syncing, then queues a sync scenario whose completion calls
 * onReportDataPrepared. That step loads the active cash register and either hands it to the
 * fragment through onReportReady or dismisses with an error. When the popup is dismissed in print
 * mode, the completion callback fires.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintableWebReportPopup;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

public class DrawerCloseSummaryPopup extends PrintableWebReportPopup {
    private DBCashRegister mRegister;
    private final DrawerCloseSummaryFragment mDrawerCloseSummaryFragment;
    /**
     * Called on dismissal, only in print mode and only when it is non-null.
     */
    private Callback<Void> mPrintCompletion;

    public DrawerCloseSummaryPopup() {
        super();

        mDrawerCloseSummaryFragment = new DrawerCloseSummaryFragment();
    }

    private DBCashRegister getRegister() {
        return mRegister;
    }

    private void setRegister(DBCashRegister register) {
        mRegister = register;
    }

    private void setCompletionCallback(Callback<Void> completion) {
        mPrintCompletion = completion;
    }

    /**
     * With autoPrint the popup gets receipt-print render settings; otherwise no receipt settings
     * are set here.
     */
    public static void showPrintableReport(DBCashRegister register,
                                           FragmentManager fragmentManager, boolean autoPrint, Callback<Void> completion) {
        final DrawerCloseSummaryPopup popup = new DrawerCloseSummaryPopup();
        popup.setRegister(register);
        popup.setCompletionCallback(completion);

        if (autoPrint) {
            popup.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT));
        }

        popup.show(fragmentManager, "xzReportPopup");
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mDrawerCloseSummaryFragment;
    }

    @Override
    protected void syncAndGenerateReportData() {
        // The sync-required check runs off the UI thread; setting the loading message and queuing
        // the scenario happen back on the UI thread.
        ThreadsHelper.runOnBackground(() -> {
            final boolean dataSyncRequired = DBCashRegister.isSalesDataSyncRequired();

            ThreadsHelper.runOnUiThread(() -> {
                if (getView() != null) {
                    setLoadingMessage(dataSyncRequired ? R.string.cash_register_syncing_sales : R.string.cash_register_calculating_totals);
                }

                LogManager.log("X/Z Report > Sales data sync needed: %s", dataSyncRequired);

                final Runnable completionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the view is gone, so a popup dismissed during the sync
                        // neither loads a register nor fills the form.
                        if (getView() != null) {
                            onReportDataPrepared();
                        }
                    }
                };

                final SyncScenario scenario = ICSyncScenario.cashRegisterDataSyncScenario(dataSyncRequired, completionRunnable);
                SyncManager.getInstance().addSyncScenario(scenario);
            });
        });
    }

    @Override
    protected int getTitleResId() {
        return R.string.x_report;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return mDrawerCloseSummaryFragment.getNavigationItem();
    }

    @Override
    protected View.OnClickListener getOnPrintAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerCloseSummaryFragment.printReceipts();
            }
        };
    }

    @Override
    protected void onReportDataPrepared() {
        super.onReportDataPrepared();

        // The register passed to showPrintableReport is replaced here by the register that is
        // active after the sync; if none is active, the popup dismisses and shows an error.
        setRegister(DBCashRegister.getActiveCashRegister());

        if (getRegister() != null) {
            onReportReady();
        } else {
            dismiss();
            ICAlertDialog.error(R.string.cash_register_not_found_error);
        }
     }

    @Override
    protected void onReportReady() {
        // The fragment gets the register before the base class's ready handling runs; its
        // setRegister fills the form at once if the fragment's view already exists.
        mDrawerCloseSummaryFragment.setRegister(getRegister());

        super.onReportReady();
     }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mPrintCompletion != null && isPrintMode()) {
            // Void result, so null is passed.
            mPrintCompletion.onSuccess(null);
        }

        LogManager.log("X/Z Report > Popup dismissed");
    }
}
