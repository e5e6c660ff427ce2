/*
 * Scans this device's /24 subnet for hosts that accept TCP connections on the pin pad port. It
 * then either returns the first such host or asks each one, with a POSLink INIT, for its serial
 * number to find a match. Both searches run on a background thread through findHostsWithOpenPort.
 * Each delivers an IP address or an error to the callback on the UI thread.
 */
package com.velmeren.Devices.PAX;

import android.text.TextUtils;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Finds a PAX terminal on this device's local network (the /24 subnet of its IP address): any
 * host with the pin pad port open, or the one whose serial number matches. Results reach the
 * callback on the main thread.
 */
public class PinPadSocketClient {

    /**
     * Each probe gives up after this long; twice this bounds the wait while the probe pool shuts
     * down.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 300;
    private static PinPadSocketClient sInstance;

    /**
     * Created on first call; synchronized so concurrent callers share one instance.
     */
    public static synchronized PinPadSocketClient getInstance() {
        if (sInstance == null) {
            sInstance = new PinPadSocketClient();
        }
        return sInstance;
    }

    public void searchForAnyAvailablePinPad(final int port, final Callback callback) {
        ThreadsHelper.runOnBackground("PinPadSearch", () -> {
            List<String> hosts = findHostsWithOpenPort(port);
            ThreadsHelper.runOnUiThread(() -> {
                // "First" means the lowest host number, since hosts are listed in probe order;
                // with .7 and .20 open, .7 is returned.
                if (hosts.isEmpty()) {
                    callback.onError(new Exception(LocalizationManager.getString(R.string.pinpad_connection_failed)));
                } else {
                    callback.onSuccess(hosts.get(0));
                }
            });
        });
    }

    // Each host with the port open is asked for its serial number (POSLink INIT).
    public void searchForTerminalBySerialNumber(final String serialNumber, final Callback callback) {
        ThreadsHelper.runOnBackground("PinPadSearchBySN", () -> {
            // Uses the same settings key and default port as PaxDeviceController.
            int port = Settings.getInt("PAX_PINPAD_PORT_KEY", 10009);
            String found = null;
            // Hosts are asked one at a time in ascending order, and the first serial-number match
            // ends the search.
            for (String host : findHostsWithOpenPort(port)) {
                PosLink posLink = new PosLink(ICDevice.getApplicationContext());
                CommSetting commSetting = new CommSetting();
                commSetting.setType(CommSetting.TCP);
                commSetting.setDestIP(host);
                commSetting.setDestPort(String.valueOf(port));
                posLink.SetCommSetting(commSetting);
                ManageRequest request = new ManageRequest();
                request.TransType = request.ParseTransType("INIT");
                posLink.ManageRequest = request;
                ProcessTransResult result = posLink.ProcessTrans();
                // Hosts whose INIT fails or returns no response are skipped; serial numbers are
                // compared ignoring case.
                if (result.Code == ProcessTransResult.ProcessTransResultCode.OK && posLink.ManageResponse != null
                        && serialNumber.equalsIgnoreCase(posLink.ManageResponse.SN)) {
                    found = host;
                    break;
                }
            }
            final String ipAddress = found;
            ThreadsHelper.runOnUiThread(() -> {
                if (ipAddress == null) {
                    callback.onError(new Exception(LocalizationManager.getString(R.string.pinpad_connection_failed)));
                } else {
                    callback.onSuccess(ipAddress);
                }
            });
        });
    }

    private List<String> findHostsWithOpenPort(final int port) {
        List<String> hosts = new ArrayList<>();
        String ipAddress = NetworkHelper.getIPAddress(true);
        // Without an IPv4 address containing a dot, the list is empty, and both searches then
        // report the connection-failed error.
        if (TextUtils.isEmpty(ipAddress) || ipAddress.lastIndexOf('.') < 0) {
            return hosts;
        }
        // The prefix keeps everything up to and including the last dot, so for an address ending
        // in .23 hosts .1 through .254 of that prefix are probed; .0 and .255 are never probed.
        String subnet = ipAddress.substring(0, ipAddress.lastIndexOf('.') + 1);
        // With 32 threads and at most 300 ms per probe, the 254 probes take about 8 rounds,
        // roughly 2.4 seconds at worst.
        ExecutorService executor = Executors.newFixedThreadPool(32);
        List<Future<String>> probes = new ArrayList<>();
        for (int i = 1; i < 255; i++) {
            final String host = subnet + i;
            probes.add(executor.submit(() -> isPortOpen(host, port) ? host : null));
        }
        // get blocks on each future in submission order, which keeps the list sorted by host
        // number; a probe that throws is treated as no host.
        for (Future<String> probe : probes) {
            try {
                String host = probe.get();
                if (host != null) {
                    hosts.add(host);
                }
            } catch (Exception ignored) {
            }
        }
        // Every future has already been waited on above, so shutting down only releases the pool's
        // threads, within at most 600 ms.
        executor.shutdown();
        try {
            executor.awaitTermination(CONNECT_TIMEOUT_MILLIS * 2L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        return hosts;
    }

    private static boolean isPortOpen(String host, int port) {
        // The socket is always closed by try-with-resources; a refused, unreachable or timed-out
        // connection counts as a closed port.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
