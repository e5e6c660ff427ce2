/*
 * Attaches a modifier set to a product, with the minimum and maximum counts of modifiers selected
 * from that set; a synced join row with no logic.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierProductMap", id = "_id")
public class DBMenuModifierProductMap extends SyncableEntity {
    @Column
    public Integer modifierSetId;

    @Column
    public Integer productId;

    @Column
    public Integer minNumberOfModifierSelected;

    @Column
    public Integer maxNumberOfModifierSelected;
}
