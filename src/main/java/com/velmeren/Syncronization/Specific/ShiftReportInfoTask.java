/*
 * Requests a shift report for a period and picks out the figures of one employee. prepareParams
 * formats the two dates and the id into the request map. setEmployee must be called before the
 * reply arrives, because the reply handler matches rows against that employee and fails with an
 * error when none is set. The matching row is copied into a ShiftReportInfo and stored for
 * getShiftReportInfo, and then the listener is told the task finished.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiftReportInfoTask extends AuthenticatedJsonTask {

    /**
     * An inner class, so each instance is tied to a task. Fields missing from the reply read as 0
     * for the int fields and NaN for the double fields, which are the defaults of org.json's
     * optInt and optDouble.
     */
    public class ShiftReportInfo {
        public DBEmployee employee;
        public int transactionsNumber;
        public double productsTotal;
        public double servicesTotal;
        public double cashTotal;
        public double creditCardTotal;
        public double totalSales;
        public double tips;
        public double tipOffAmount;
        public double commissions;
        public int workingMinutes;
        public double workingPay;
    }


    private DBEmployee mEmployee;

    public ShiftReportInfo getShiftReportInfo() {
        // Stays null until a reply with a matching row has been parsed.
        return mShiftReportInfo;
    }

    private ShiftReportInfo mShiftReportInfo;

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(final DBEmployee employee) {
        mEmployee = employee;
    }

    public ShiftReportInfoTask(Map<String, Object> params) {
        super(1, "reports/shiftreport", params);
    }

    /**
     * The shiftId argument is sent as employeeId, and both dates go through SyncableEntity's send
     * formatter.
     */
    public static Map<String, Object> prepareParams(int shiftId, Date endDate, Date shiftStartDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("shiftStartDate", SyncableEntity.getSendDateFormatter().format(shiftStartDate));
        params.put("shiftEndDate", SyncableEntity.getSendDateFormatter().format(endDate));
        params.put("employeeId", shiftId);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONArray arr = json.optJSONArray("data");
        if (arr == null) {
            notifyListenerOfError(new Exception("Failed to find 'data' in response"));
            return;
        }

        // Checked after the data array, so a missing array is reported first.
        if(getEmployee() == null) {
            notifyListenerOfError(new Exception("Employee not found"));
            return;
        }

        JSONObject shiftReportJson = null;

        // The first row whose employeeId equals id wins. Non-object entries are skipped, and a
        // missing employeeId reads as 0.
        for(int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if(o != null) {
                int employeeId = o.optInt("employeeId");
                if(employeeId == getEmployee().id.intValue()) {
                    shiftReportJson = o;
                    break;
                }
            }
        }

        // Reached when the array is empty or when no row carries the employee's id.
        if(shiftReportJson == null) {
            notifyListenerOfError(new Exception("Failed to find info for current user"));
            return;
        }

        ShiftReportInfo info = new ShiftReportInfo();
        info.employee = getEmployee();
        info.transactionsNumber = shiftReportJson.optInt("transactionsNumber");
        info.productsTotal = shiftReportJson.optDouble("productsTotal");
        info.servicesTotal = shiftReportJson.optDouble("servicesTotal");
        info.cashTotal = shiftReportJson.optDouble("cashTotal");
        info.creditCardTotal = shiftReportJson.optDouble("creditCardTotal");
        info.totalSales = shiftReportJson.optDouble("totalSales");
        info.tips = shiftReportJson.optDouble("tips");
        info.tipOffAmount = shiftReportJson.optDouble("tipOffAmount");
        info.commissions = shiftReportJson.optDouble("commissions");
        info.workingMinutes = shiftReportJson.optInt("workingMinutes");
        info.workingPay = shiftReportJson.optDouble("workingPay");

        mShiftReportInfo = info;

        // The info is stored before notifying, so a listener can read it through
        // getShiftReportInfo.
        notifyListenerOfFinish();
    }
}
