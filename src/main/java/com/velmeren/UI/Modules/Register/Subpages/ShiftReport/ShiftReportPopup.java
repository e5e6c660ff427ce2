/*
 * Shows a printable shift report for one employee over a chosen date range. The static entry point
 * first opens a date filter popup, and the report popup is only created and shown once a filter is
 * picked. Before asking for report data, syncAndGenerateReportData checks the local database for
 * this employee's order items, tips and time clock rows that are still marked inserted or updated.
 * If any exist, it queues a time clock sync followed by an order sync and continues when the sync
 * completes; otherwise it continues at once. onReportDataPrepared then starts a
 * ShiftReportInfoTask for the date range, and its finished callback stores the result and hands
 * it, with the filter, to the fragment in onReportReady.
 */
package com.velmeren.UI.Modules.Register.Subpages.ShiftReport;

import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.ShiftReportInfoTask;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilter;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilterType;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintableWebReportPopup;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class ShiftReportPopup extends PrintableWebReportPopup implements WebTask.WebTaskListener,
        ShiftReportFragment.EventListener {

    /**
     * Created together with the popup and returned for printing, navigation and the print action,
     * so all of them act on the same fragment instance.
     */
    private final ShiftReportFragment mShiftReportFragment = new ShiftReportFragment();
    private DBEmployee mEmployee;
    private ShiftReportInfoTask mShiftReportInfoTask;
    private ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo;
    /**
     * Defaults to today, but showPrintableReport replaces it with the user's selection before the
     * popup is shown.
     */
    private DateFilter mDateFilter = new DateFilter(DateFilterType.Today);

    /**
     * Each filter selection event creates and shows a new report popup. The picker starts on today
     * and offers only the present-range filter types.
     */
    public static void showPrintableReport(final DBEmployee employee, final FragmentManager fragmentManager) {
        DateFilterPopup dateFilterPopup = new DateFilterPopup();
        dateFilterPopup.setDateFilterTypes(DateFilterType.getPresentDateFilterTypes());
        dateFilterPopup.setListener(new DateFilterPopup.EventListener() {
            @Override
            public void onOrdersDateFilterSelected(DateFilter dateFilter) {
                ShiftReportPopup popup = new ShiftReportPopup();
                popup.setDateFilter(dateFilter);
                popup.setEmployee(employee);
                popup.show(fragmentManager, "shiftReportPopup");
            }
        });

        DateFilter dateFilter = new DateFilter(DateFilterType.Today);
        dateFilterPopup.setDateFilter(dateFilter);
        dateFilterPopup.setShowDoneButton(true);
        dateFilterPopup.show(fragmentManager, DateFilterPopup.class.getSimpleName());
    }

    public void setDateFilter(DateFilter dateFilter) {
        this.mDateFilter = dateFilter;
    }

    private ShiftReportInfoTask.ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    private void setShiftReportInfo(ShiftReportInfoTask.ShiftReportInfo shiftReportInfo) {
        this.mShiftReportInfo = shiftReportInfo;
    }

    private DBEmployee getEmployee() {
        return mEmployee;
    }

    private void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mShiftReportFragment;
    }

    @Override
    protected void syncAndGenerateReportData() {
        DBEmployee employee = getEmployee();
        boolean unsyncedOrderDataExists = false;
        // Order items keep the employee in stylistId and tips keep it in employeeId, so the column
        // name is picked per child type.
        for (Class<? extends OrderChildObject> chc : Arrays.asList(DBOrderItem.class, DBTip.class)) {
            String columnName = chc.equals(DBOrderItem.class) ? "stylistId" : "employeeId";

            // A child row counts as unsynced when its order is not on hold and either the order is
            // marked inserted or the child itself is marked inserted with a non-null orderId.
            unsyncedOrderDataExists = new Select().from(chc).as("OC").innerJoin(DBOrder.class).as("O")
                    .on("OC.orderMobileId = O.mobileId")
                    .where("O.isOnHold = 0").and("(O.isInserted = 1 OR (OC.orderId is not null AND OC.isInserted = 1))")
                    .and("OC." + columnName + " = ?", employee.id)
                    .exists();

            // Without this break, the next iteration would overwrite a true result with the tip
            // query's answer.
            if (unsyncedOrderDataExists) {
                break;
            }
        }

        // A time clock row is pending if it was inserted or updated locally for this employee.
        boolean unsyncedTimeClocksExist = new Select().from(DBTimeClock.class)
                .where("(isInserted = 1 OR isUpdated = 1)")
                .and("employeeId = ?", employee.id)
                .exists();

        boolean shouldSyncSales = unsyncedOrderDataExists || unsyncedTimeClocksExist;
        setLoadingMessage(shouldSyncSales ? R.string.cash_register_syncing_sales : R.string.cash_register_calculating_totals);
        if (shouldSyncSales) {
            Runnable completionRunnable = new Runnable() {
                @Override
                public void run() {
                    // The sync finishes asynchronously. If the popup's view no longer exists by
                    // then, the report is not continued.
                    if (getView() == null)
                        return;

                    onReportDataPrepared();
                }
            };

            // The time clock scenario comes first and the order scenario is appended to it. The
            // completion runnable is attached only to the appended order scenario.
            SyncScenario scenario = ICSyncScenario.timeClockSyncScenario();
            scenario.appendScenario(ICSyncScenario.orderSyncScenario(completionRunnable));
            SyncManager.getInstance().addSyncScenario(scenario);
        } else {
            onReportDataPrepared();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.shift_report;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return mShiftReportFragment.getNavigationItem();
    }

    @Override
    protected View.OnClickListener getOnPrintAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShiftReportFragment.printReceipts();
            }
        };
    }

    @Override
    protected void onReportDataPrepared() {
        super.onReportDataPrepared();
        // The base class handles the prepared state first, and then the server request for the
        // employee's shift figures starts.
        requestShiftReportInfo(getEmployee());
    }

    private void requestShiftReportInfo(DBEmployee employee) {
        // Stops a task still running from an earlier request, for example after onTipOff prepares
        // the data again, so only the newest request feeds the report.
        if (mShiftReportInfoTask != null) {
            mShiftReportInfoTask.stop();
        }

        Pair<Date, Date> dateRange = mDateFilter.getDateRange();
        Date starDate = dateRange.first;
        Date endDate = dateRange.second;

        Map<String, Object> params = ShiftReportInfoTask.prepareParams(employee.id, endDate, starDate);
        mShiftReportInfoTask = new ShiftReportInfoTask(params);
        mShiftReportInfoTask.setEmployee(employee);
        mShiftReportInfoTask.setListener(this);
        mShiftReportInfoTask.execute();
    }

    @Override
    protected void performAdditionalSetup(View v) {
        // Registers the popup for the fragment's onTipOff event before the base setup runs.
        mShiftReportFragment.setListener(this);
        super.performAdditionalSetup(v);
    }

    @Override
    protected void onReportReady() {
        // The fragment receives the date filter and the fetched info before the base class handles
        // the ready report.
        mShiftReportFragment.setDateFilter(mDateFilter);
        mShiftReportFragment.setShiftReportInfo(getShiftReportInfo());
        super.onReportReady();
    }

    @Override
    public void onTipOff() {
        // Reruns the whole preparation, including the unsynced-data check and a fresh info
        // request.
        prepareReportData();
    }

    /**
     * Web task delegate methods
     */
    @Override
    public void onTaskStarted(WebTask task) {
        // Replaces the syncing message once the web request itself has started.
        setLoadingMessage(R.string.cash_register_calculating_totals);
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progressPercentage) {
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int totalPages) {
    }

    @Override
    public void onTaskFinished(WebTask task) {
        // The cast holds because only ShiftReportInfoTask instances register this popup as their
        // listener here.
        ShiftReportInfoTask infoTask = (ShiftReportInfoTask) task;
        ShiftReportInfoTask.ShiftReportInfo info = infoTask.getShiftReportInfo();

        setShiftReportInfo(info);
        onReportReady();
    }

    @Override
    public void onTaskFailed(WebTask task, Exception exception) {
        // On failure, the popup closes and an error dialog shows the exception message.
        dismiss();

        ICAlertDialog.error(exception.getMessage());
    }
    /* Web task delegate methods end */
}
