/*
 * Links bookings to customer notes, keeping both the server id and the mobile id of each side, so
 * a link saved before the server ids exist can still be found. getMap matches a link on either id
 * of each side through matchClause, which DBBookingSchedule also uses. The getAllUnlinked
 * overloads return the links whose server id for one side is still unset.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import android.text.TextUtils;
import com.activeandroid.query.Select;
import java.util.ArrayList;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBBookingCustomerNoteMap", id = "_id")
public class DBBookingCustomerNoteMap extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer bookingId;

    @Column
    public Long bookingMId;

    @Column
    public Integer customerNoteId;

    @Column
    public Long customerNoteMId;

    public DBBookingCustomerNoteMap() {
        super();
    }

    public DBBookingCustomerNoteMap(Integer companyId) {
        super();
        this.companyId = companyId;
    }

    /**
     * Copies both of the booking's ids. If the booking has neither set, matchClause yields 0 for
     * that side, and getMap can't find the link.
     */
    public void setBooking(DBBooking booking) {
        bookingId = booking.id;
        bookingMId = booking.mobileId;
    }

    public void setNote(DBCustomerNote note) {
        customerNoteId = note.id;
        customerNoteMId = note.mobileId;
    }

    /**
     * Both the note side and the booking side must match. executeSingle returns the first matching
     * row, or null when there is none.
     */
    public static DBBookingCustomerNoteMap getMap(DBCustomerNote note, DBBooking booking) {
        return new Select().from(DBBookingCustomerNoteMap.class)
                .where(matchClause("customerNoteId", note.id, "customerNoteMId", note.mobileId))
                .and(matchClause("bookingId", booking.id, "bookingMId", booking.mobileId))
                .executeSingle();
    }

    /**
     * "(idColumn = id OR mobileIdColumn = mobileId)" over the values that are set; matches
     * nothing when neither is.
     */
    static String matchClause(String idColumn, Integer id, String mobileIdColumn, Long mobileId) {
        List<String> parts = new ArrayList<>();
        // For example, id 7 and mobileId 1234 give (bookingId = 7 OR bookingMId = 1234), while id
        // 7 alone gives (bookingId = 7).
        if (id != null) parts.add(idColumn + " = " + id);
        if (mobileId != null) parts.add(mobileIdColumn + " = " + mobileId);
        // In SQLite the literal 0 is a false condition, so a side with no ids makes the whole
        // query return no rows instead of every row.
        return parts.isEmpty() ? "0" : "(" + TextUtils.join(" OR ", parts) + ")";
    }

    /**
     * Maps of the booking saved before the booking got its server id.
     */
    public static List<DBBookingCustomerNoteMap> getAllUnlinked(DBBooking booking) {
        // A booking with no mobile id can't have links keyed by one, so an empty list is returned
        // without a query.
        if (booking.mobileId == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBBookingCustomerNoteMap.class)
                .where("bookingMId = ?", booking.mobileId)
                .and("bookingId IS NULL")
                .execute();
    }

    /**
     * Maps of the note saved before the note got its server id.
     */
    public static List<DBBookingCustomerNoteMap> getAllUnlinked(DBCustomerNote note) {
        if (note.mobileId == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBBookingCustomerNoteMap.class)
                .where("customerNoteMId = ?", note.mobileId)
                .and("customerNoteId IS NULL")
                .execute();
    }
}
