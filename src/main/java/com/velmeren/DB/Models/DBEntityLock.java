package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A lock that one device of the local network holds on an entity (an order, or an operation on an
 * order such as its refund) while it works on it. The lock server keeps the list and shares it
 * with the other devices.
 */
@Table(name = "DBEntityLock", id = "_id")
public class DBEntityLock extends SyncableEntity {
    @Column(index = true)
    public Long entityMid;

    @Column
    public String deviceName;

    /** When the lock was taken (the DB maintenance drops old locks by it). */
    @Column
    public Date creationDate;

    public DBEntityLock() {
    }

    public DBEntityLock(Long entityMid, String deviceName) {
        this.entityMid = entityMid;
        this.deviceName = deviceName;
        this.creationDate = new Date();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isOwnedByThisDevice() {
        return Objects.equals(deviceName, ICDevice.getDeviceName());
    }

    /**
     * The key under which an operation on an entity is locked. Operation 0 is the entity itself;
     * the others get negative keys, which no mobile id (never negative) takes. For example, the
     * refund (operation 1) of order 42 is locked as -43.
     */
    public static Long mobileIdForOperation(Long mobileId, int operation) {
        if (mobileId == null || operation == 0) {
            return mobileId;
        }
        return -mobileId - operation;
    }

    public static DBEntityLock getLockInfoForEntity(Long entityMid) {
        return new Select().from(DBEntityLock.class)
                .where("entityMid = ?", entityMid)
                .and("isDeleted = 0")
                .executeSingle();
    }

    /**
     * True when any device, this one included, holds a lock on the entity.
     */
    public static boolean isEntityLocked(Long entityMid) {
        return getLockInfoForEntity(entityMid) != null;
    }

    public static List<DBEntityLock> getEntityLocks() {
        return new Select().from(DBEntityLock.class).where("isDeleted = 0").execute();
    }
}
