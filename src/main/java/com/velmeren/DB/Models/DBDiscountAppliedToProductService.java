package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A product a SKU discount applies to, with an optional amount of its own. productSku and
 * productName are read from the product when the discount's products are queried.
 */
@Table(name = "DBDiscountAppliedToProductService", id = "_id")
public class DBDiscountAppliedToProductService extends SyncableEntity {
    @Column(index = true)
    public Integer discountId;

    @Column(index = true)
    public Long discountMobileId;

    @Column(index = true)
    public Integer productId;

    @Column
    public String productSku;

    @Column
    public String productName;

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
