// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): called once per printer found.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
