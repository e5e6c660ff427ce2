package com.velmeren.UI.Modules.Customers.Edit;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Before a new customer is saved: customers already stored with the same e-mail, the same cell
 * phone, or the same first and last name are listed, and the save goes on only if the user
 * confirms. With none, the save goes on at once.
 */
public class CustomerDuplicateWarningDialog {

    public static void showIfHasDuplicate(DBCustomer customer, Runnable action, FragmentManager fragmentManager) {
        List<DBCustomer> duplicates = findDuplicates(customer);
        if (duplicates.isEmpty()) {
            action.run();
            return;
        }
        StringBuilder names = new StringBuilder();
        for (DBCustomer duplicate : duplicates) {
            names.append('\n').append(duplicate.getFullName());
            if (!TextUtils.isEmpty(duplicate.cellPhone)) names.append(", ").append(duplicate.cellPhone);
            if (!TextUtils.isEmpty(duplicate.email)) names.append(", ").append(duplicate.email);
        }
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.customer_duplicate_title),
                LocalizationManager.getString(R.string.customer_duplicate_message) + names,
                R.string.app_general_cancel, R.string.customer_duplicate_save_anyway, null, (dialog, which) -> action.run());
    }

    /** Stored, not deleted customers other than this one matching its e-mail, cell phone or full name. */
    static List<DBCustomer> findDuplicates(DBCustomer customer) {
        List<String> clauses = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        if (!TextUtils.isEmpty(customer.email)) {
            clauses.add("email = ? COLLATE NOCASE");
            args.add(customer.email.trim());
        }
        if (!TextUtils.isEmpty(customer.cellPhone)) {
            clauses.add("cellPhone = ?");
            args.add(customer.cellPhone.trim());
        }
        if (!TextUtils.isEmpty(customer.firstName) && !TextUtils.isEmpty(customer.lastName)) {
            clauses.add("(firstName = ? COLLATE NOCASE AND lastName = ? COLLATE NOCASE)");
            args.add(customer.firstName.trim());
            args.add(customer.lastName.trim());
        }
        if (clauses.isEmpty()) return new ArrayList<>();
        From query = new Select().from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("(" + TextUtils.join(" OR ", clauses) + ")", args.toArray());
        if (customer.mobileId != null) {
            query.and("mobileId != ?", customer.mobileId);
        }
        return query.limit(5).execute();
    }
}
