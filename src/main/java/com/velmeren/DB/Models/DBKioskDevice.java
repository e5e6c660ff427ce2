/*
 * Maps a stored kiosk device row and finds the row registered to this device by matching its
 * deviceId against the device's own id. The numeric deviceTypeId is turned into a DeviceType for
 * callers.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKioskDevice", id = "_id")
public class DBKioskDevice extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String deviceId;

    @Column
    public Integer deviceTypeId;

    public enum DeviceType {
        CashMachine(1),
        Cashless(2);

        private final int id;

        DeviceType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The kiosk registered for this device (location/selfcheckout/devices), or null.
     */
    public static DBKioskDevice getCurrent() {
        // Only undeleted rows count, and null comes back when no row carries this device's id.
        return new Select().from(DBKioskDevice.class)
                .where("isDeleted = 0")
                .and("deviceId = ?", ICDevice.getDeviceId())
                .executeSingle();
    }

    /**
     * Cashless unless the type says it takes cash.
     */
    public DeviceType getDeviceType() {
        // Only a stored 1 gives CashMachine; null, 2 or an unknown id such as 3 all fall back to
        // Cashless.
        return deviceTypeId != null && deviceTypeId == DeviceType.CashMachine.getId() ? DeviceType.CashMachine : DeviceType.Cashless;
    }
}
