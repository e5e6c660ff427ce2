/*
 * Links products to the production items they use, with the amount one unit of the product needs.
 * The lookup reads the undeleted rows for one product and collects their item ids and quantities
 * side by side. It then passes these to DBProductionItem.withQuantities, which loads the items and
 * sets totalQuantity on each.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBProductionItemProductMap", id = "_id")
public class DBProductionItemProductMap extends SyncableEntity {
    @Column
    public Integer productionItemId;

    @Column
    public Integer productId;

    @Column
    public Double quantity;

    /**
     * The production items one unit of the product needs, each with its amount.
     */
    public static List<DBProductionItem> getProductionItemsForProduct(Integer productId) {
        List<DBProductionItemProductMap> maps = new Select().from(DBProductionItemProductMap.class)
                .where("isDeleted = 0")
                .and("productId = ?", productId)
                .execute();
        // Index-aligned lists, one entry per map row. A row with a null quantity counts as 1.0,
        // and rows whose item is missing or deleted drop out in withQuantities.
        List<Integer> itemIds = new ArrayList<>();
        List<Double> quantities = new ArrayList<>();
        for (DBProductionItemProductMap map : maps) {
            itemIds.add(map.productionItemId);
            quantities.add(map.quantity);
        }
        return DBProductionItem.withQuantities(itemIds, quantities);
    }
}
