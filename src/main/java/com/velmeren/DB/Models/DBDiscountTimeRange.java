package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A time window in which a scheduled discount applies: a day (null for every day) and start and
 * end times as milliseconds since midnight (null for open ends).
 */
@Table(name = "DBDiscountTimeRange", id = "_id")
public class DBDiscountTimeRange extends SyncableEntity {
    @Column(index = true)
    public Integer discountId;

    @Column
    public Integer day;

    @Column
    public Long startTimeMilliseconds;

    @Column
    public Long endTimeMilliseconds;

    public static List<DBDiscountTimeRange> getForDiscount(DBDiscount discount) {
        List<DBDiscount> discounts = new ArrayList<>();
        discounts.add(discount);
        return getForDiscounts(discounts);
    }

    public static List<DBDiscountTimeRange> getForDiscounts(List<DBDiscount> discounts) {
        List<Object> discountIds = new ArrayList<>();
        for (DBDiscount discount : discounts) {
            if (discount.id != null) {
                discountIds.add(discount.id);
            }
        }
        if (discountIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryForAllWithFieldIn(DBDiscountTimeRange.class, "discountId", discountIds.toArray())
                .and("isDeleted = 0")
                .execute();
    }
}
