// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter): a
// printer found by discovery.
package com.seikoinstruments.sdk.thermalprinter;

/**
 * Holds a found printer's model, IP and MAC; Bluetooth address always empty.
 */
public class PrinterInfo {
    private final String mModelName;
    private final String mIpAddress;
    private final String mMacAddress;

    public PrinterInfo(String modelName, String ipAddress, String macAddress) {
        mModelName = modelName;
        mIpAddress = ipAddress;
        mMacAddress = macAddress;
    }

    public String getPrinterModelName() {
        return mModelName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getBluetoothAddress() {
        return "";
    }

    public String getMacAddress() {
        return mMacAddress;
    }
}
