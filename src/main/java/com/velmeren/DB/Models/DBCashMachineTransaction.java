/*
 * Records one cash machine exchange as a new synced row. The row links the optional payment and is
 * stamped with the session's company and the current kiosk device. It stores the accepted and
 * dispensed amounts with JSON breakdowns of denominations, and the current time. The row is marked
 * as inserted and then written without relations.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.HashMap;

import org.json.JSONObject;

@Table(name = "DBCashMachineTransaction", id = "_id")
public class DBCashMachineTransaction extends SyncableEntity {

    @Column
    public Integer paymentId;

    @Column
    public Long paymentMobileId;

    @Column
    public Integer companyId;

    @Column
    public Integer kioskDeviceId;

    @Column
    public Double amountAccepted;

    @Column
    public Double amountDispensed;

    @Column
    public String acceptedDetails;

    @Column
    public String dispensedDetails;

    @Column
    public java.sql.Date transactionDate;

    public static void createAndInsert(DBPayment payment, Double amountAccepted, HashMap<String, Integer> detailsAccepted,
                                       Double amountDispensed, BillsMachine.DispenseResult dispenseResult) {
        DBCashMachineTransaction transaction = new DBCashMachineTransaction();
        // Without a payment, both payment references stay null, so a transaction can be recorded
        // on its own.
        if (payment != null) {
            transaction.paymentId = payment.id;
            transaction.paymentMobileId = payment.mobileId;
        }
        transaction.companyId = UserSession.getInstance().getCurrentCompanyId();
        transaction.kioskDeviceId = DBKioskDevice.getCurrent().id;

        transaction.amountAccepted = amountAccepted;
        transaction.amountDispensed = amountDispensed;

        // Each key of the accepted map becomes a JSON key holding its integer count.
        JSONObject acceptDetails = new JSONObject(detailsAccepted);
        transaction.acceptedDetails = acceptDetails.toString();
        // Dispensed bills and coins are nested under "bills" and "coins". If the result is missing
        // or the JSON cannot be built, dispensedDetails stays null.
        if (dispenseResult != null) {
            try {
                JSONObject dispenseDetails = new JSONObject();
                dispenseDetails.put("bills", new JSONObject(dispenseResult.bills));
                dispenseDetails.put("coins", new JSONObject(dispenseResult.coins));
                transaction.dispensedDetails = dispenseDetails.toString();
            } catch (Exception ignored) {
            }
        }

        transaction.transactionDate = DateUtil.sqlNow();
        // The row is flagged as newly inserted before the save, so it is written in that state.
        transaction.markAsInserted();
        transaction.saveWithoutRelations();
    }
}
