/*
 * Connects this register to the local sync server whose address and port are read from Settings,
 * opening a new socket for each task on its own named thread. One updates channel sends a hello
 * asking for the server's objects and then keeps reading until it fails or stop disconnects it.
 * Changes and order lock requests each use a short-lived channel that sends a hello; a lock
 * request then waits for one answer. Connection tests, reconnects and server searches post their
 * results through a main-looper Handler, and lock answers go to the callback through
 * runInMainThread.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The client end of local sync (a register that is not the LocalSyncServer). One long-lived
 * channel receives the server's objects (locks, orders on hold, tables, check-ins; each message
 * stores itself on receipt); changes and order locks go to the server on short channels.
 */
public class LocalSyncClient extends SocketClient {

    /**
     * Used as the connect timeout in createSocket.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Three probes with a two-second wait only between them, so a failed reconnect waits four
     * seconds in all on top of the probes themselves.
     */
    private static final int RECONNECT_ATTEMPTS = 3;
    private static final long RECONNECT_INTERVAL_MS = 2000;

    /**
     * Created lazily by getInstance and shared afterwards.
     */
    private static LocalSyncClient sInstance = null;

    /**
     * Worker threads post their callback calls through this handler to the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single long-lived channel; it is null before the first open and after stop.
     */
    private GettingUpdatesChannel mUpdatesChannel;

