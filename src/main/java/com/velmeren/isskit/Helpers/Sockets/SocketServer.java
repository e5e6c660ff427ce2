/*
 * Accepts TCP connections on a subclass-chosen port and hands each accepted socket to a new
 * SocketProtocolChannel running on its own thread. start spawns a server thread that binds the
 * ServerSocket, publishes it in mServerSocket and loops on accept. stop closes that socket and
 * interrupts the thread. Start, stop and client-count broadcasts are posted to the main looper,
 * with the intents and action names supplied by the subclass.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketServer {
    public static final int CLIENT_PING_INTERVAL = 5000;

    private Thread mServerThread = null;
    /**
     * Written by the server thread and read by start, stop and isRunning on other threads, so it
     * is volatile.
     */
    private volatile ServerSocket mServerSocket;
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());

    public void start() {
        // isRunning only turns true once the server thread has bound its socket, not when start
        // returns.
        if (this.isRunning()) {
            LogManager.logWithPrefix(this, "Already running");
            return;
        }

        LogManager.logWithPrefix(this, "Starting");

        mServerThread = new Thread(new ServerThreadRunnable());
        mServerThread.setName(String.format("%s #%s", this.getClass().getSimpleName(), mServerThread.getId()));
        mServerThread.start();
    }

    public void stop() {
        if (!this.isRunning()) {
            LogManager.logWithPrefix(this, "Already stopped");
            return;
        }

        LogManager.logWithPrefix(this, "Stopping");

        // Closing first is what makes a blocked accept throw. The interrupt then ends the loop.
        closeServerSocket();

        mServerThread.interrupt();
    }

    private void closeServerSocket() {
        closeServerSocket(mServerSocket);
    }

    private void closeServerSocket(ServerSocket serverSocket) {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();

                LogManager.logWithPrefix(this, "Stopped");
            } catch (Exception e) {
                LogManager.logWithPrefix(this, "Failed to close socket");
                LogManager.log(e);
            }
        }
    }

    public boolean isRunning() {
        return (mServerSocket != null && !mServerSocket.isClosed());
    }

    class ServerThreadRunnable implements Runnable {
        @Override
        public void run() {
            // Each server has its own thread, and each accepted client gets a further thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final ServerSocket serverSocket;
            try {
                // If binding fails, no start or stop intent is posted, and mServerSocket keeps its
                // earlier value.
                serverSocket = new ServerSocket(getPort());
                mServerSocket = serverSocket;

                LogManager.logWithPrefix(SocketServer.this, "Started");
            } catch (Exception e) {
                LogManager.logWithPrefix(SocketServer.this, "Failed to create socket");
                LogManager.log(e);
                return;
            }

            postIntent(getServerDidStartIntent());

            long threadId = Thread.currentThread().getId();

            LogManager.logWithPrefix(SocketServer.this, "Entering server thread #%s", threadId);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A closed socket skips accept, and the loop recheck picks up the interrupt
                    // that stop sends after closing.
                    if (serverSocket.isClosed()) {
                        continue;
                    }

                    Socket socket = serverSocket.accept();

                    // The channel takes ownership of the accepted socket and runs connect,
                    // communication and disconnect on the new thread.
                    SocketProtocolChannel socketProtocolChannel = createClientChannel(socket);
                    Thread t = new Thread(socketProtocolChannel);
                    t.setName(String.format("%s #%s", socketProtocolChannel, t.getId()));
                    t.start();
                } catch (Exception e) {
                    // Failures from accept, including the one caused by stop closing the socket,
                    // and from creating a channel are only logged, so the loop keeps serving.
                    LogManager.log(e.getMessage());
                }
            }

            LogManager.logWithPrefix(SocketServer.this, "Exiting server thread #%s", threadId);

            // Closes this thread's socket again in case the loop ended by interrupt alone.
            // closeServerSocket skips an already closed socket. The stop intent is posted only if
            // no newer server socket has replaced this one.
            SocketServer.this.closeServerSocket(serverSocket);

            // A later start may have published a newer socket, and in that case this thread stays
            // silent.
            if (mServerSocket == serverSocket) {
                postIntent(getServerDidStopIntent());
            }
        }
    }

    ////////////////////////////
    // Communication
    ////////////////////////////

    public static final String EXTRA_CONNECTED_COUNT = "EXTRA_CONNECTED_COUNT";
    public static final String EXTRA_ENABLED_COUNT = "EXTRA_ENABLED_COUNT";

    private void postIntent(final Intent intent) {
        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                // Broadcasts always leave from the main thread.
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    protected void postStickyIntent(final Intent intent) {
        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendStickyBroadcast(intent);
            }
        });
    }

    protected void notifyClientConnected() {
        Intent intent = new Intent(getClientConnectedAction());
        // Both counts are read on the calling thread when the intent is built, not when it is
        // delivered.
        intent.putExtra(EXTRA_CONNECTED_COUNT, this.getConnectedClientsCount());
        intent.putExtra(EXTRA_ENABLED_COUNT, this.getEnabledDevicesCount());

        postIntent(intent);
    }

    protected void notifyClientDisconnected() {
        Intent intent = new Intent(getClientDisconnectedAction());
        intent.putExtra(EXTRA_CONNECTED_COUNT, this.getConnectedClientsCount());
        intent.putExtra(EXTRA_ENABLED_COUNT, this.getEnabledDevicesCount());

        postIntent(intent);
    }

    protected abstract String getClientConnectedAction();
    protected abstract String getClientDisconnectedAction();
    protected abstract Intent getServerDidStartIntent();
    protected abstract Intent getServerDidStopIntent();
    protected abstract int getPort();
    protected abstract SocketProtocolChannel createClientChannel(Socket socket);
    public abstract int getEnabledDevicesCount();
    public abstract int getConnectedClientsCount();

    @Override
    public String toString() {
        String className = this.getClass().getSimpleName();
        // Uses the device's current address rather than the bound socket's.
        String host = NetworkHelper.getIPAddress(true);
        return String.format("%s @ %s", className, host);
    }
}
