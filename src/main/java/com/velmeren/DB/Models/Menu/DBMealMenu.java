/*
 * Links a product to menus, storing per-link display order and min/max item counts, and reads the
 * live links for one product through an ActiveAndroid query joined with DBMenu.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBMealMenu", id = "_id")
public class DBMealMenu extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column(index = true)
    public Integer menuId;

    @Column(index = true)
    public Integer productId;

    @Column
    public Integer displayOrder;

    @Column
    public Integer minItems;

    @Column
    public Integer maxItems;

    /**
     * Skips links soft-deleted on either side and sorts by the link's displayOrder, then by the
     * menu's; product must be non-null because its id is read.
     */
    public static List<DBMealMenu> getMealMenuesForProduct(DBProductService product) {
        return new Select()
                .from(DBMealMenu.class)
                .join(DBMenu.class)
                .on("DBMealMenu.menuId == DBMenu.id")
                .where("DBMealMenu.productId == ?", product.id)
                .and("DBMealMenu.isDeleted == 0")
                .and("DBMenu.isDeleted == 0")
                .orderBy("DBMealMenu.displayOrder, DBMenu.displayOrder")
                .execute();
    }
}
