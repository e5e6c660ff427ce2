package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * A receipt queued to be sent to a phone number by SMS; the sync sends it to the server.
 */
@Table(name = "DBOrderSmsReceipt", id = "_id")
public class DBOrderSmsReceipt extends OrderChildObject {

    @Column
    public String phoneNumber;

    @Column
    public boolean joinLoyaltyProgram;

    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    /**
     * The digits of a complete phone number (10 digits, or 11 starting with the country code 1),
     * or null while the number is partial or not a phone number.
     */
    public static String checkPhone(String phone) {
        String digits = LocalizationManager.getNumericString(phone);
        if (digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"))) {
            return digits;
        }
        return null;
    }
}
