package com.velmeren.Devices;

/**
 * The kind of device a DBPinPadDevice row describes. Rows store the ordinal: keep the order.
 */
public enum DeviceType {
    PinPad,
    Printer;

    public static DeviceType fromInteger(Integer value) {
        return value != null && value >= 0 && value < values().length ? values()[value] : PinPad;
    }
}
