// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): the discovery filter.
package com.epson.epos2.discovery;

public class FilterOption {
    private int mDeviceType;
    private int mEpsonFilter;

    /**
     * Unlike the SDK, the stub Discovery ignores these.
     */
    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        mEpsonFilter = epsonFilter;
    }

    @Override
    public String toString() {
        return String.format("deviceType=%s, epsonFilter=%s", mDeviceType, mEpsonFilter);
    }
}
