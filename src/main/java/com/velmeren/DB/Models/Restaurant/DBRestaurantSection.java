/*
 * A named section within a room of a company, placed by displayOrder and stored as a synced row;
 * floor-plan objects point to it through sectionId.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBRestaurantSection", id = "_id")
public class DBRestaurantSection extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer roomId;

    @Column
    public String name;

    @Column
    public Integer displayOrder;
}
