package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the operations the back office asked of this device (such as sending its logs).
 */
public class DeviceOperationGetTask extends StandardGetTask {

    public DeviceOperationGetTask(Map<String, Object> params) {
        super("common/device/operations", params, DBDeviceOperation.class);
    }
}
