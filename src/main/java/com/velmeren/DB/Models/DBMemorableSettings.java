/*
 * Answers whether memorable moments are turned on for the signed-in company and keeps that answer
 * in a static field until it is cleared.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMemorableSettings", id = "_id")
public class DBMemorableSettings extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public boolean isEnabled;

    /**
     * Null means not yet computed. It holds a single answer for whichever company was current when
     * it was filled, so after a company switch it keeps the old answer until cleared.
     */
    private static Boolean sHasEnabledMemorableMoments;

    public static void clearEnabledMemorableSettingCache() {
        sHasEnabledMemorableMoments = null;
    }

    /**
     * True when memorable moments are on for the current company; cached until
     * clearEnabledMemorableSettingCache.
     */
    public static boolean hasEnabledMemorableMoments() {
        // The query runs only when nothing is cached; any undeleted enabled row for the company
        // makes the answer true.
        if (sHasEnabledMemorableMoments == null) {
            sHasEnabledMemorableMoments = new Select().from(DBMemorableSettings.class)
                    .where("isDeleted = 0")
                    .and("isEnabled = 1")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .exists();
        }
        return sHasEnabledMemorableMoments;
    }
}
