/*
 * A synced time clock department of a company, with its name, color, duration and booking
 * availability.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTimeClockDepartment", id = "_id")
public class DBTimeClockDepartment extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public Integer type;

    @Column
    public Integer duration;

    @Column
    public String displayColor;

    @Column
    public Integer availableRoles;

    @Column
    public boolean isAvailableForBooking;

    @Override
    public String toString() {
        // Shows the name, or an empty string when none is set.
        return name == null ? "" : name;
    }
}
