/*
 * Holds notifications with a subject, a message, an active date range and a read flag. It keeps a
 * cached list of the ids of the unread notifications that are active right now.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBNotification", id = "_id")
public class DBNotification extends SyncableEntity {
    @Column
    public String subject;

    @Column
    public String message;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    @Column
    public boolean isRead;

    /**
     * Null until first computed. It is not refreshed when rows change, so a notification marked
     * read or newly synced shows up only after clearCache.
     */
    private static List<Integer> sUnreadNotificationIds;

    public static void clearCache() {
        sUnreadNotificationIds = null;
    }

    /**
     * Ids of the notifications not read yet that have started and not ended; cached until
     * clearCache.
     */
    public static List<Integer> getUnreadNotificationIDs() {
        if (sUnreadNotificationIds == null) {
            // One timestamp serves both bounds, so a notification starting at exactly this moment
            // counts, and one ending at exactly this moment does not.
            long now = System.currentTimeMillis();
            List<DBNotification> notifications = new Select().from(DBNotification.class)
                    .where("isDeleted = 0")
                    .and("isRead = 0")
                    .and("(startDate IS NULL OR startDate <= ?)", now)
                    .and("(endDate IS NULL OR endDate > ?)", now)
                    .orderBy("startDate DESC")
                    .execute();
            List<Integer> ids = new ArrayList<>();
            for (DBNotification notification : notifications) {
                if (notification.id != null) {
                    ids.add(notification.id);
                }
            }
            sUnreadNotificationIds = ids;
        }
        // Returns a copy, so callers can change their list without touching the cache.
        return new ArrayList<>(sUnreadNotificationIds);
    }

    public String getFormattedStartDate() {
        // A missing start date shows as an empty string rather than null.
        return startDate == null ? "" : LocalizationManager.getFormattedDate(startDate);
    }
}
