/*
 * Places a modifier in a modifier set at a display position; a synced join row made only of
 * columns.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierSetMap", id = "_id")
public class DBMenuModifierSetMap extends SyncableEntity {
    @Column
    public Integer modifierSetId;

    @Column
    public Integer modifierId;

    @Column
    public Integer displayOrder;
}
