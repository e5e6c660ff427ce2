/*
 * Stores a color and a notification template for each booking status, and expands %Name% macros in
 * such templates. parseNotificationText fills a map from macro token to a callable that yields its
 * value. Company macros always go in, booking macros go in when a booking is given, and customer
 * macros go in when a customer is given. evaluateMacros then substitutes every token present in
 * the text. Without a current company the result is an empty string, whatever the template says.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Map;
import java.util.concurrent.Callable;

@Table(name = "DBBookingStatusAttributes", id = "_id")
public class DBBookingStatusAttributes extends SyncableEntity {

    @Column
    public Integer statusId;
    @Column
    public int displayOrder;
    @Column
    public String color;
    @Column
    public String notificationText;

    /**
     * executeSingle gives the first row whose statusId matches, or null when this status has no
     * attributes row.
     */
    public static DBBookingStatusAttributes getStatusAttributes(DBBooking.BookingStatus bookingStatus) {
        return new Select()
                .from(DBBookingStatusAttributes.class)
                .where("statusId = ?", bookingStatus.getId())
                .executeSingle();
    }

    /**
     * A null or unparsable color string makes parseColor throw, and the exception is swallowed, so
     * the result stays TRANSPARENT.
     */
    public int getColor() {
        int color = Color.TRANSPARENT;
        try {
            color = Color.parseColor(this.color);
        } catch (Exception ignored) {
        }
        return color;
    }

    public boolean hasNotificationTemplate() {
        return !TextUtils.isEmpty(notificationText);
    }

    public String getNotificationText(DBBooking booking) {
        return hasNotificationTemplate()
                ? parseNotificationText(booking, this.notificationText)
                : "";
    }

    public static String parseNotificationText(DBBooking booking, String notificationText) {
        return parseNotificationText(booking, null, notificationText);
    }

    public static String parseNotificationText(DBCustomer customer, String notificationText) {
        return parseNotificationText(null, customer, notificationText);
    }

    /**
     * When both a booking and a customer are passed, the customer macros are added last. Their
     * keys are the same as the booking customer's keys, so they overwrite them.
     */
    public static String parseNotificationText(DBBooking booking, DBCustomer customer, String notificationText) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) return "";

        Map<String, Callable<String>> macroValues = new ArrayMap<>();

        addCommonMacros(macroValues, company);

        if (booking != null) {
            addBookingSpecificMacros(macroValues, booking);
        }

        if (customer != null) {
            addCustomerSpecificMacros(macroValues, customer);
        }

        return evaluateMacros(notificationText, macroValues);
    }

    private static void addCommonMacros(Map<String, Callable<String>> macroValues, DBCompany company) {
        // Callables defer each field read until evaluateMacros finds the token in the text, so
        // unused macros cost nothing.
        macroValues.put("%CompanyName%", () -> company.name);
        macroValues.put("%CompanyAddress%", () -> company.address);
        macroValues.put("%CompanyPhone%", () -> company.phone);
        macroValues.put("%CompanyEmail%", () -> company.adminEmail);
    }

    private static void addBookingSpecificMacros(Map<String, Callable<String>> macroValues, DBBooking booking) {
        // The booking's own customer supplies the customer macros, so booking texts can use
        // %CustomerName% without a separate customer argument.
        DBCustomer customer = booking.getCustomer();
        addCustomerSpecificMacros(macroValues, customer);
        macroValues.put("%ServiceName%", () -> booking.getProductService() != null ? booking.getProductService().name : "");
        macroValues.put("%ServiceProvider%", () -> booking.getEmployee() != null ? booking.getEmployee().fullName : "");
        macroValues.put("%ServiceDateTime%", () -> LocalizationManager.formatDate(booking.getStartDate(), 17));
    }

    private static void addCustomerSpecificMacros(Map<String, Callable<String>> macroValues, DBCustomer customer) {
        macroValues.put("%CustomerName%", () -> customer != null ? customer.fullName : "");
        macroValues.put("%CustomerFirstName%", () -> customer != null ? customer.firstName : "");
        macroValues.put("%CustomerLastName%", () -> customer != null ? customer.lastName : "");
        // Falls back to the localized main contact label in three cases: there is no customer, the
        // customer has no parent, or the parent's full name is empty.
        macroValues.put("%ParentName%", () -> {
            String parentName = LocalizationManager.getString(R.string.booking_main_contact_name);
            DBCustomer parentCustomer = customer != null ? customer.getParentCustomer() : null;
            if (parentCustomer == null) {
                return parentName;
            }

            return TextUtils.isEmpty(parentCustomer.fullName) ? parentName : parentCustomer.fullName;
        });
    }

    /**
     * A callable runs only when its token occurs, and replace substitutes every occurrence of that
     * token. A callable may throw, for instance when its value is null, which replace rejects. The
     * exception is then logged, that token stays in the text, and the other macros still apply.
     */
    private static String evaluateMacros(String notificationText, Map<String, Callable<String>> macroValues) {
        for (String macro : macroValues.keySet()) {
            if (notificationText.contains(macro)) {
                Callable<String> valueCallback = macroValues.get(macro);
                if (valueCallback == null) {
                    continue;
                }

                try {
                    String value = valueCallback.call();
                    notificationText = notificationText.replace(macro, value);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
        }
        return notificationText;
    }
}
