/*
 * Customer notes are stored as ActiveAndroid rows, each linked to a customer by server id, mobile
 * id or both, and stamped with the session's company, the user and the current time when built.
 * Calling either alert setter marks the note so that the next saveWithRelations recomputes the
 * customer's hasAlerts from this note and the customer's other undeleted alert notes. The customer
 * row is saved, and a change broadcast sent, only when that flag changes. When the note receives a
 * permanent id, bookings and booking-note map rows that reached it only through its mobileId are
 * given that id. Static helpers build queries over undeleted notes for one customer, or find a
 * booking's newest note of a type.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(name = "DBCustomerNote", id = "_id")
public class DBCustomerNote extends SyncableEntity {
    @Column public String note;
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public String by;
    @Column public Integer employeeId;
    @Column public boolean isAlert = false;
    @Column public boolean isPosAlert = false;
    @Column public Date createdDate;
    @Column public Integer customerNoteTypeId;
    @Column public Long rvNumber;
    @Column public String imageUrl1;
    @Column public String imageData1;
    @Column public String imageUrl2;
    @Column public String imageData2;
    @Column public String imageUrl3;
    @Column public String imageData3;

    /**
     * Not a column, so it is never persisted. Only the two setters below set it, and
     * saveWithRelations clears it. Assigning isAlert or isPosAlert directly therefore skips the
     * customer flag recompute.
     */
    private boolean mShouldUpdateCustomerFlag;

    public void setIsAlert(boolean isAlert) {
        this.isAlert = isAlert;
        mShouldUpdateCustomerFlag = true;
    }

    public void setIsPosAlert(boolean isPosAlert) {
        this.isPosAlert = isPosAlert;
        mShouldUpdateCustomerFlag = true;
    }

    /**
     * Every new instance takes the session's company and user and the current time; callers
     * replace them only by assigning the fields afterwards.
     */
    public DBCustomerNote() {
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
        this.employeeId = UserSession.getInstance().getCurrentUserId();
        this.createdDate = DateUtil.sqlNow();
    }

    /**
     * Looks up by the server id column; returns null when no employee id is set or no row matches.
     */
    public DBEmployee getEmployee() {
        if (this.employeeId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class)
                .where("id = ?", this.employeeId)
                .executeSingle();
    }

    public DBCustomerNoteType getType() {
        if (this.customerNoteTypeId == null) {
            return null;
        }

        return new Select()
                .from(DBCustomerNoteType.class)
                .where("id = ?", this.customerNoteTypeId)
                .executeSingle();
    }

    /**
     * Only the type's server id is kept, so a type that has no id yet leaves customerNoteTypeId
     * null and getType returns null. noteType must be non-null.
     */
    public void setType(DBCustomerNoteType noteType) {
        this.customerNoteTypeId = noteType.id;
    }

    /**
     * Both ids are copied so the customer can be found whether or not it has a server id yet;
     * customer must be non-null.
     */
    public void setCustomer(DBCustomer customer) {
        this.customerId = customer.id;
        this.customerMobileId = customer.mobileId;
    }

    public DBCustomer getCustomer() {
        return DBCustomer.findByIdOrMobileId(DBCustomer.class, this.customerId, this.customerMobileId);
    }

    /**
     * After the base reset, the inline image data is also dropped, leaving only the imageUrl
     * fields to refer to the pictures.
     */
    @Override
    public void clearModifiedState() {
        super.clearModifiedState();

        this.imageData1 = null;
        this.imageData2 = null;
        this.imageData3 = null;
    }

    /**
     * Bookings that point at this note only by mobileId get the new server id; the IS NULL filter
     * leaves bookings that already hold a customerNoteId untouched. Each is saved without its
     * relations.
     */
    @Override
    protected void onPermanentIdAssigned(Integer newId) {
        super.onPermanentIdAssigned(newId);

        List<DBBooking> bookings = new Select()
                .from(DBBooking.class)
                .where("customerNoteMId = ?", this.mobileId)
                .and("customerNoteId IS NULL")
                .execute();

        for(DBBooking booking : bookings) {
            booking.customerNoteId = newId;
            booking.saveWithoutRelations();
        }

        // The same back-fill for the booking-to-note map rows that getAllUnlinked returns for this
        // note.
        List<DBBookingCustomerNoteMap> mappings = DBBookingCustomerNoteMap.getAllUnlinked(this);
        for (DBBookingCustomerNoteMap mapping : mappings) {
            mapping.customerNoteId = newId;
            mapping.saveWithoutRelations();
        }
    }

    @Override
    public boolean saveWithRelations() {
        // Runs only after an alert setter was called and the note has at least one customer
        // reference.
        if (mShouldUpdateCustomerFlag && (this.customerId != null || this.customerMobileId != null)) {
            // Finds the customer's other alert notes, excluding this one by mobileId, because this
            // note's state comes from its in-memory fields. For example, mobileId 42 gives
            // "(isAlert = 1 AND mobileId != 42)". Locale.US keeps the digits ASCII.
            From alertsQuery = DBCustomerNote.getCustomerNotesQuery(this.customerId, this.customerMobileId,
                    String.format(Locale.US, "(isAlert = 1 AND mobileId != %d)", this.mobileId), false);

            // If the only alert note is unchecked, this gives false || false, so the customer's
            // hasAlerts is cleared. A deleted note counts as no alert, and isPosAlert plays no
            // part here.
            boolean hasAlerts = (this.isAlert && !this.isDeleted) || (alertsQuery != null && alertsQuery.exists());

            DBCustomer customer = this.getCustomer();
            if (customer != null && customer.hasAlerts != hasAlerts) {
                customer.hasAlerts = hasAlerts;
                customer.saveWithoutRelations();
                IntentBuilder.dataDidChange(DBCustomer.class);
            }

            // Reset before the real save, so a later save with no setter call skips the recompute.
            mShouldUpdateCustomerFlag = false;
        }

        return super.saveWithRelations();
    }

    /**
     * Gives a new empty list when both customer ids are null.
     */
    public static List<DBCustomerNote> getCustomerNotes(Integer customerId, Long customerMobileId, String selection, boolean forCurrentLocationOnly) {
        From query = getCustomerNotesQuery(customerId, customerMobileId, selection, forCurrentLocationOnly);
        return query == null ? new ArrayList<DBCustomerNote>() : query.execute();
    }

    /**
     * Unlike getCustomerNotes, this returns null for a null customer or for one without any id.
     * The ORDER BY is carried inside the selection string, so it ends up after every other clause.
     */
    public static List<DBCustomerNote> getCustomerAlerts(DBCustomer customer) {
        if (customer == null) {
            return null;
        }

        From query = DBCustomerNote.getCustomerNotesQuery(customer.id, customer.mobileId, "isAlert = 1 ORDER BY createdDate DESC", false);
        return query == null ? null : query.execute();
    }

    /**
     * Returns null when both ids are null, so callers must check. When both ids are given, only
     * customerId is matched. selection is appended raw as one more AND clause, without bound
     * arguments.
     */
    public static From getCustomerNotesQuery(Integer customerId, Long customerMobileId, String selection, boolean forCurrentLocationOnly) {
        From query = new Select()
                .from(DBCustomerNote.class)
                .where("isDeleted = 0");

        if (customerId != null) {
            query.and("customerId = ?", customerId);
        } else if (customerMobileId != null) {
            query.and("customerMobileId = ?", customerMobileId);
        } else {
            return null;
        }

        if (forCurrentLocationOnly) {
            query.and("companyId = ?", UserSession.getInstance().getCurrentCompanyId());
        }

        if (selection != null) {
            query.and(selection);
        }

        return query;
    }

    /**
     * Returns null for a null type or booking, or for a booking that has no id of either kind.
     */
    public static DBCustomerNote getNote(DBCustomerNoteType type, DBBooking booking) {
        if (type == null || booking == null || (booking.id == null && booking.mobileId == null)) {
            return null;
        }

        // The join accepts a map row that matches the note by server id or by mobile id, so links
        // made before the note had a server id still resolve.
        From query = new Select()
                .from(DBCustomerNote.class)
                .innerJoin(DBBookingCustomerNoteMap.class)
                .on("DBBookingCustomerNoteMap.customerNoteId = DBCustomerNote.id OR DBBookingCustomerNoteMap.customerNoteMId = DBCustomerNote.mobileId")
                .where("DBCustomerNote.isDeleted = 0");

        // The booking's server id is preferred, and its mobile id is used only when the server id
        // is null.
        if (booking.id != null) {
            query.and("DBBookingCustomerNoteMap.bookingId = ?", booking.id);
        } else if (booking.mobileId != null) {
            query.and("DBBookingCustomerNoteMap.bookingMId = ?", booking.mobileId);
        }

        // Both the map row and the note must be undeleted; of the matches, only the newest note by
        // createdDate is returned.
        return query
                .and("DBBookingCustomerNoteMap.isDeleted = 0")
                .and("DBCustomerNote.customerNoteTypeId = ?", type.id)
                .orderBy("DBCustomerNote.createdDate DESC")
                .limit(1)
                .executeSingle();
    }
}
