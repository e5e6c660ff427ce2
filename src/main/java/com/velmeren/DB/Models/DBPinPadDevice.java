/*
 * Persists paired external devices (pin pads, printers and other DeviceType values), identified by
 * device UID plus type. saveDevice updates the newest matching row or creates a new one.
 * unregister only deactivates a row and keeps it. getSavedPrinters lists the active printers that
 * belong to this device. Every write stamps modifiedDate and calls markAsUpdated before
 * saveWithRelations.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Devices.DeviceType;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.sql.Date;
import java.util.List;

@Table(id = "_id", name = "DBPinPadDevice")
public class DBPinPadDevice extends SyncableEntity {
    /**
     * Stored as the DeviceType ordinal; getDeviceType and setDeviceType convert, so reordering
     * DeviceType changes what stored rows mean.
     */
    @Column
    public Integer deviceType = 0;

    public DeviceType getDeviceType() {
        return DeviceType.fromInteger(deviceType);
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType.ordinal();
    }

    @Column
    public String deviceIpAddress;

    @Column
    public String deviceUId;

    @Column
    public String deviceName;

    @Column
    public Date modifiedDate;

    @Column
    public Integer brandType;

    @Column
    public Integer devicePortNumber;

    @Column
    public String deviceProperties;

    /**
     * Filled from the session at construction; an existing row loaded by saveDevice keeps its own
     * value.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    @Column
    public boolean isActive = false;

    /**
     * Soft deactivation: the row stays with isActive false, and an unknown UID or type does
     * nothing.
     */
    public static void unregister(String deviceUID, DeviceType deviceType) {
        DBPinPadDevice device = getDeviceWithId(deviceUID, deviceType);
        if (device == null) {
            return;
        }
        device.isActive = false;
        device.modifiedDate = DateUtil.sqlNow();
        device.markAsUpdated();
        device.saveWithRelations();
    }

    /**
     * An empty UID returns null. When duplicates exist, the row with the highest id is returned.
     */
    public static DBPinPadDevice getDeviceWithId(String deviceUId, DeviceType deviceType) {
        if (TextUtils.isEmpty(deviceUId)) {
            return null;
        }

        return new Select()
                .from(DBPinPadDevice.class)
                .where("isDeleted == 0")
                .and("deviceUId == ?", deviceUId)
                .and("deviceType == ?", deviceType.ordinal())
                .orderBy("id DESC")
                .executeSingle();
    }

    /**
     * Matches active, non-deleted printers whose brand is in Printer.Type.getRestoreSupported()
     * and whose UID contains this device's id anywhere. For example, a device id "A1" gives the
     * pattern "%A1%", which matches a UID such as "A1-printer".
     */
    public static List<DBPinPadDevice> getSavedPrinters() {
        String deviceId = ICDevice.getDeviceId();
        return new Select()
                .from(DBPinPadDevice.class)
                .where("isDeleted == 0")
                .and("isActive == 1")
                .and("deviceType == ?", DeviceType.Printer.ordinal())
                .and(String.format("brandType IN (%s)", ListHelper.join(Printer.Type.getRestoreSupported())))
                .and("deviceUId LIKE ?", "%" + deviceId + "%") // Filter printers by current device ID
                .orderBy("id DESC")
                .execute();
    }

    /**
     * A missing name or UID means nothing is saved. Otherwise an existing row has every field
     * overwritten and is reactivated; a null deviceNumber is stored as port 0.
     */
    public static void saveDevice(DeviceType deviceType, String deviceUId, String deviceName, String ipAddress,
                                  Integer deviceNumber, String deviceProperties, Integer brandType) {
        if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(deviceUId)) {
            return;
        }

        DBPinPadDevice pinPadDevice = getDeviceWithId(deviceUId, deviceType);
        if (pinPadDevice == null) {
            pinPadDevice = new DBPinPadDevice();
        }
        pinPadDevice.setDeviceType(deviceType);
        pinPadDevice.deviceUId = deviceUId;
        pinPadDevice.deviceIpAddress = ipAddress;
        pinPadDevice.devicePortNumber = deviceNumber != null ? deviceNumber : 0;
        pinPadDevice.deviceName = deviceName;
        pinPadDevice.deviceProperties = deviceProperties;
        pinPadDevice.modifiedDate = DateUtil.sqlNow();
        pinPadDevice.brandType = brandType;
        pinPadDevice.isActive = true;
        pinPadDevice.markAsUpdated();
        pinPadDevice.saveWithRelations();
    }
}
