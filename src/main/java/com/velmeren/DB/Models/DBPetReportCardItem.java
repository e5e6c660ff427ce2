/*
 * One line of a pet report card, tied to its card and to a pet health category by their ids, with
 * a name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPetReportCardItem", id = "_id")
public class DBPetReportCardItem extends SyncableEntity {
    @Column
    public Integer reportCardId;

    @Column
    public Integer petHealthCategoryId;

    @Column
    public String name;
}
