package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBProductionItem", id = "_id")
public class DBProductionItem extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String productionItemName;

    @Column
    public String kitchenName;

    @Column
    public Integer displayOrder;

    /**
     * The amount of this item one unit of the product or modifier it was looked up for needs;
     * set by the map lookups, not stored.
     */
    public Double totalQuantity;

    /**
     * True when any production item is downloaded.
     */
    public static boolean exists() {
        return new Select().from(DBProductionItem.class).where("isDeleted = 0").exists();
    }

    static List<DBProductionItem> withQuantities(List<Integer> itemIds, List<Double> quantities) {
        List<DBProductionItem> result = new ArrayList<>();
        for (int i = 0; i < itemIds.size(); i++) {
            DBProductionItem item = itemIds.get(i) == null ? null : findById(DBProductionItem.class, itemIds.get(i));
            if (item == null || item.isDeleted) continue;
            item.totalQuantity = quantities.get(i) == null ? 1.0 : quantities.get(i);
            result.add(item);
        }
        return result;
    }
}
