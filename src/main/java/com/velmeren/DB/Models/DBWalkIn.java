/*
 * The walk-in queue settings of a company, stored as a synced row: feature flags, an average
 * service time and a time-out text. currentWalkIn finds the undeleted row of the session's current
 * company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBWalkIn", id = "_id")
public class DBWalkIn extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public boolean enableService;

    @Column
    public boolean enableServiceProvider;

    @Column
    public boolean enableSubContact;

    /**
     * Minutes; getWaitTime multiplies it by 60,000, so 15 means 900,000 ms per waiting entry
     * ahead.
     */
    @Column
    public Integer averageServiceTime;

    @Column
    public boolean showQueue;

    @Column
    public boolean printServiceReceipt;

    @Column
    public String timeOut;

    /**
     * The walk-in settings of the current company (location/walkin), or null.
     */
    public static DBWalkIn currentWalkIn() {
        return new Select().from(DBWalkIn.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }
}
