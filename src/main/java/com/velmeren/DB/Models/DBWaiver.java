/*
 * Stores waiver statements and the kinds of visit or sale they cover, encoded as a bit mask in
 * appliedTo. Queries select non-deleted waivers whose mask shares any bit with a requested kind,
 * optionally narrowed to one id. Each waiver picks its current terms by effective date from its
 * linked DBWaiverTerms rows.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBWaiver", id = BaseColumns._ID)
public class DBWaiver extends SyncableEntity {
    public static final String WAIVER_DATA_DID_REFRESH = "WAIVER_DATA_DID_REFRESH";

    /**
     * Each kind is one bit, so a stored value can combine several: 5 covers WalkIn (1) and
     * ClassEvent (4).
     */
    public enum AppliedTo {
        WalkIn(1),
        Booking(1 << 1),
        ClassEvent(1 << 2),
        OnDemand(1 << 3),
        Product(1 << 4),
        MobileGrooming(1 << 5),
        Boarding(1 << 6),
        Daycare(1 << 7);

        private final int fieldBitMask;

        AppliedTo(int bitMask) {
            fieldBitMask = bitMask;
        }

        public int getBitMask() {
            return fieldBitMask;
        }

        /**
         * Example: 130 is 2 + 128, giving Booking and Daycare, in declaration order.
         */
        public static List<AppliedTo> fromBitMask(int bitMask) {
            List<AppliedTo> appliedToList = new ArrayList<>();
            for (AppliedTo appliedTo : AppliedTo.values()) {
                if (appliedTo.isPresentIn(bitMask)) {
                    appliedToList.add(appliedTo);
                }
            }

            return appliedToList;
        }

        public boolean isPresentIn(int bitMask) {
            // True only when every bit of this constant is set in bitMask.
            return (getBitMask() & bitMask) == getBitMask();
        }
    }

    @Column
    public boolean signOnEachVisit;

    @Column
    public String statement;

    @Column
    public Date modifiedDate;

    @Column
    public Integer appliedTo;

    @Column
    public Integer companyId;

    public static List<DBWaiver> getWaivers(AppliedTo appliedTo) {
        return getWaivers(appliedTo, null);
    }

    /**
     * Matches when the waiver's mask shares any bit with the kind's bit; a non-null entityId
     * further limits the result to that waiver id.
     */
    public static List<DBWaiver> getWaivers(AppliedTo appliedTo, Integer entityId) {
        int fieldBitMask = appliedTo.getBitMask();

        From select = new Select()
                .from(DBWaiver.class)
                .where("isDeleted = 0")
                .and("(appliedTo & ?) != 0", fieldBitMask);

        if (entityId != null) {
            select.and("id = ?", entityId);
        }

        return select.execute();
    }

    public static DBWaiver getWaiver(Integer waiverId) {
        return new Select()
                .from(DBWaiver.class)
                .where("id = ?", waiverId)
                .and("isDeleted = 0")
                .executeSingle();
    }

    public DBWaiverTerms getActiveTerms() {
        // Newest effective date first, ties broken by highest id.
        List<DBWaiverTerms> termsList = new Select()
                .from(DBWaiverTerms.class)
                .where("waiverId = ?", id)
                .and("isDeleted = 0")
                .orderBy("effectiveDate DESC, id DESC")
                .execute();

        Date now = DateUtil.sqlNow();
        // Falls back to terms without an effective date when none is already in effect
        DBWaiverTerms terms = null;
        for (DBWaiverTerms term : termsList) {
            // The first term dated now or earlier wins, and future-dated ones are skipped.
            // Example: with terms for next week and for yesterday, yesterday's is returned.
            if ((term.effectiveDate != null) && !term.effectiveDate.after(now)) {
                return term;
            }
            if (term.effectiveDate == null) {
                // Overwritten on each undated term, so the fallback is the last undated one in
                // query order.
                terms = term;
            }
        }

        return terms;
    }
}
