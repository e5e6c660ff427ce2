/*
 * Note categories are stored here, each tied through noteTypeRoleId to a fixed role in the Type
 * enum. A type is owned by one company, or shared when companyId is null. Lookup by role prefers
 * the current company's row and falls back to the shared one. The list helpers hide deleted and
 * boarding-related types, or return only the types already used on a customer's notes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Table(name = "DBCustomerNoteType", id = "_id")
public class DBCustomerNoteType extends SyncableEntity {
    /**
     * Each id is the value stored in noteTypeRoleId. fromId maps null and unknown ids to Notes, so
     * fromId(3) gives Boarding and fromId(9) gives Notes.
     */
    public enum Type {
        Custom(0,     "Custom"),
        Notes(1,      "Notes"),
        Booking(2,    "Booking"),
        Boarding(3,   "Boarding"),
        Feeding(4,    "Feeding"),
        Medical(5,    "Medical"),
        Cleaning(6,   "Cleaning"),
        Exercise(7,   "Exercise");

        private final int id;
        private final String name;

        Type(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public static Type fromId(Integer noteTypeRoleId) {
            if(noteTypeRoleId == null) {
                return Notes;
            }

            for(Type type : values()) {
                // Safe to unbox here because the null case returned earlier.
                if (type.getId() == noteTypeRoleId) {
                    return type;
                }
            }

            return Notes;
        }
    }

    @Column public String name;
    @Column public Integer noteTypeRoleId;
    @Column public Integer companyId;

    /**
     * Types offered for the current company are its own and the shared ones, without shared
     * Booking types (a company-owned Booking type stays) and without Boarding, Feeding, Medical,
     * Cleaning and Exercise from any owner. SQLite treats == and = alike.
     */
    public static List<DBCustomerNoteType> getNoteTypes() {
        List<DBCustomerNoteType> noteTypes = new Select()
                .from(DBCustomerNoteType.class)
                .where("isDeleted = 0")
                .and("(companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId())
                .and("NOT (companyId IS NULL AND noteTypeRoleId == ?)", Type.Booking.getId())
                .and("NOT (noteTypeRoleId == ? OR noteTypeRoleId == ? OR noteTypeRoleId = ? OR noteTypeRoleId = ? OR noteTypeRoleId = ?)",
                        Type.Boarding.getId(), Type.Feeding.getId(), Type.Medical.getId(), Type.Cleaning.getId(), Type.Exercise.getId())
                .execute();

        return noteTypes == null ? Collections.<DBCustomerNoteType>emptyList() : noteTypes;
    }

    /**
     * Returns the distinct types used on at least one undeleted note of the given customer. The
     * customer condition is glued straight after "DBCustomer.isDeleted = 0", so it must bring its
     * own leading space and connector, or be empty.
     */
    public static List<DBCustomerNoteType> getAvailableNoteTypes(DBCustomer customer) {
        if (customer == null) {
            return Collections.emptyList();
        }

        From query = new Select("DBCustomerNoteType.*")
                .distinct()
                .from(DBCustomerNoteType.class)
                .innerJoin(DBCustomerNote.class).on("DBCustomerNote.customerNoteTypeId = DBCustomerNoteType.id")
                .innerJoin(DBCustomer.class).on("(DBCustomerNote.customerId = DBCustomer.id OR DBCustomerNote.customerMobileId = DBCustomer.mobileId)")
                .where("DBCustomerNote.isDeleted = 0")
                .and("DBCustomer.isDeleted = 0" + DBCustomer.getCustomerQuerySelection(customer));

        List<DBCustomerNoteType> noteTypes = query.execute();
        return noteTypes == null ? Collections.<DBCustomerNoteType>emptyList() : noteTypes;
    }

    public static DBCustomerNoteType getDefaultNoteType() {
        return getNoteType(Type.Notes);
    }

    /**
     * true selects the Boarding role and false the Booking role, each resolved through
     * getNoteType's company-then-shared lookup.
     */
    public static DBCustomerNoteType getBookingNoteType(boolean boarding) {
        return getNoteType(boarding ? Type.Boarding : Type.Booking);
    }

    public boolean isBoardingType() {
        return noteTypeRoleId != null && noteTypeRoleId == Type.Boarding.getId();
    }

    /**
     * True only for Feeding, Medical, Cleaning and Exercise; a Boarding type itself gives false.
     */
    public boolean isBoardingSupportedType() {
        return noteTypeRoleId != null && Arrays.asList(
                Type.Feeding.getId(),
                Type.Medical.getId(),
                Type.Cleaning.getId(),
                Type.Exercise.getId()
        ).contains(noteTypeRoleId);
    }

    /**
     * Each of the four handled log types maps to the note role of the same name; any other log
     * type, and null, gives null.
     */
    public static DBCustomerNoteType getByLogType(DBBookingLog.Type type) {
        if (type == null) {
            return null;
        }

        DBCustomerNoteType noteType = null;
        switch(type) {
            case Medical:
                noteType = getNoteType(Type.Medical);
                break;
            case Cleaning:
                noteType = getNoteType(Type.Cleaning);
                break;
            case Feeding:
                noteType = getNoteType(Type.Feeding);
                break;
            case Exercise:
                noteType = getNoteType(Type.Exercise);
                break;
        }

        return noteType;
    }

    /**
     * Looks for the current company's row first, then for a shared row; returns null if neither
     * exists or both are deleted.
     */
    public static DBCustomerNoteType getNoteType(Type type) {
        DBCustomerNoteType noteType = new Select()
                .from(DBCustomerNoteType.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("noteTypeRoleId = ?", type.getId())
                .executeSingle();

        if (noteType == null) {
            noteType = new Select()
                    .from(DBCustomerNoteType.class)
                    .where("isDeleted = 0")
                    .and("companyId IS NULL")
                    .and("noteTypeRoleId = ?", type.getId())
                    .executeSingle();
        }

        return noteType;
    }

    @Override
    public String toString() {
        // Gives an empty string rather than "null" when no name is set.
        return this.name == null ? "" : this.name;
    }
}
