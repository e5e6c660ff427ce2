/*
 * Holds operations a device is told to run: send database or logs, log out, or reset a table's
 * sync version, with the outcome kept on the row. getPendingOperations lists rows not completed.
 * processDataOperations runs the ResetEntityVersion rows itself, while ExecOnceOperationCallback
 * closes an operation that other code ran. Both paths set isCompleted, stamp executionDate, mark
 * the row updated and save it, so a row stays pending only until it is closed.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.List;

@Table(name = "DBDeviceOperation", id = "_id")
public class DBDeviceOperation extends SyncableEntity {
    @Column
    public Integer operationTypeId;

    @Column
    public String operationData;

    @Column
    public Integer employeeId;

    @Column
    public String deviceId;

    @Column
    public boolean isCompleted;

    @Column
    public boolean isFailed;

    @Column
    public String description;

    @Column
    public String executionError;

    @Column
    public Date executionDate;

    public enum OperationType {
        Any(0),
        SendDatabase(1),
        SendLogs(2),
        LogOut(3),
        /** Resets the stored sync version of the table named in operationData. */
        ResetEntityVersion(4);

        private final int id;

        OperationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Null or unknown ids map to Any, which getPendingOperations treats as no type filter.
         */
        public static OperationType fromId(Integer id) {
            if (id != null) {
                for (OperationType type : values()) {
                    if (type.id == id) {
                        return type;
                    }
                }
            }
            return Any;
        }
    }

    /**
     * Marks the operation it is told of as completed and saves it for upload; an operation runs
     * once whatever its outcome.
     */
    public static class ExecOnceOperationCallback extends Callback<DBDeviceOperation> {
        @Override
        public void onSuccess(DBDeviceOperation operation) {
            if (operation != null) {
                operation.isCompleted = true;
                operation.executionDate = DateUtil.sqlNow();
                operation.markAsUpdated();
                operation.saveWithRelations();
            }
        }

        @Override
        public void onError(Exception e) {
            // Only logs: no operation reaches this method, so none is marked here.
            LogManager.log(e);
        }
    }

    public OperationType getOperationType() {
        return OperationType.fromId(operationTypeId);
    }

    /**
     * The operations not completed yet, of the type (any type for Any), oldest first.
     */
    public static List<DBDeviceOperation> getPendingOperations(OperationType type) {
        From query = new Select().from(DBDeviceOperation.class)
                .where("isDeleted = 0")
                .and("isCompleted = 0");
        // Any adds no type condition, so every pending operation is returned.
        if (type != OperationType.Any) {
            query.and("operationTypeId = ?", type.getId());
        }
        return query.orderBy("_id").execute();
    }

    /**
     * Runs the pending operations that only change local data (ResetEntityVersion).
     */
    public static void processDataOperations() {
        for (DBDeviceOperation operation : getPendingOperations(OperationType.ResetEntityVersion)) {
            // operationData naming a table resets that table's stored version to 0; an empty value
            // fails the row instead, and either way the row is closed.
            if (!TextUtils.isEmpty(operation.operationData)) {
                DBTableVersion.setVersionForEntity(operation.operationData, 0L);
                operation.isCompleted = true;
            } else {
                operation.recordExecutionError(new Exception("No entity named"));
            }
            // The date and the update mark apply to successes and failures alike, so the outcome
            // is saved either way.
            operation.executionDate = DateUtil.sqlNow();
            operation.markAsUpdated();
            operation.saveWithRelations();
        }
    }

    /**
     * Keeps the error's message and closes the operation as executed.
     */
    public void recordExecutionError(Exception e) {
        // A null exception leaves no message but still fails and closes the operation, so
        // getPendingOperations no longer returns it.
        executionError = e == null ? null : e.getMessage();
        isFailed = true;
        isCompleted = true;
    }
}
