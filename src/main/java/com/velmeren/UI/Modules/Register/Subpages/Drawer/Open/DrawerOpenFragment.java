/*
 * Opens the cash drawer. Once confirmed, it saves a new cash register with the counted start-up
 * cash and denominations, then deletes old diagnostics logs behind a progress dialog before
 * reporting that it finished. The form fragment calls onOpenDrawer, which validates the form, asks
 * for confirmation when the start-up total is zero, and then runs openDrawer. If sync is running
 * when this screen is set up it is paused, and it is resumed when the view is destroyed.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Open;

import android.content.DialogInterface;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.util.Date;

public class DrawerOpenFragment extends DrawerOperationFragment implements DrawerOpenFormFragment.EventListener {

    @Override
    protected int getTitleId() {
        return R.string.drawer_open;
    }

    @Override
    protected Class<? extends DrawerFormFragment> getOperationFormFragmentClass() {
        return DrawerOpenFormFragment.class;
    }

    @Override
    public DrawerOpenFormFragment getOperationFormFragment() {
        return (DrawerOpenFormFragment)super.getOperationFormFragment();
    }

    @Override
    protected void initialSetup() {
        // Registers itself to receive the form's open-drawer click.
        getOperationFormFragment().setListener(this);
        setState(State.Default);

        // Only a sync that is in progress is paused here; onDestroyView resumes sync whenever it
        // is paused.
        if (SyncManager.getInstance().getState() == SyncManager.State.IN_PROGRESS) {
            SyncManager.getInstance().pause();
        }
    }

    @Override
    public void onDestroyView() {
        if (SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
            SyncManager.getInstance().resume();
        }
        super.onDestroyView();
    }

    @Override
    protected void processCashDrawerOperation() {
        if (!getOperationFormFragment().validateItemValues()) {
            LogManager.log("Drawer Close > Validation failed");
            return;
        }

        final double startUpCash = getOperationFormFragment().getTotalInDrawer();
        // The total is compared after rounding to cents. Cancelling the dialog leaves the drawer
        // closed, and continuing opens it with the same unrounded amount.
        if (Money.roundToCents(startUpCash) == 0) {
            ICAlertDialog.confirm(
                    R.string.app_general_confirm,
                    R.string.open_cash_drawer_zero_amount,
                    R.string.app_general_continue,
                    R.string.app_general_cancel,
                    (dialog, which) -> openDrawer(startUpCash),
                    null
            );
            return;
        }
        openDrawer(startUpCash);
    }

    private void openDrawer(double startUpCash) {
        DBCashRegister activeRegister = DBCashRegister.getActiveCashRegister();
        // An already open register is kept and no new one is created, yet the operation still
        // reports a finish with true.
        if (activeRegister != null) {
            LogManager.log("Drawer Open > Register %s is already open, keeping it", activeRegister);
            ICAlertDialog.warning(R.string.drawer_already_opened);
            notifyListenerAboutFinish(true);
            return;
        }

        DBCashRegister cashRegister = new DBCashRegister();

        LogManager.log("Drawer Open > Processing cash drawer operation");

        // Runs before the denominations are read from the form below.
        harvestDenominations();

        cashRegister.startUpCash = startUpCash;
        cashRegister.startUpCashDenominations = getOperationFormFragment().getDrawerDenominations();
        // The register is saved before log cleanup starts, so a failed cleanup does not undo the
        // opening.
        cashRegister.saveWithoutRelations();

        ICProgressDialog.show(R.string.processing, R.string.performance_optimization);
        ThreadsHelper.runOnBackground(() -> {
            // Logs older than 30 days before now are deleted off the UI thread.
            Date logsExpireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
            Diagnostics.deleteLogs(logsExpireDate, new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    LogManager.log("Drawer Open > Logs deleted");
                    finalizeOperation();
                }

                @Override
                public void onError(Exception e) {
                    LogManager.log("Drawer Open > Error deleting logs: %s", e.getMessage());
                    finalizeOperation();
                }

                // Both the success path and the error path end here. The UI work is posted back to
                // the main thread, so the dialog closes and the listener is told the opening
                // finished either way.
                void finalizeOperation() {
                    ThreadsHelper.runOnUiThread(() -> {
                        ICProgressDialog.dismiss();
                        notifyListenerAboutFinish(true);
                    });
                }
            });
        });
    }

    @Override
    public void onOpenDrawer() {
        processCashDrawerOperation();
    }
}
