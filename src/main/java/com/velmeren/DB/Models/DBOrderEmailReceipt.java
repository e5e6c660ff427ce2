/*
 * Queues an email receipt for an order by saving a receipt row that points at the order. The three
 * sendReceipt overloads chain from the least to the most specific. Each one fills in one more
 * argument (the customer's email, then the current company's admin email as sender) and returns
 * early when that piece is missing.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UserSession;

@Table(id = "_id", name = "DBOrderEmailReceipt")
public class DBOrderEmailReceipt extends OrderChildObject {

    @Column
    public boolean joinLoyaltyProgram;

    @Column
    public String toEmail;

    @Column
    public String fromEmail;

    /**
     * Read from the session when the object is constructed, so a receipt belongs to whichever
     * company is current at that moment.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    /**
     * Nothing is queued unless the order's customer passes DBCustomer.isValidCustomer; the
     * recipient is that customer's email.
     */
    public static void sendReceipt(DBOrder order) {
        if(order == null) return;
        DBCustomer customer = order.getCustomer();
        if(DBCustomer.isValidCustomer(customer)) {
            sendReceipt(order, customer.email);
        }
    }

    /**
     * Without a current company there is no sender address, so the call ends here without saving
     * anything.
     */
    public static void sendReceipt(DBOrder order, String customerEmail) {
        if(order == null) return;
        DBCompany company = DBCompany.currentCompany();
        if(company == null) return;
        sendReceipt(order, customerEmail, company.adminEmail);
    }

    public static void sendReceipt(DBOrder order, String toEmail, String fromEmail) {
        // A null or empty recipient stops the receipt here; fromEmail is not checked and may be
        // null.
        if(order == null || TextUtils.isEmpty(toEmail)) return;

        DBOrderEmailReceipt receipt = new DBOrderEmailReceipt();
        receipt.toEmail = toEmail;
        receipt.fromEmail = fromEmail;
        // Both the order's id and its mobileId are copied so the receipt row carries both keys of
        // the order.
        receipt.orderId = order.id;
        receipt.orderMobileId = order.mobileId;
        receipt.saveWithoutRelations();
    }

}
