/*
 * Maps a modifier to a product, optionally for a modifier set, with a per-product price override,
 * an enable flag and default-selection settings. DBMenuModifier uses these rows to hide modifiers
 * disabled for a product and to replace their prices.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBMenuModifierItemMap", id = "_id")
public class DBMenuModifierItemMap extends SyncableEntity {
    @Column(index = true) public Integer productId;
    @Column(index = true) public Integer modifierSetId;
    @Column(index = true) public Integer modifierId;
    @Column               public Double  price;
    @Column(index = true) public boolean isEnabled;
    @Column               public Integer companyId;
    @Column               public boolean isSelectedByDefault;
    @Column               public Integer defaultSelectedQuantity;

    /**
     * Returns the enabled, non-deleted rows for one product, limited to the session's current
     * company and ordered by modifierId.
     */
    public static List<DBMenuModifierItemMap> getMenuModifierDefaults(final int productId) {
        int companyId = UserSession.getInstance().getCurrentCompanyId();

        return new Select()
                .from(DBMenuModifierItemMap.class)
                .where("companyId == ? and isDeleted == 0 and isEnabled == 1 and productId == ?", companyId, productId)
                .orderBy("modifierId").execute();
    }
}
