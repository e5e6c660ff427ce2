/*
 * Links menu modifiers to the production items they use, with the amount one unit of the modifier
 * needs. The lookup reads the undeleted rows for one modifier and splits them into parallel id and
 * quantity lists. It then passes these to DBProductionItem.withQuantities, which loads each item
 * and stamps its totalQuantity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBProductionItemModifierMap", id = "_id")
public class DBProductionItemModifierMap extends SyncableEntity {
    @Column
    public Integer productionItemId;

    @Column
    public Integer modifierId;

    @Column
    public Double quantity;

    /**
     * The production items one unit of the menu modifier needs, each with its amount.
     */
    public static List<DBProductionItem> getProductionItemsForModifierId(Integer modifierId) {
        List<DBProductionItemModifierMap> maps = new Select().from(DBProductionItemModifierMap.class)
                .where("isDeleted = 0")
                .and("modifierId = ?", modifierId)
                .execute();
        // Both lists are filled from the same row at the same index, which lets withQuantities
        // pair item i with quantity i. A null quantity becomes 1.0, and a null id or a missing or
        // deleted item is skipped.
        List<Integer> itemIds = new ArrayList<>();
        List<Double> quantities = new ArrayList<>();
        for (DBProductionItemModifierMap map : maps) {
            itemIds.add(map.productionItemId);
            quantities.add(map.quantity);
        }
        return DBProductionItem.withQuantities(itemIds, quantities);
    }
}
