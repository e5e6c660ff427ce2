package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A category a category discount applies to (and its child categories when includeChildCategories
 * is set), with an optional amount and quantity of its own. breadCrumb is read from the category
 * when the discount's categories are queried.
 */
@Table(name = "DBDiscountAppliedToCategories", id = "_id")
public class DBDiscountAppliedToCategories extends SyncableEntity {
    @Column(index = true)
    public Integer discountId;

    @Column(index = true)
    public Long discountMobileId;

    @Column(index = true)
    public Integer categoryId;

    @Column
    public boolean includeChildCategories;

    @Column
    public String breadCrumb;

    @Column
    public Integer amountType;

    @Column
    public Double amount;

    @Column
    public Double quantity;

    @Column
    public Integer itemRoleId;

    @Column
    public String externalId;

    public DBDiscount.ItemRole getItemRole() {
        return DBDiscount.ItemRole.fromId(itemRoleId);
    }
}
