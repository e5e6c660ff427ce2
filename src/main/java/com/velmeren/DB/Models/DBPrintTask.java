/*
 * Stores print jobs for printers, each with its payload, render mode, order link, completion flag
 * and error message. It counts the jobs still open for a given set of printers.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.List;

@Table(name = "DBPrintTask", id = "_id")
public class DBPrintTask extends SyncableEntity {
    @Column
    public String printerId;

    @Column
    public Long orderMobileId;

    @Column
    public Integer renderMode;

    @Column
    public String data;

    @Column
    public boolean isCompleted;

    @Column
    public Date createdDate;

    @Column
    public String errorMessage;

    /**
     * Queries over the print queue.
     */
    public static class Repository {
        /**
         * The tasks still waiting on the printers.
         */
        public static int getCountTasks(List<String> printerIds) {
            // A null or empty list gives 0 without running a query, which also avoids building an
            // empty IN ().
            if (printerIds == null || printerIds.isEmpty()) {
                return 0;
            }
            // Builds one placeholder per printer id, so three printers give "?, ?, ?" and each id
            // is bound as an argument rather than pasted into the SQL.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < printerIds.size(); i++) {
                placeholders.append(i == 0 ? "?" : ", ?");
            }
            return new Select().from(DBPrintTask.class)
                    .where("isDeleted = 0")
                    .and("isCompleted = 0")
                    .and("printerId IN (" + placeholders + ")", printerIds.toArray())
                    .count();
        }
    }
}
