package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;

/**
 * Person names as the lists and receipts show them. Null or blank parts are left out.
 */
public class NameFormatter {

    private static String clean(String part) {
        return part == null ? "" : part.trim();
    }

    /**
     * "Anna Lee"; (null, "Lee") gives "Lee".
     */
    public static String formatFullName(String firstName, String lastName) {
        return String.format("%s %s", clean(firstName), clean(lastName)).trim();
    }

    /**
     * "Anna L."; with no first name the last name is shown whole, e.g. (null, "Lee") gives "Lee".
     */
    public static String formatFirstNameWithLastInitial(String firstName, String lastName) {
        String first = clean(firstName);
        String last = clean(lastName);
        if (first.isEmpty()) {
            return last;
        }
        if (last.isEmpty()) {
            return first;
        }
        return String.format("%s %s.", first, last.substring(0, 1).toUpperCase());
    }

    /**
     * The full name, or the first name with the last initial when the current user may not see
     * customers' full contact details (permission 15).
     */
    public static String formatMaskedFullName(String firstName, String lastName) {
        return DBCustomer.formatFullName(firstName, lastName, !DBEmployee.hasPermissionForCurrentUser(15));
    }

    /**
     * "AL" for Anna Lee; one part gives one letter, no parts give "".
     */
    public static String formatInitials(String firstName, String lastName) {
        StringBuilder initials = new StringBuilder();
        for (String part : new String[]{clean(firstName), clean(lastName)}) {
            if (!TextUtils.isEmpty(part)) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return initials.toString();
    }
}
