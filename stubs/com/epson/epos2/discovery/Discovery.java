// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): discovery has no network to search here, so it
// reports the printers named in the system property "epson.printers" (comma-separated targets such
// as "TCP:192.168.1.20"), by default one TM-T88 at "TCP:127.0.0.1". Status 6 is "already running".
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    private static boolean sIsRunning = false;

    public static synchronized void start(Context context, FilterOption filterOption, DiscoveryListener listener) throws Epos2Exception {
        if (sIsRunning) {
            throw new Epos2Exception(6);
        }
        sIsRunning = true;
        String targets = System.getProperty("epson.printers", "TCP:127.0.0.1");
        int index = 0;
        for (String target : targets.split(",")) {
            target = target.trim();
            if (target.isEmpty()) {
                continue;
            }
            String address = target.contains(":") ? target.substring(target.indexOf(':') + 1) : target;
            String mac = String.format("00:00:00:00:00:%02X", ++index);
            listener.onDiscovery(new DeviceInfo(1, target, "TM-T88VI", address, mac, ""));
        }
    }

    public static synchronized void stop() throws Epos2Exception {
        sIsRunning = false;
    }
}
