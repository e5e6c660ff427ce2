/*
 * Coordinates local network sync between devices that act as server or client; the enabled flag
 * and device role live in Settings, and enabling or disabling broadcasts the change together with
 * the role. Entity updates are queued in an ordered set and flushed on the main looper one second
 * after the most recent queue call, going to clients when the server runs or to the server when
 * the client connection is open. Order lock requests first check the local lock record, then go to
 * the server or client. restoreNetwork restarts the server, or reconnects or rescans as client.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.LinkedHashSet;

public class LocalSyncManager {

    public static final String LOCAL_SYNC_STATE_DID_CHANGE = "LOCAL_SYNC_STATE_DID_CHANGE";
    public static final String DEVICE_ROLE_KEY = "DEVICE_ROLE_KEY";
    public static final String IS_ENABLED_KEY = "IS_ENABLED_KEY";
    public static final String NEED_TO_RESTORE_NETWORK_KEY = "NEED_TO_RESTORE_NETWORK_KEY_2";

    public static final String RECONNECT_START = "RECONNECT_START";
    public static final String RECONNECT_FAIL = "RECONNECT_FAIL";

    public static final String ENABLE_LOCAL_SYNC = "ENABLE_LOCAL_SYNC";

    /**
     * Created when the class loads; setup only forces that loading through getInstance.
     */
    private static final LocalSyncManager sInstance = new LocalSyncManager();

    /**
     * Guards against starting a second network scan: set before scanning and cleared in
     * onServerFound or when the scan fails.
     */
    private boolean mSearchingForServer = false;
    /**
     * Pending entities for the next flush; the set drops duplicates and keeps first-insertion
     * order, and both add and flush lock this instance so the set is not changed while being
     * iterated.
     */
    private LinkedHashSet<SyncableEntity> mEntityHashSet = new LinkedHashSet<>();
    /**
     * Bound to the main looper, so the flush runnable always runs on the main thread.
     */
    private final Handler mBroadcastTimer = new Handler(Looper.getMainLooper());

    /**
     * Delay in milliseconds between the last queued entity and the flush.
     */
    public static final int BROADCASTING_INTERVAL = 1000;

    public static void setup() {
        getInstance();
    }

    public static synchronized LocalSyncManager getInstance() {
        return sInstance;
    }

    /**
     * Local sync is enabled when the corresponding setting is turned on
     */
    public static boolean isLocalSyncEnabled() {
        return Settings.getBool(ENABLE_LOCAL_SYNC);
    }

    public static void setLocalSyncEnabled(boolean enabled) {
        Settings.putBool(ENABLE_LOCAL_SYNC, enabled);

        Intent intent = new Intent(LOCAL_SYNC_STATE_DID_CHANGE);
        intent.putExtra(DEVICE_ROLE_KEY, isServer() ? DeviceRole.Server : DeviceRole.Client);
        intent.putExtra(IS_ENABLED_KEY, enabled);

        BroadcastManager.sendBroadcast(intent);
    }

    public boolean isSearchingForServer() {
        return mSearchingForServer;
    }

    public void setSearchingForServer(boolean searching) {
        mSearchingForServer = searching;
    }

    /**
     * Queues the given entity and, after a short delay, notifies clients about it if this device runs the server
     * or sends it to the server otherwise
     *
     * @param entity entity
     */
    public void broadcastEntity(SyncableEntity entity) {
        if (!isLocalSyncEnabled()) {
            return;
        }

        synchronized (this) {
            mEntityHashSet.add(entity);
        }

        // Cancelling the pending flush makes each call restart the timer: calls at 0, 300 and 700
        // ms give a single flush at about 1700 ms carrying all three entities.
        mBroadcastTimer.removeCallbacksAndMessages(null);
        mBroadcastTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalSyncManager.this) {
                    for (SyncableEntity entity : mEntityHashSet) {
                        // The server check is repeated per entity; when neither the server runs
                        // nor the client connection is open, the entity is not sent and is still
                        // removed by the clear below.
                        if (isServerRunning()) {
                            LocalSyncServer.getInstance().notifyClientsAboutUpdate(entity);
                        } else if (LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
                            LocalSyncClient.getInstance().sendUpdatesToServer(entity);
                        }
                    }
                    mEntityHashSet.clear();
                }
            }
        }, BROADCASTING_INTERVAL);
    }

    public void setQueueWaitTime(long queueWaitTime) {
        // Only a running server pushes the wait time; on a client this does nothing.
        if (isServerRunning()) {
            LocalSyncServer.getInstance().notifyClientsAboutQueueWaitTimeUpdate(queueWaitTime);
        }
    }

    public void setOrderLock(Long orderId, boolean lockOrder, final Callback callback) {
        // With local sync off, locking is skipped and the caller is told it succeeded, with a null
        // result.
        if(!isLocalSyncEnabled()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        String operationName = LocalizationManager.getString(
                lockOrder ? R.string.app_general_lock : R.string.app_general_unlock);
        String deviceName = ICDevice.getDeviceName();

        LogManager.log("Order %d requested to %s", orderId, operationName);

        DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderId);
        // A lock request for an order this device already locked succeeds locally without asking
        // the server; unlock requests never take this shortcut.
        if (entityLock != null && lockOrder && entityLock.isOwnedByThisDevice()) {
            LogManager.log("Order %d %s operation allowed as it was originally locked on this device (%s)",
                    orderId, operationName, entityLock.getDeviceName());
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // On the server the lock change runs synchronously, so the callback fires before this
        // method returns, with the order id on success or the thrown exception.
        if (isServerRunning()) {
            try {
                LocalSyncServer.getInstance().setOrderLock(orderId, lockOrder, deviceName);
                LogManager.log("Order %d %s operation succeeded", orderId, operationName);
                if (callback != null) {
                    callback.onSuccess(orderId);
                }
            } catch (Exception e) {
                LogManager.log("Order %d %s operation failed: %s", orderId, operationName, e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }
        } else if (LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
            // The client passes the callback on, so the result arrives whenever the server
            // answers.
            LocalSyncClient.getInstance().setOrderLock(orderId, lockOrder, deviceName, callback);
        } else {
            // Neither a running server nor an open client connection, so the lock cannot be
            // coordinated and the request fails.
            final String errorText =
                    LocalizationManager.getString(R.string.order_operation_is_not_allowed, orderId, operationName);
            LogManager.log(errorText);
            if (callback != null) {
                callback.onError(new Exception(errorText));
            }
        }
    }

    /**
     * Returns the name of another device holding the lock, or an empty string when the order is
     * unlocked or locked by this device.
     */
    public String getOrderLockDeviceName(Long orderId) {
        DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderId);
        if(entityLock != null) {
            if(entityLock.isOwnedByThisDevice()) {
                return "";
            } else {
                return entityLock.getDeviceName();
            }
        }

        return "";
    }

    public boolean canResumeOrder(Long orderId) {
        String deviceName = getOrderLockDeviceName(orderId);
        return TextUtils.isEmpty(deviceName);
    }

    private boolean isServerRunning() {
        return LocalSyncServer.getInstance().isRunning();
    }

    public static boolean isActive() {
        return LocalSyncManager.getInstance().isServerRunning()
                || LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();
    }

    public static boolean isServer() {
        // The role is stored as an enum ordinal: 0 is Server, 1 is Client.
        int roleInt = Settings.getInt(DEVICE_ROLE_KEY);
        DeviceRole role = DeviceRole.values()[roleInt];
        return role == DeviceRole.Server;
    }

    public void restoreNetwork() {
        // The client path is taken when sync is disabled or the role is not server; only an
        // enabled server role reaches the last branch.
        if (!isLocalSyncEnabled() || !isServer()) {
            if(LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
                // Do nothing; client connection is already open
                return;
            }

            if(LocalSyncClient.shouldRescanNetworkOnError()) {
                if (isSearchingForServer()) {
                    // Search for server is already in process
                    return;
                }
                // The flag is set before the scan starts, so calls made while it runs return early
                // above.
                setSearchingForServer(true);

                scanNetworkForServer();
            } else {
                // restore previously setup connection based on the settings
                startReconnectingToServer();
            }
        } else if(!isServerRunning()) {
            // restore server
            LocalSyncServer.getInstance().start();
        }
    }

    public void testConnectivity(final Callback<Void> callback) {
        if (isServerRunning()) {
            // A running server counts as connected without any network check; the callback must
            // not be null on either path.
            callback.onSuccess(null);
        } else {
            LocalSyncClient.getInstance().testConnectionToServer(callback);
        }
    }

    public enum DeviceRole {
        Server(R.string.server),
        Client(R.string.client);

        private String mDescription;

        /**
         * The text is resolved once, when the enum constants are created, and toString returns it
         * from then on.
         */
        DeviceRole(int resourceId) {
            mDescription = LocalizationManager.getString(resourceId);
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }

    /**
     * Runs after a successful reconnect or scan; it clears the search flag even when the update
     * channel was already open.
     */
    private void onServerFound() {
        if (!LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
            // Reopen the channel for receiving updates from the server
            LocalSyncClient.getInstance().reopenGettingUpdatesCommunication();
        }
        setSearchingForServer(false);
    }

    /**
     * Tries to reconnect to the previously connected server.
     * Emits RECONNECT_START on progress and RECONNECT_FAIL on error.
     */
    private void startReconnectingToServer() {
        // Unlike scanning, reconnecting does not set the search flag, and the server address
        // passed to onSuccess is not used.
        LocalSyncClient.getInstance().startReconnecting(new Callback<String>() {
            @Override
            public void onSuccess(String serverIp) {
                onServerFound();
            }

            @Override
            public void onProgress(Object extraData) {
                BroadcastManager.sendBroadcast(new Intent(RECONNECT_START));
            }

            @Override
            public void onError(Exception exception) {
                BroadcastManager.sendBroadcast(new Intent(RECONNECT_FAIL));
            }
        });
    }

    /**
     * Scans the network for a running server; on error broadcasts LOCAL_SYNC_CLIENT_ERROR with the exception.
     */
    private void scanNetworkForServer() {
        LocalSyncClient.getInstance().searchForServer(new Callback() {
            @Override
            public void onSuccess(Object object) {
                onServerFound();
            }

            @Override
            public void onError(Exception exception) {
                // Clearing the flag lets a later restoreNetwork call start a new scan.
                setSearchingForServer(false);
                Intent intent = new Intent("LOCAL_SYNC_CLIENT_ERROR");
                intent.putExtra("error", exception);
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * The first value tells whether local sync may be used; the second is a string resource
     * explaining why not, or 0 when allowed.
     */
    public static Pair<Boolean, Integer> isAllowed() {
        if (DBCompany.isLocationSwitchAllowed()) {
            return new Pair<>(false, R.string.local_sync_disabled_because_location_switch);
        }

        return new Pair<>(true, 0);
    }
}
