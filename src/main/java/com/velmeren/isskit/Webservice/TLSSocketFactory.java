/*
 * Wraps the socket factory of a newly initialised TLS context, and every socket it returns goes
 * through enableTls before it reaches the caller. This covers sockets opened to a host or an
 * address, with or without a local binding, and sockets layered over an existing connection.
 * Cipher suite queries go straight to the same delegate, so the enabled protocol list is the only
 * thing that differs from the platform factory.
 */
package com.velmeren.isskit.Webservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with TLS 1.2 (and 1.3 where supported) switched on for every
 * socket, as older Android versions leave them off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the key managers, the trust managers and the random source makes the
        // context use the installed defaults for each, so certificate checks stay as the platform
        // sets them.
        context.init(null, null, null);
        mDelegate = context.getSocketFactory();
    }

    /**
     * Sockets that are not SSLSockets come back unchanged. For an SSLSocket the enabled list
     * becomes exactly the supported subset of TLSv1.2 and TLSv1.3, in that order. For example, a
     * socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends with only TLSv1.2 enabled, so the older
     * protocols are switched off as well.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : new String[]{"TLSv1.2", "TLSv1.3"}) {
                // Checking the supported list first matters because setEnabledProtocols throws
                // IllegalArgumentException for a protocol name the socket does not support.
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // When neither protocol is supported, the socket keeps its own defaults instead of
            // being given an empty protocol list.
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(mDelegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
