package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A brand a discount is limited to; a discount with no brands applies to every brand.
 */
@Table(name = "DBDiscountBrands", id = "_id")
public class DBDiscountBrands extends SyncableEntity {
    @Column(index = true)
    public Integer discountId;

    @Column
    public Integer brandId;

    public static List<DBDiscountBrands> getDiscountBrands(Integer discountId) {
        if (discountId == null) {
            return new ArrayList<>(); // a discount made on the spot (no id) has no brands
        }
        return new Select().from(DBDiscountBrands.class)
                .where("discountId = ?", discountId)
                .and("isDeleted = 0")
                .execute();
    }
}
