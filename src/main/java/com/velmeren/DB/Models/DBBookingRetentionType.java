/*
 * Persists booking retention types as a synced table and offers two lookups that skip rows whose
 * isDeleted flag is set. One lists the types in display order and the other picks the default
 * type. bookingColor() decodes the stored color integer into an Android color.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBBookingRetentionType", id = "_id")
public class DBBookingRetentionType extends SyncableEntity {

    @Column
    public String bookingTypeName;

    @Column
    public boolean isDefault;

    @Column
    public Integer bookingColor;

    @Column
    public Integer displayOrder;

    @Column
    public Integer companyId;

    public static List<DBBookingRetentionType> retentionTypes() {
        return new Select()
                .from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, bookingTypeName, id")
                .execute();
    }

    /**
     * Sorting isDefault DESC puts a flagged row first. If no row is flagged, the first row by
     * display order, name and id is returned. The result is null when every row is deleted.
     */
    public static DBBookingRetentionType getDefaultRetentionType() {
        return new Select()
                .from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("isDefault DESC, displayOrder, bookingTypeName, id")
                .executeSingle();
    }

    @Override
    public String toString() {
        return this.bookingTypeName;
    }

    public int bookingColor() {
        if (bookingColor == null) {
            return Color.BLUE;
        }

        // The stored value is read as 0xRRGGBB, and any higher bits are dropped because Color.rgb
        // always yields an opaque color. For example, 0x336699 splits into r=0x33, g=0x66 and
        // b=0x99.
        int b  = bookingColor & 0xff;
        int g  = (bookingColor & 0xff00) >> 8;
        int r  = (bookingColor & 0xff0000) >> 16;

        return android.graphics.Color.rgb(r, g, b);
    }
}
