/*
 * Holds per-customer package items with a remaining quantity and answers whether a customer has
 * any left. getCustomerPackagesQuery builds a raw SQL where clause that covers the customer's
 * synced family members. isCustomerHasPackages runs that clause as an exists query.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.sql.Date;
import java.util.List;

@Table(id = "_id", name = "DBOrderPackageItem")
public class DBOrderPackageItem extends SyncableEntity {

    @Column
    public String sku;

    @Column
    public Integer productId;

    @Column
    public Integer discountId;

    @Column
    public String discountCode;

    @Column
    public Date date;

    @Column
    public double quantity;

    @Column
    public String productName;

    @Column(index = true)
    public Integer customerId;

    /**
     * Returns null when the customer fails validation or has neither its own id nor a
     * parentCustomerId. Otherwise the clause matches rows for every id returned by
     * getSyncedFamilyMembersIds(true), joined by ListHelper.join.
     */
    public static String getCustomerPackagesQuery(DBCustomer customer) {
        if (!DBCustomer.isValidCustomer(customer) || (customer.id == null && customer.parentCustomerId == null)) {
            return null;
        }

        List<Integer> customerIds = customer.getSyncedFamilyMembersIds(true);
        String customersIdString = ListHelper.join(customerIds);

        // Only rows that are not deleted and have quantity above zero count; a package used down
        // to 0 no longer matches.
        return String.format("isDeleted = 0 AND quantity > 0 AND customerId in (%s)", customersIdString);
    }

    public static boolean isCustomerHasPackages(DBCustomer customer) {
        String customerPackagesQuery = getCustomerPackagesQuery(customer);
        // A null clause means there is no usable customer, so the answer is false without a
        // database query.
        if (TextUtils.isEmpty(customerPackagesQuery)) {
            return false;
        }

        return new Select().from(DBOrderPackageItem.class)
                .where(customerPackagesQuery).exists();
    }
}
