/*
 * Links a modifier to an ingredient with the quantity used, as a synced join row that holds only
 * columns.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierIngredientMap", id = "_id")
public class DBMenuModifierIngredientMap extends SyncableEntity {
    @Column
    public Integer modifierId;

    @Column
    public Integer ingredientId;

    @Column
    public Double quantity;
}
