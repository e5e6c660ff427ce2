package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the clients of the local device servers (kitchen display, customer display, local
 * sync): the port and server address of the subclass, reachability checks and the search of the
 * local network for servers listening on the port.
 */
public abstract class SocketClient {
    private static final int CONNECTION_TEST_TIMEOUT_MS = 1000;
    private static final int SEARCH_THREADS = 32;

    protected abstract int getPort();

    public abstract String getServerAddress();

    protected void postIntent(Intent intent) {
        BroadcastManager.sendBroadcastOnMainThread(intent);
    }

    protected void postStickyIntent(Intent intent) {
        BroadcastManager.sendStickyBroadcast(intent);
    }

    public boolean testConnectionToServer(int port, String address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CONNECTION_TEST_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the port on this device and on every host of its /24 network (e.g. 192.168.1.1 to
     * .254 for 192.168.1.20) and returns the addresses that accept a connection.
     */
    protected List<String> searchForAllAvailableServers() {
        final int port = getPort();
        List<String> candidates = new ArrayList<>();
        candidates.add(NetworkHelper.LOCALHOST_IP_ADDRESS);
        String ipAddress = NetworkHelper.getIPAddress(true);
        int lastDot = ipAddress.lastIndexOf('.');
        if (lastDot > 0) {
            String prefix = ipAddress.substring(0, lastDot + 1);
            for (int host = 1; host < 255; host++) {
                candidates.add(prefix + host);
            }
        }

        ExecutorService executor = Executors.newFixedThreadPool(SEARCH_THREADS);
        List<Future<Boolean>> results = new ArrayList<>();
        for (String candidate : candidates) {
            results.add(executor.submit(() -> testConnectionToServer(port, candidate)));
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            try {
                if (results.get(i).get()) {
                    found.add(candidates.get(i));
                }
            } catch (Exception ignored) {
            }
        }
        executor.shutdown();
        return Collections.unmodifiableList(found);
    }
}