    public static synchronized LocalSyncClient getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSyncClient();
        }
        return sInstance;
    }

    /** Without a known server address the network is searched instead of reconnecting. */
    public static boolean shouldRescanNetworkOnError() {
        // A missing or empty stored address gives true.
        return TextUtils.isEmpty(Settings.getString(LocalSyncServer.IP_ADDRESS_KEY));
    }

    @Override
    protected int getPort() {
        // Falls back to LocalSyncServer.DEFAULT_PORT when no port is stored.
        return Settings.getInt(LocalSyncServer.PORT_KEY, LocalSyncServer.DEFAULT_PORT);
    }

    @Override
    public String getServerAddress() {
        return Settings.getString(LocalSyncServer.IP_ADDRESS_KEY);
    }

    public synchronized boolean isWaitingForUpdatesFromServer() {
        // True only after the hello for server objects was sent and until an error or disconnect
        // clears the flag.
        return mUpdatesChannel != null && mUpdatesChannel.mIsConnected.get();
    }

    public synchronized void reopenGettingUpdatesCommunication() {
        // Stopping first means at most one updates channel stays open.
        stop();
        mUpdatesChannel = new GettingUpdatesChannel();
        startThread(mUpdatesChannel, "Local sync updates");
    }

    public synchronized void stop() {
        if (mUpdatesChannel != null) {
            // The flag is set before disconnecting, so an error raised while the channel closes is
            // not broadcast.
            mUpdatesChannel.mIsStopped.set(true);
            mUpdatesChannel.disconnect();
            mUpdatesChannel = null;
        }
    }

    public void sendUpdatesToServer(SyncableEntity entity) {
        // Each call gets its own thread and socket, so entities sent in quick succession may reach
        // the server in either order.
        startThread(new SendingChangesChannel(entity), "Local sync changes sending");
    }

    /** callback (may be null) hears, on the main thread, the order id or the server's refusal. */
    public void setOrderLock(final Long orderId, boolean lockOrder, String deviceName, final Callback<Long> callback) {
        startThread(new OrderLockChannel(orderId, lockOrder, deviceName, callback), "Local sync order lock");
    }

    public void testConnectionToServer(final Callback<Void> callback) {
        final String address = getServerAddress();
        startThread(() -> {
            // An empty address fails at once without probing.
            boolean reachable = !TextUtils.isEmpty(address) && testConnectionToServer(getPort(), address);
            mMainHandler.post(() -> {
                if (reachable) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(new Exception(String.format("Local sync server %s:%d is not reachable", address, getPort())));
                }
            });
        }, "Local sync connection test");
    }

    /** Tries the stored server a few times; callback hears onProgress first, then the address. */
    public void startReconnecting(final Callback<String> callback) {
        final String address = getServerAddress();
        // onProgress runs on the calling thread before the worker starts, with the stored address,
        // which may be empty.
        callback.onProgress(address);
        startThread(() -> {
            boolean reachable = false;
            // With an empty address the loop never runs and failure is reported; it also stops at
            // the first successful probe.
            for (int attempt = 0; attempt < RECONNECT_ATTEMPTS && !reachable && !TextUtils.isEmpty(address); attempt++) {
                if (attempt > 0) {
                    try {
                        // The wait comes only before a retry, never before the first probe.
                        Thread.sleep(RECONNECT_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // An interrupt stops retrying, and the server is reported unreachable.
                        break;
                    }
                }
                reachable = testConnectionToServer(getPort(), address);
            }
            // An effectively final copy, so the lambda can read it.
            final boolean found = reachable;
            mMainHandler.post(() -> {
                if (found) {
                    callback.onSuccess(address);
                } else {
                    callback.onError(new Exception(String.format("Local sync server %s is not reachable", address)));
                }
            });
        }, "Local sync reconnecting");
    }

    /** Searches the local network for a server; the first one found is stored and reported. */
    public void searchForServer(final Callback callback) {
        startThread(() -> {
            // The search runs on the worker; its result is handled on the main thread.
            List<String> servers = searchForAllAvailableServers();
            mMainHandler.post(() -> {
                if (servers.isEmpty()) {
                    callback.onError(new Exception("No local sync server found"));
                    return;
                }
                // Only the first server found is kept; it becomes the address that
                // getServerAddress and createSocket read.
                Settings.putString(LocalSyncServer.IP_ADDRESS_KEY, servers.get(0));
                callback.onSuccess(servers.get(0));
            });
        }, "Local sync server search");
    }

    /**
     * Each task gets a plain named thread that ends when its task ends.
     */
    private static void startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable);
        thread.setName(name);
        thread.start();
    }

    /**
     * Base of the three channels: opens its own socket to the stored server and builds hello
     * messages that tell the server what the connection is for.
     */
    abstract class ChannelToLocalSyncServer extends SocketProtocolChannel {

        ChannelToLocalSyncServer() {
            super(null, new LocalSyncProtocol());
        }

        @Override
        protected Socket createSocket() throws Exception {
            String address = getServerAddress();
            // The address is read at connect time, so a server stored by searchForServer is used
            // by the next channel.
            if (TextUtils.isEmpty(address)) {
                throw new Exception("No local sync server address");
            }
            Socket socket = new Socket();
            // TCP keep-alive lets a long idle connection notice a peer that has gone away.
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(address, getPort()), CONNECT_TIMEOUT_MS);
            return socket;
        }

        LocalSyncProtocol.HelloMessage helloMessage(LocalSyncProtocol.HelloMessage.Request request, Object data) throws Exception {
            LocalSyncProtocol.HelloMessage message = new LocalSyncProtocol.HelloMessage();
            message.setRequest(request);
            message.setData(data);
            return message;
        }
    }

    class GettingUpdatesChannel extends ChannelToLocalSyncServer {
        /**
         * Atomic because the flags are written and read from different threads.
         */
        final AtomicBoolean mIsConnected = new AtomicBoolean(false);
        final AtomicBoolean mIsStopped = new AtomicBoolean(false);

        @Override
        protected void performCommunication() throws Exception {
            // The connected flag is set only once the hello has been sent.
            sendMessage(helloMessage(LocalSyncProtocol.HelloMessage.Request.ListOfServerObjects, null));
            mIsConnected.set(true);
            // Only an exception leaves this loop.
            while (true) {
                // Each message stores what it holds when it is received.
                readMessage();
            }
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            mIsConnected.set(false);
            // A stop asked for through stop() ends quietly; any other failure is broadcast as
            // LOCAL_SYNC_CLIENT_ERROR, with the exception as the "error" extra.
            if (mIsStopped.get()) {
                return;
            }
            Intent intent = new Intent("LOCAL_SYNC_CLIENT_ERROR");
            intent.putExtra("error", e);
            postIntent(intent);
        }

        @Override
        protected void onDisconnect() {
            super.onDisconnect();
            mIsConnected.set(false);
        }
    }

    class SendingChangesChannel extends ChannelToLocalSyncServer {
        private final SyncableEntity mEntity;

        SendingChangesChannel(SyncableEntity entity) {
            mEntity = entity;
        }

        @Override
        protected void performCommunication() throws Exception {
            List<SyncableEntity> changes = new ArrayList<>();
            changes.add(mEntity);
            // The message is built before anything is sent, so if building fails nothing is sent.
            CommunicationProtocol.Message changesMessage = LocalSyncProtocol.createMessageForEntityList(changes);

            // The hello marks the connection as carrying client changes and the changes follow it;
            // no reply is read.
            sendMessage(helloMessage(LocalSyncProtocol.HelloMessage.Request.ChangesFromClient, null));
            sendMessage(changesMessage);
        }
    }

    class OrderLockChannel extends ChannelToLocalSyncServer {
        private final Long mOrderId;
        private final boolean mLockOrder;
        private final String mDeviceName;
        private final Callback<Long> mCallback;
        /**
         * Makes the callback fire at most once, even when an error follows the server's answer.
         */
        private final AtomicBoolean mIsAnswered = new AtomicBoolean(false);

        OrderLockChannel(Long orderId, boolean lockOrder, String deviceName, Callback<Long> callback) {
            mOrderId = orderId;
            mLockOrder = lockOrder;
            mDeviceName = deviceName;
            mCallback = callback;
        }

        @Override
        protected void performCommunication() throws Exception {
            JSONObject lock = new JSONObject();
            lock.put(LocalSyncProtocol.HelloMessage.ORDER_LOCK_ORDER_MID_KEY, mOrderId);
            lock.put(LocalSyncProtocol.HelloMessage.ORDER_LOCK_DEVICE_KEY, mDeviceName);
            sendMessage(helloMessage(mLockOrder ? LocalSyncProtocol.HelloMessage.Request.OrderLock
                    : LocalSyncProtocol.HelloMessage.Request.OrderUnlock, lock));

            // Exactly one reply is read; anything other than a lock response is turned into an
            // exception.
            CommunicationProtocol.Message message = readMessage();
            if (!(message instanceof LocalSyncProtocol.OrderLockResponseMessage)) {
                throw new Exception("Server did not answer the order lock request");
            }
            LocalSyncProtocol.OrderLockResponseMessage response = (LocalSyncProtocol.OrderLockResponseMessage) message;
            LogManager.log("Order %d lock answer from server: %s", mOrderId, response.message);
            // A refusal passes the server's message on as the error.
            if (response.isLockAllowed) {
                answer(null);
            } else {
                answer(new Exception(response.message));
            }
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            // Connection or protocol failures also answer the callback, unless it has already been
            // answered.
            answer(e);
        }

        private void answer(final Exception error) {
            // getAndSet claims the single answer atomically; with no callback nothing is posted.
            if (mCallback == null || mIsAnswered.getAndSet(true)) {
                return;
            }
            runInMainThread(() -> {
                if (error == null) {
                    mCallback.onSuccess(mOrderId);
                } else {
                    mCallback.onError(error);
                }
            });
        }
    }
}
