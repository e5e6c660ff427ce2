package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBBookingSchedule", id = "_id")
public class DBBookingSchedule extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer bookingId;

    @Column
    public Long bookingMId;

    @Column
    public Integer parentId;

    @Column
    public Long parentMId;

    @Column
    public Integer typeId;

    @Column
    public Integer timeTypeId;

    @Column
    public Integer unitTypeId;

    @Column
    public Long unitTypeMId;

    @Column
    public String note;

    @Column
    public boolean isActive;

    /**
     * The parts of a boarding day a schedule entry (feeding, medication...) falls in; the
     * company's boarding settings give each its hours.
     */
    public enum TimeType {
        Morning(1),
        Afternoon(2),
        Evening(3),
        Breakfast(4),
        Lunch(5),
        Dinner(6);

        private final int id;

        TimeType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public DBBookingSchedule() {
        super();
    }

    /**
     * A new unsaved entry with the same kind, time, unit and note, for another booking.
     */
    public DBBookingSchedule(DBBookingSchedule source) {
        super();
        this.companyId = source.companyId;
        this.typeId = source.typeId;
        this.timeTypeId = source.timeTypeId;
        this.unitTypeId = source.unitTypeId;
        this.unitTypeMId = source.unitTypeMId;
        this.note = source.note;
        this.isActive = source.isActive;
    }

    /**
     * The booking's entries of the log type, only the active ones when activeOnly.
     */
    public static List<DBBookingSchedule> getAll(DBBooking booking, DBBookingLog.Type type, boolean activeOnly) {
        From query = new Select().from(DBBookingSchedule.class)
                .where("isDeleted = 0")
                .and("typeId = ?", type.getId())
                .and(DBBookingCustomerNoteMap.matchClause("bookingId", booking.id, "bookingMId", booking.mobileId));
        if (activeOnly) {
            query.and("isActive = 1");
        }
        return query.orderBy("timeTypeId").execute();
    }

    /**
     * Entries of the booking saved before the booking got its server id.
     */
    public static List<DBBookingSchedule> getAllUnlinkedByBooking(DBBooking booking) {
        if (booking.mobileId == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBBookingSchedule.class)
                .where("bookingMId = ?", booking.mobileId)
                .and("bookingId IS NULL")
                .execute();
    }
}
