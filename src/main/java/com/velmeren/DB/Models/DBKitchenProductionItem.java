/*
 * Holds the total of one production item needed for a kitchen order. The copy constructor takes
 * the id, display order and a kitchen-facing name from a DBProductionItem. The order ids and
 * totalQuantity are filled in by DBKitchenOrderItem when it expands an order item.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitchenProductionItem", id = BaseColumns._ID)
public class DBKitchenProductionItem extends SyncableEntity {

//region Attributes

    @Column
    public Long orderMobileId;

    @Column
    public Long orderItemMobileId;

    @Column
    public String orderItemSku;

    @Column
    public Integer productionItemId;

    @Column
    public String name;

    /**
     * Starts at 0.0; DBKitchenOrderItem sets it on creation and adds to it when the same
     * production item appears again.
     */
    @Column
    public Double totalQuantity = 0.0;

    @Column
    public Integer displayOrder;

    @Column
    public boolean isCompleted;

//endregion

//region Construction and initialization

    public DBKitchenProductionItem() {
        super();
    }

    public DBKitchenProductionItem(DBProductionItem productionItem) {
        this();

        this.productionItemId = productionItem.id;
        // A non-empty kitchenName takes precedence; otherwise the general production item name is
        // used.
        this.name = TextUtils.isEmpty(productionItem.kitchenName) ? productionItem.productionItemName : productionItem.kitchenName;
        this.displayOrder = productionItem.displayOrder;
    }

//endregion

    @Override
    public String toString() {
        // Same layout as the order item's string, with the production item id in place of the SKU.
        return String.format("%s:%s(%s):qty:%s:order:%s:item:%s:c:%s",
                             super.toString(),
                             this.name,
                             this.productionItemId,
                             this.totalQuantity,
                             this.orderMobileId,
                             this.orderItemMobileId,
                             this.isCompleted);
    }
}
