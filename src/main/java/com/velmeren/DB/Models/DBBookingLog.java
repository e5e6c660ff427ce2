/*
 * Records boarding log entries for a booking, each with a kind, a subtype, an optional stock unit,
 * a note and the employee who last changed it. The booking and the unit keep both server and
 * mobile ids, and getAllUnlinkedByBooking finds the entries whose booking server id is still
 * unset. The Type enum maps the stored typeId to a kind and back.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Table(name = "DBBookingLog", id = "_id")
public class DBBookingLog extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer bookingId;

    @Column
    public Long bookingMId;

    @Column
    public Integer typeId;

    @Column
    public Integer subtypeId;

    @Column
    public Integer unitTypeId;

    @Column
    public Long unitTypeMId;

    @Column
    public String note;

    @Column
    public Integer modifiedById;

    @Column
    public Date modifiedDate;

    @Column
    public Date createdDate;

    /**
     * The kinds of boarding log entries; the first four carry notes (see DBCustomerNoteType).
     */
    public enum Type {
        /**
         * These ids are the values stored in typeId and read back by fromId, so changing one would
         * misread rows already saved.
         */
        Feeding(1, "Feeding"),
        Medical(2, "Medical"),
        Cleaning(3, "Cleaning"),
        Exercise(4, "Exercise"),
        Addon(5, "Add-on");

        private final int id;
        private final String title;

        Type(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getLogOptionTitle() {
            return title;
        }

        public static List<Type> getNotesSupported() {
            // Each call builds a new mutable list, so a caller can change it without affecting
            // other callers. Addon is left out.
            return new ArrayList<>(Arrays.asList(Feeding, Medical, Cleaning, Exercise));
        }

        public static Type fromId(Integer id) {
            if (id != null) {
                for (Type type : values()) {
                    // The Integer id is unboxed here. An id that matches no kind falls through to
                    // null, and getType passes that null on.
                    if (type.id == id) return type;
                }
            }
            return null;
        }
    }

    public DBBookingLog() {
        super();
    }

    public DBBookingLog(Type type) {
        super();
        // The company comes from the current session, and both dates come from a single sqlNow
        // call, so a new entry's created and modified dates are equal.
        this.typeId = type.getId();
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
        this.modifiedDate = DateUtil.sqlNow();
        this.createdDate = this.modifiedDate;
    }

    public Type getType() {
        return Type.fromId(typeId);
    }

    public void setBooking(DBBooking booking) {
        // A null booking clears both ids instead of throwing.
        bookingId = booking == null ? null : booking.id;
        bookingMId = booking == null ? null : booking.mobileId;
    }

    public void setModifiedBy(DBEmployee employee) {
        modifiedById = employee == null ? null : employee.id;
        // Setting the editor always stamps modifiedDate with the current time, even when the
        // employee passed is null.
        modifiedDate = DateUtil.sqlNow();
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSubtype(Integer subtypeId) {
        this.subtypeId = subtypeId;
    }

    public void setUnit(DBStockUnit unit) {
        unitTypeId = unit == null ? null : unit.id;
        unitTypeMId = unit == null ? null : unit.mobileId;
    }

    /**
     * Logs of the booking saved before the booking got its server id.
     */
    public static List<DBBookingLog> getAllUnlinkedByBooking(DBBooking booking) {
        if (booking.mobileId == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBBookingLog.class)
                .where("bookingMId = ?", booking.mobileId)
                .and("bookingId IS NULL")
                .execute();
    }

    public static List<DBBookingLog> getAllBySubtype(Integer subtypeId, Integer companyId) {
        // If either id is missing, an empty list is returned without a query.
        if (subtypeId == null || companyId == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBBookingLog.class)
                .where("isDeleted = 0")
                .and("subtypeId = ?", subtypeId)
                .and("companyId = ?", companyId)
                .execute();
    }
}
