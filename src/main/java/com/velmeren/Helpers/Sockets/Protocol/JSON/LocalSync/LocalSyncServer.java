/*
 * Runs a singleton TCP socket server that pushes local database changes to other devices on the
 * network. Each accepted socket gets a ChannelToClient, and its performCommunication reads a first
 * message. A HelloMessage whose request is handled is answered once and the connection's work
 * ends. A HandshakeMessage (walk-in client) or a HelloMessage with an unhandled request is
 * registered as a long-lived subscriber: it receives initial lists and then loops, sending a
 * heartbeat and buffered changes. Broadcast receivers, order lock requests and client uploads call
 * notifyClientsAboutUpdate, which, under the server instance lock, appends objects to every
 * registered channel's buffers and wakes that channel through its monitor. Static query caches are
 * shared by all channels and are reset to null whenever a matching entity changes. The names of
 * devices that have connected, and the names the user has suppressed, are stored in Settings.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalSyncServer extends SocketServer {
    /**
     * Broadcast action names; the four overrides below hand these to the base SocketServer.
     */
    public final static String SERVER_DID_START = "LOCAL_SYNC_SERVER_DID_START";
    public final static String SERVER_DID_STOP = "LOCAL_SYNC_SERVER_DID_STOP";
    public final static String LOCAL_SYNC_CLIENT_CONNECTED = "LOCAL_SYNC_CLIENT_CONNECTED";
    public final static String LOCAL_SYNC_CLIENT_DISCONNECTED = "LOCAL_SYNC_CLIENT_DISCONNECTED";
    /**
     * Settings keys: PORT_KEY is read by getPort, and the two list keys hold the persisted
     * connected and suppressed device lists.
     */
    public final static String IP_ADDRESS_KEY = "LOCAL_SYNC_SERVER_IP_ADDRESS_KEY";
    public final static String PORT_KEY = "LOCAL_SYNC_SERVER_PORT_KEY";
    public final static String CONNECTED_DEVICES_LIST_KEY = "LOCAL_SYNC_CONNECTED_DEVICES_LIST";
    public final static String SUPPRESSED_DEVICES_LIST_KEY = "LOCAL_SYNC_SUPPRESSED_DEVICES_LIST";
    public final static String SETTINGS_DID_CHANGE = "WALK_IN_SETTINGS_DID_CHANGE";
    /**
     * Port used when Settings holds no PORT_KEY value.
     */
    public final static int DEFAULT_PORT = 44000;

    /**
     * Milliseconds each wait in the update loop may last; a notify wakes the channel sooner, so
     * this is the longest gap between heartbeats when nothing changes.
     */
    public static final int HEART_BEAT_SEND_INTERVAL = 3000;
    /**
     * In hours: only on-hold orders created within the last 24 hours are served to clients.
     */
    public static final int ON_HOLD_ORDERS_ACTUALITY_PERIOD = 24;

    /**
     * Lets observeBroadcasts return early on a repeated start or stop, so the receivers are never
     * registered or unregistered twice in a row.
     */
    private static boolean mIsObservingBroadcasts = false;
    /**
     * Maps each registered channel to the thread running its communication. Every access is
     * synchronized on the server instance, either through synchronized instance methods or, in
     * isDeviceConnected, through an explicit block on getInstance().
     */
    private static Map<ChannelToClient, Thread> mClientChannelsThreadMap = new ArrayMap<>();

    /**
     * A null cache means "stale"; the matching getter re-queries on its next call and keeps the
     * result until something sets it back to null.
     */
    private static List<SyncableEntity> mCheckInsDescriptionCache;
    private static List<SyncableEntity> mOrdersOnHoldCache;
    private static List<SyncableEntity> mRestaurantTablesCache;
    private static List<DBFormFieldSettings> mSubContactFormFieldsCache;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized LocalSyncServer getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSyncServer();
        }
        return sInstance;
    }

    @Override
    protected int getPort() {
        return Settings.getInt(PORT_KEY, DEFAULT_PORT);
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket clientSocket) {
        // Every accepted socket gets its own protocol object.
        return new ChannelToClient(clientSocket, new LocalSyncProtocol());
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(SERVER_DID_STOP);
    }

    @Override
    protected String getClientConnectedAction() {
        return LOCAL_SYNC_CLIENT_CONNECTED;
    }

    @Override
    protected String getClientDisconnectedAction() {
        return LOCAL_SYNC_CLIENT_DISCONNECTED;
    }

    /**
     * Counts registered channels, which is not the same as getEnabledDevicesCount, because that
     * one reads the persisted list.
     */
    @Override
    public synchronized int getConnectedClientsCount() {
        return mClientChannelsThreadMap != null ? mClientChannelsThreadMap.size() : 0;
    }

    @Override
    public int getEnabledDevicesCount() {
        // Counts persisted devices that are not suppressed, including devices that are not
        // connected at the moment.
        return getEnabledDevices().size();
    }

    @Override
    public void start() {
        // The server runs only in the register-app configuration.
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        // Clears the caches so the first clients after a restart get fresh query results; the
        // restaurant tables cache is not reset here.
        setCheckInsDescriptionCache(null);
        setOrdersOnHoldCache(null);
        setSubContactFormFieldsCache(null);

        // A current company is required. Without one the server is not started and no receivers
        // are registered.
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany == null) {
            LogManager.log("Starting local sync server failed: No current company");
            return;
        }

        super.start();

        // Receivers are registered only after super.start, so change events are queued only while
        // the server is up.
        observeBroadcasts(true);
    }

    private void observeBroadcasts(boolean gonnaObserve) {
        if (mIsObservingBroadcasts == gonnaObserve) {
            return;
        }
        mIsObservingBroadcasts = gonnaObserve;

        // Five entity change events go to one receiver, which works out what to push; form-field
        // settings changes go to a separate receiver.
        BroadcastManager.observeBroadcasts(gonnaObserve, mWalkInRelatedDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBWalkIn.class),
                SyncableEntity.getDataDidChangeEventName(DBProductService.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployeeSchedule.class)
        );

        BroadcastManager.observeBroadcast(gonnaObserve,
                SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class),
                mFormFieldsSettingsDataChanged);
    }

    @Override
    public void stop() {
        // Receivers are removed before the channels are torn down, so no new notifications reach
        // channels that are being closed.
        observeBroadcasts(false);

        finishAllCommunicationToClients();

        super.stop();
    }

    /**
     * Turns an entity change event into the objects to push. Company changes are pushed whether or
     * not a walk-in exists. The walk-in itself is pushed even when null, because
     * notifyClientsAboutUpdate then does nothing.
     */
    private BroadcastReceiver mWalkInRelatedDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBCompany.class))) {
                notifyClientsAboutUpdate(DBCompany.currentCompany());
            }

            DBWalkIn currentWalkIn = DBWalkIn.currentWalkIn();

            // only WalkIn data listened to since here
            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBWalkIn.class))) {
                notifyClientsAboutUpdate(currentWalkIn);
            }

            // The remaining events need a current walk-in, because the loaders read its feature
            // flags.
            if (currentWalkIn == null) {
                return;
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBProductService.class))) {
                // A loader returns null when its feature is disabled, and notifyClientsAboutUpdate
                // ignores null, so nothing is queued.
                notifyClientsAboutUpdate(loadWalkInServices(currentWalkIn));
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBEmployee.class))) {
                notifyClientsAboutUpdate(loadWalkInEmployees(currentWalkIn));
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBEmployeeSchedule.class))) {
                notifyClientsAboutUpdate(loadWalkInSchedules(currentWalkIn));
            }
        }
    };

    private BroadcastReceiver mFormFieldsSettingsDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dropping the cache makes the getter re-query with the current walk-in. If
            // sub-contacts are disabled, the result is an empty list, which
            // notifyClientsAboutUpdate skips.
            setSubContactFormFieldsCache(null);
            notifyClientsAboutUpdate(getSubContactFormFieldsCache());
        }
    };

    private synchronized List<SyncableEntity> getCheckInsFullListCache() {
        if (mCheckInsDescriptionCache != null) {
            return mCheckInsDescriptionCache;
        }

        // For example, at 14:30 this selects every check-in whose checkInDate, in epoch
        // milliseconds, is at or after 00:00 today.
        Date beginOfDay = DateUtil.beginningOfDay(DateUtil.now());
        mCheckInsDescriptionCache = new Select().from(DBWalkInCustomer.class)
                .where("checkInDate >= ?", beginOfDay.getTime())
                .execute();
        return mCheckInsDescriptionCache;
    }

    private synchronized void setCheckInsDescriptionCache(List<SyncableEntity> cache) {
        mCheckInsDescriptionCache = cache;
    }

    private synchronized List<SyncableEntity> getOrdersOnHoldCache() {
        if (mOrdersOnHoldCache != null) {
            return mOrdersOnHoldCache;
        }

        // For example, at 15:00 the cutoff is 15:00 yesterday; only orders flagged isOnHold and
        // created since then are cached.
        Date actualityPeriodDate = DateUtil.addHoursToDate(DateUtil.now(), -ON_HOLD_ORDERS_ACTUALITY_PERIOD);
        mOrdersOnHoldCache = new Select().
                from(DBOrder.class).
                where("isOnHold = 1").
                and("createdOn >= ?", actualityPeriodDate.getTime()).
                execute();
        return mOrdersOnHoldCache;
    }

    private synchronized void setOrdersOnHoldCache(List<SyncableEntity> cache) {
        mOrdersOnHoldCache = cache;
    }

    private synchronized List<SyncableEntity> getRestaurantTablesCache() {
        if (mRestaurantTablesCache != null) {
            return mRestaurantTablesCache;
        }

        // Only restaurant objects of the Table type are cached.
        mRestaurantTablesCache = new Select().
                from(DBRestaurantObject.class).
                where("tableType = ?", DBRestaurantObject.Type.Table.getId()).
                execute();
        return mRestaurantTablesCache;
    }

    private void setRestaurantTablesCache(List<SyncableEntity> cache) {
        mRestaurantTablesCache = cache;
    }

    /**
     * This method and its setter are static synchronized, so they lock on the class, a different
     * monitor from the instance-level caches. When there is no walk-in or sub-contacts are
     * disabled, an empty list is cached, and no query runs until the cache is cleared.
     */
    private static synchronized List<DBFormFieldSettings> getSubContactFormFieldsCache() {
        if (mSubContactFormFieldsCache != null) {
            return mSubContactFormFieldsCache;
        }

        DBWalkIn currentWalkIn = DBWalkIn.currentWalkIn();
        if (currentWalkIn == null || !currentWalkIn.enableSubContact) {
            mSubContactFormFieldsCache = new ArrayList<>();
            return mSubContactFormFieldsCache;
        }

        // Selects non-deleted field settings that either belong to the sub-contact form or are the
        // SubContacts field descriptor of the customer form.
        mSubContactFormFieldsCache = new Select().
                from(DBFormFieldSettings.class).
                where("isDeleted = 0").
                and("(entity = ? OR fieldSettingDescriptorId = ?)",
                        DBFormFieldSettings.SUB_CONTACT_FORM, DBFormFieldSettings.CustomerFormField.SubContacts.getDescriptorId(DBFormFieldSettings.CUSTOMER_FORM)).
                execute();

        return mSubContactFormFieldsCache;
    }

    private static synchronized void setSubContactFormFieldsCache(List<DBFormFieldSettings> cache) {
        mSubContactFormFieldsCache = cache;
    }

    /**
     * Runs on the channel's own thread after the first message is processed. It adds the channel
     * to the map, upserts its name and socket address in the persisted device list, which also
     * lifts any suppression, and then broadcasts the connected event.
     */
    private synchronized void registerClientChannel(ChannelToClient clientChannel, Thread clientThread) {
        LogManager.logWithPrefix(this, "Registered client channel: %s", clientChannel);

        String clientDeviceName = clientChannel.getDeviceName();
        // The address comes from the socket itself, not from anything the client sent.
        String ipAddress = clientChannel.getSocket().getInetAddress().getHostAddress();
        mClientChannelsThreadMap.put(clientChannel, clientThread);

        registerDeviceName(clientDeviceName, ipAddress);

        notifyClientConnected();
    }

    private synchronized void unregisterClientChannel(ChannelToClient clientChannel) {
        // Removing from the map makes this idempotent. If the channel is already gone, for example
        // after finishAllCommunicationToClients cleared the map, no second disconnected event is
        // sent. Interrupting the thread makes its pending wait throw, which ends the update loop.
        Thread clientThread = mClientChannelsThreadMap.remove(clientChannel);
        if (clientThread != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", clientChannel);
            clientThread.interrupt();
            notifyClientDisconnected();
        }
    }

    /**
     * Disconnects each channel and interrupts its thread. Clearing the map afterwards means later
     * onDisconnect calls find nothing to remove.
     */
    private synchronized void finishAllCommunicationToClients() {
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            Thread channelThread = entry.getValue();
            channel.disconnect();
            channelThread.interrupt();
        }
        mClientChannelsThreadMap.clear();
    }

    /**
     * Lock rules per order mobile id. An existing lock plus a lock request from the same device
     * does nothing; from another device it throws. An existing lock plus an unlock request deletes
     * the lock, whichever device asks. With no lock, a finalized order whose balance is exactly
     * 0.0 throws; otherwise an unlock does nothing and a lock creates one. Holding the server lock
     * stops two channels from creating a lock on the same order at the same time.
     */
    @SuppressWarnings("SameParameterValue")
    synchronized void setOrderLock(Long orderMid, boolean doLock, String deviceName) throws Exception {
        DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderMid);
        if (entityLock != null) {
            if (doLock) {
                String lockedDeviceName = entityLock.getDeviceName();
                if (!lockedDeviceName.equals(deviceName)) {
                    String reason = String.format(Locale.US, "Order %d is already locked on device: '%s'", orderMid, lockedDeviceName);
                    throw new Exception(reason);
                } else {
                    LogManager.log("Repeated request to lock object %s from device %s, ignoring...", orderMid, deviceName);
                    return;
                }
            }

            // The lock is only marked deleted here; it is saved and broadcast below like a new
            // lock, so clients receive the deletion through their lock buffers.
            entityLock.markAsDeleted();

        } else {
            DBOrder order = SyncableEntity.findByField(DBOrder.class, "mobileId", orderMid);
            if (order != null && order.isFinalized() && order.balance == 0.0) {
                // Pushes the finalized order to every client before refusing the lock.
                notifyClientsAboutUpdate(order);
                String reason = String.format(Locale.US, "Order %d already finalized", orderMid);
                throw new Exception(reason);
            }

            if (!doLock) {
                LogManager.log("Repeated request to unlock object %s from device %s, ignoring...", orderMid, deviceName);
                return;
            }

            entityLock = new DBEntityLock(orderMid, deviceName);
        }

        // Both newly created and deleted-marked locks reach this point; either way, every channel
        // gets the lock in its next EntityLockListMessage.
        entityLock.saveWithoutRelations();

        notifyClientsAboutUpdate(entityLock);
    }

    /**
     * Only the latest value is kept per channel, and only walk-in channels send it.
     */
    synchronized void notifyClientsAboutQueueWaitTimeUpdate(long queueWaitTime) {
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            // notify requires holding the channel's monitor. The channel's loop holds the same
            // monitor while it sends, so this waits until any send pass in progress has finished.
            synchronized (channel) {
                channel.setQueueWaitTime(queueWaitTime);
                channel.notify();
            }
        }
    }

    synchronized void notifyClientsAboutUpdate(SyncableEntity changedObject) {
        // A null object is ignored, so callers may pass optional values straight through.
        if (changedObject == null) {
            return;
        }
        notifyClientsAboutUpdate(Collections.singletonList(changedObject));
    }

    synchronized private void notifyClientsAboutUpdate(List<? extends SyncableEntity> changedObjects) {
        if (changedObjects == null || changedObjects.isEmpty()) {
            return;
        }

        // The same list is handed to every channel; addChangedObjects copies its elements into
        // each channel's own buffers.
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            synchronized (channel) {
                channel.addChangedObjects(changedObjects);
                channel.notify();
            }
        }
    }

    /**
     * Marks every channel as needing a settings message. Walk-in channels then send one holding
     * only their buffered company, employee, schedule and service changes. Does nothing while the
     * server is stopped.
     */
    public synchronized void notifyClientsSettingsDidChange() {
        if (!isRunning()) {
            return;
        }

        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            synchronized (channel) {
                channel.setWalkInSettingsUpdated(true);
                channel.notify();
            }
        }
    }

    /**
     * These three loaders return null, not an empty list, when the walk-in's flag disables the
     * feature; SettingsMessage then receives null for that part.
     */
    private List<DBProductService> loadWalkInServices(DBWalkIn walkIn) {
        List<DBProductService> services = null;
        if (walkIn.enableService) {
            // Current services, limited to those whose rmptProductTypeId is NULL.
            services = DBProductService.getCurrentServicesSelection()
                    .and("rmptProductTypeId is NULL")
                    .execute();
        }
        return services;
    }

    private List<DBEmployee> loadWalkInEmployees(DBWalkIn walkIn) {
        List<DBEmployee> employees = null;
        if (walkIn.enableServiceProvider) {
            employees = DBEmployee.getSalesPersons();
        }
        return employees;
    }

    private List<DBEmployeeSchedule> loadWalkInSchedules(DBWalkIn walkIn) {
        List<DBEmployeeSchedule> schedules = null;
        if (walkIn.enableServiceProvider) {
            // Schedules for the current day only.
            schedules = DBEmployeeSchedule.schedulesForDay(DateUtil.now());
        }
        return schedules;
    }

    /**
     * Stored as a list under CONNECTED_DEVICES_LIST_KEY; names are the identity and addresses are
     * updated in place.
     */
    public record DeviceInfo(String deviceName, String ipAddress) {
    }

    public static List<DeviceInfo> getConnectedDevices() {
        List<DeviceInfo> connectedDevices = Settings.getList(CONNECTED_DEVICES_LIST_KEY, DeviceInfo.class);
        // Callers get an empty list instead of null.
        return connectedDevices != null ? connectedDevices : new ArrayList<>();
    }

    private static void saveConnectedDevices(List<DeviceInfo> devices) {
        Settings.putList(CONNECTED_DEVICES_LIST_KEY, devices);
    }

    public static List<String> getSuppressedDeviceNames() {
        List<String> suppressedDevices = Settings.getList(SUPPRESSED_DEVICES_LIST_KEY, String.class);
        return suppressedDevices != null ? suppressedDevices : new ArrayList<>();
    }

    private static void saveSuppressedDeviceNames(List<String> names) {
        Settings.putList(SUPPRESSED_DEVICES_LIST_KEY, names);
    }

    /**
     * A device that connects again is taken off the suppressed list. It is then upserted by name:
     * a known name with a new address has its entry replaced at the same index, and an unknown
     * name is appended. The list is saved even when nothing changed.
     */
    private static void registerDeviceName(String deviceName, String ipAddress) {
        List<DeviceInfo> connectedDevices = getConnectedDevices();

        final List<String> suppressedDeviceNames = getSuppressedDeviceNames();

        if (suppressedDeviceNames.contains(deviceName)) {
            suppressedDeviceNames.remove(deviceName);
            saveSuppressedDeviceNames(suppressedDeviceNames);
        }

        boolean deviceExists = false;
        for (int i = 0; i < connectedDevices.size(); i++) {
            DeviceInfo deviceInfo = connectedDevices.get(i);
            if (deviceInfo.deviceName.equals(deviceName)) {
                if (!deviceInfo.ipAddress.equals(ipAddress)) {
                    connectedDevices.set(i, new DeviceInfo(deviceName, ipAddress));
                }
                deviceExists = true;
                break;
            }
        }

        if (!deviceExists) {
            connectedDevices.add(new DeviceInfo(deviceName, ipAddress));
        }

        saveConnectedDevices(connectedDevices);
    }

    /**
     * Removes every entry with this name from the connected list and adds the name to the
     * suppressed list once. The next time that device connects, registerDeviceName lifts the
     * suppression.
     */
    public static void suppressDeviceName(String deviceName) {
        List<DeviceInfo> connectedDevices = getConnectedDevices();
        final List<String> suppressedDeviceNames = getSuppressedDeviceNames();

        connectedDevices.removeIf(deviceInfo -> deviceInfo.deviceName.equals(deviceName));
        saveConnectedDevices(connectedDevices);

        if (!suppressedDeviceNames.contains(deviceName)) {
            suppressedDeviceNames.add(deviceName);
            saveSuppressedDeviceNames(suppressedDeviceNames);
        }
    }

    /**
     * Persisted devices minus suppressed names, matched by exact name.
     */
    public static List<DeviceInfo> getEnabledDevices() {
        List<DeviceInfo> connectedDevices = getConnectedDevices();
        final List<String> suppressedDeviceNames = getSuppressedDeviceNames();

        List<DeviceInfo> enabledDevices = new ArrayList<>();

        for (DeviceInfo deviceInfo : connectedDevices) {
            if (!suppressedDeviceNames.contains(deviceInfo.deviceName)) {
                enabledDevices.add(deviceInfo);
            }
        }

        return enabledDevices;
    }

    public static boolean isDeviceConnected(String deviceName) {
        // Locks on the singleton, the same monitor as the synchronized instance methods, so the
        // map cannot change during iteration. A null deviceName throws inside the try; that is
        // logged for each channel, and the result is false.
        synchronized (getInstance()) {
            if (mClientChannelsThreadMap != null && !mClientChannelsThreadMap.isEmpty()) {
                for (Map.Entry<ChannelToClient, Thread> clientChannelThreadEntry : mClientChannelsThreadMap.entrySet()) {
                    ChannelToClient connectedDeviceChannel = clientChannelThreadEntry.getKey();

                    if (connectedDeviceChannel != null) {
                        try {
                            // getDeviceName substitutes a localized placeholder for an unset name,
                            // so this skip applies only if the placeholder itself is empty.
                            if (TextUtils.isEmpty(connectedDeviceChannel.getDeviceName())) {
                                continue;
                            }

                            if (deviceName.equals(connectedDeviceChannel.getDeviceName())) {
                                return true;
                            }
                        } catch (Exception e) {
                            LogManager.log(e);
                        }
                    }
                }
            }
        }

        return false;
    }

    // Inner classes

    private class ChannelToClient extends SocketProtocolChannel {

        /**
         * Buffers are filled by producer threads in addChangedObjects, under this channel's
         * monitor, and drained by the channel's own thread inside the same monitor in the update
         * loop. The walk-in-only and non-walk-in-only buffers are drained only for the matching
         * kind of client.
         */
        private final List<SyncableEntity> checkInAccumulatedChanges = new ArrayList<>();
        private final List<SyncableEntity> orderAccumulatedChanges = new ArrayList<>();
        private final List<SyncableEntity> lockAccumulatedChanges = new ArrayList<>();
        private final List<SyncableEntity> subContactFormChanges = new ArrayList<>();
        final List<SyncableEntity> restaurantTablesAccumulatedChanges = new ArrayList<>();
        private final List<DBEmployee> employeesAccumulatedChanges = new ArrayList<>();
        private final List<DBEmployeeSchedule> schedulesAccumulatedChanges = new ArrayList<>();
        private final List<DBProductService> servicesAccumulatedChanges = new ArrayList<>();
        private String deviceName;
        /**
         * Null means no wait time is pending; the loop sends it once and resets it to null.
         */
        private Long queueWaitTimeChanges;
        /**
         * Only the latest company is kept; a later change overwrites an earlier one that has not
         * been sent.
         */
        private DBCompany companyChanges;
        /**
         * Set by company, walk-in, employee, schedule and service changes, and by
         * notifyClientsSettingsDidChange; cleared after a settings message is sent.
         */
        private boolean mSettingsUpdated = false;

        ChannelToClient(Socket socket, CommunicationProtocol protocol) {
            super(socket, protocol);
        }

        public boolean isSettingsUpdated() {
            return mSettingsUpdated;
        }

        public void setWalkInSettingsUpdated(boolean settingsUpdated) {
            mSettingsUpdated = settingsUpdated;
        }

        public String getDeviceName() {
            // Before the first message has supplied a name, channels report the localized
            // unknown-device string.
            if (TextUtils.isEmpty(deviceName)) {
                return LocalizationManager.getString(R.string.unknown_device);
            }

            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        void setQueueWaitTime(long waitTime) {
            queueWaitTimeChanges = waitTime;
        }

        /**
         * Routes each object to buffers by type. The checks are independent ifs, so an object
         * matching several types lands in each of them. Check-in, order and table changes also
         * reset the shared caches, so the next client's initial lists are queried again.
         */
        @SuppressWarnings("unchecked")
        void addChangedObjects(List<? extends SyncableEntity> changedObjects) {
            for (final SyncableEntity changedObject : changedObjects) {
                if (changedObject instanceof DBWalkInCustomer) {
                    checkInAccumulatedChanges.add(changedObject);
                    setCheckInsDescriptionCache(null);
                }

                if (changedObject instanceof DBOrder) {
                    orderAccumulatedChanges.add(changedObject);
                    setOrdersOnHoldCache(null);
                }

                if (changedObject instanceof DBCompany) {
                    // Only the latest company object is kept for the next settings message.
                    companyChanges = (DBCompany) changedObject;
                    setWalkInSettingsUpdated(true);
                }

                if (changedObject instanceof DBWalkIn) {
                    setWalkInSettingsUpdated(true);
                }

                if (changedObject instanceof DBEmployee) {
                    // accumulate employees
                    employeesAccumulatedChanges.add((DBEmployee) changedObject);
                    setWalkInSettingsUpdated(true);
                }

                if (changedObject instanceof DBEmployeeSchedule) {
                    // accumulate schedules
                    schedulesAccumulatedChanges.add((DBEmployeeSchedule) changedObject);
                    setWalkInSettingsUpdated(true);
                }

                if (changedObject instanceof DBProductService) {
                    // accumulate services
                    servicesAccumulatedChanges.add((DBProductService) changedObject);
                    setWalkInSettingsUpdated(true);
                }

                // Every restaurant object is forwarded, although the cache it resets holds only
                // tables.
                if (changedObject instanceof DBRestaurantObject) {
                    // need to refetch tables
                    restaurantTablesAccumulatedChanges.add(changedObject);
                    setRestaurantTablesCache(null);
                }

                if (changedObject instanceof DBEntityLock) {
                    lockAccumulatedChanges.add(changedObject);
                }

                if (changedObject instanceof DBFormFieldSettings) {
                    subContactFormChanges.add(changedObject);
                }
            }
        }

        @Override
        public LocalSyncProtocol getProtocol() {
            return (LocalSyncProtocol) super.getProtocol();
        }

        /**
         * The first message sets the kind of client. A Hello request is answered, and
         * processHelloMessage returning true ends the connection's work before registration. A
         * Handshake marks a walk-in client. Any other type throws. Registered clients then get
         * initial lists, followed by an endless update loop.
         */
        @Override
        @SuppressWarnings("BusyWait")
        protected void performCommunication() throws Exception {
            // A connection that sends nothing readable fails here, before any registration.
            CommunicationProtocol.Message message = readMessage();
            if (message == null) {
                String error = "Client didn't send a correct helloMessage";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }

            // Process client's first message
            boolean gonnaReceiveWalkInInitialData = false;
            if (message instanceof LocalSyncProtocol.HelloMessage) {
                // This returns false only for a request the switch does not handle; such a client
                // continues as a non-walk-in subscriber.
                boolean isClientError = processHelloMessage((LocalSyncProtocol.HelloMessage) message);
                if (isClientError) {
                    return;
                }
            } else if (message instanceof LocalSyncProtocol.HandshakeMessage) {
                gonnaReceiveWalkInInitialData = true;
            } else {
                String error = "Client's first message is unknown type";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }

            try {
                // The sender name defaults to "Unknown". An empty name leaves the field unset, so
                // getDeviceName falls back to the localized placeholder.
                String senderName = ((ICProtocolMessage) message).optString("protocolSenderName", "Unknown");
                if (!TextUtils.isEmpty(senderName)) {
                    setDeviceName(senderName);
                }
            } catch (Exception e) {
                LogManager.log("Failed to extract device name from protocol message", e);
            }

            // Registration comes after the name is set, so the persisted list stores the real
            // name. It comes before the initial sends, so changes made while those lists go out
            // are buffered and not lost.
            registerClientChannel(this, Thread.currentThread());

            // Send initial data
            if (gonnaReceiveWalkInInitialData) {
                // true sends the full settings, including the session key and current user.
                sendWalkInSettingsMessage(true);

                List<DBFormFieldSettings> subContactFormFields = getSubContactFormFieldsCache();
                // Skipped when sub-contacts are disabled, because the cache then holds an empty
                // list.
                if (!subContactFormFields.isEmpty()) {
                    LocalSyncProtocol.SubContactFormFieldsMessage subContactFormFieldsMessage =
                            new LocalSyncProtocol.SubContactFormFieldsMessage(subContactFormFields);
                    sendMessage(subContactFormFieldsMessage);
                }
            } else {
                // Non-walk-in clients start with all entity locks, the recent on-hold orders and
                // the restaurant tables.
                List<? extends SyncableEntity> orderLocks = DBEntityLock.getEntityLocks();
                LocalSyncProtocol.EntityLockListMessage orderLockMessage =
                        new LocalSyncProtocol.EntityLockListMessage(orderLocks);
                sendMessage(orderLockMessage);

                List<? extends SyncableEntity> ordersOnHold = getOrdersOnHoldCache();
                LocalSyncProtocol.OrderOnHoldListMessage orderOnHoldListMessage =
                        new LocalSyncProtocol.OrderOnHoldListMessage(ordersOnHold);
                sendMessage(orderOnHoldListMessage);

                List<? extends SyncableEntity> restaurantTables = getRestaurantTablesCache();
                LocalSyncProtocol.RestaurantTablesListMessage restaurantTablesListMessage =
                        new LocalSyncProtocol.RestaurantTablesListMessage(restaurantTables);
                sendMessage(restaurantTablesListMessage);
            }

            // Both kinds of client get today's check-ins.
            List<? extends SyncableEntity> checkInsDescription = getCheckInsFullListCache();
            LocalSyncProtocol.CheckInListMessage checkInListMessage
                    = new LocalSyncProtocol.CheckInListMessage(checkInsDescription);
            sendMessage(checkInListMessage);

            // Update wait cycle
            while (true) {
                // wait releases this monitor so producers can fill the buffers, and a notify ends
                // the wait early. The loop only ends by exception: an interrupt from unregister or
                // finish makes wait throw, and so does a failed send.
                synchronized (this) {
                    wait(HEART_BEAT_SEND_INTERVAL);

                    // A heartbeat goes out on every wake-up, including those triggered by notify.
                    sendHeartBeat();

                    // Send all accumulated changes
                    sendChanges(LocalSyncProtocol.CheckInListMessage.class, checkInAccumulatedChanges);

                    // Walk-in clients get sub-contact form changes, settings and queue wait times;
                    // the other branch sends orders, locks and tables.
                    if (gonnaReceiveWalkInInitialData) {
                        sendChanges(LocalSyncProtocol.SubContactFormFieldsMessage.class, subContactFormChanges);

                        // The flag is cleared only after the message is built and sent; the
                        // employee, service and schedule buffers are cleared inside
                        // sendWalkInSettingsMessage.
                        if (isSettingsUpdated()) {
                            sendWalkInSettingsMessage(false);
                            setWalkInSettingsUpdated(false);
                        }

                        // queue wait time message
                        if (queueWaitTimeChanges != null) {
                            // The per-check-in map is null here; only
                            // processEmployeeWaitTimeRequest sends one.
                            LocalSyncProtocol.QueueWaitTimeMessage queueWaitTimeMessage =
                                    new LocalSyncProtocol.QueueWaitTimeMessage(queueWaitTimeChanges, null);
                            sendMessage(queueWaitTimeMessage);
                            queueWaitTimeChanges = null;
                        }
                    } else {
                        // Send message types meant for non-walk-in clients only
                        sendChanges(LocalSyncProtocol.OrderOnHoldListMessage.class, orderAccumulatedChanges);
                        // Locks and tables follow the on-hold orders in each pass.
                        sendChanges(LocalSyncProtocol.EntityLockListMessage.class, lockAccumulatedChanges);
                        sendChanges(LocalSyncProtocol.RestaurantTablesListMessage.class, restaurantTablesAccumulatedChanges);
                    }
                }
            }
        }

        /**
         * Does nothing when there is no current walk-in. For an initial send, every list is loaded
         * fresh. Otherwise only the buffered changes are sent, and each empty buffer becomes null.
         */
        private void sendWalkInSettingsMessage(boolean initialSend) throws Exception {
            DBWalkIn walkIn = DBWalkIn.currentWalkIn();
            if (walkIn == null) {
                return;
            }
            DBCompany company = null;
            List<DBEmployee> employees = null;
            List<DBEmployeeSchedule> schedules = null;
            List<DBProductService> services = null;

            if (initialSend) { // load all data
                company = DBCompany.currentCompany();
                employees = loadWalkInEmployees(walkIn);
                services = loadWalkInServices(walkIn);
                schedules = loadWalkInSchedules(walkIn);
            } else {
                // Takes the buffered company and resets it, so the same company is not sent twice.
                company = companyChanges;
                companyChanges = null;

                // Copies are made because the buffers are cleared right after; for example, two
                // buffered employees and no services give a two-element list and null.
                employees = employeesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(employeesAccumulatedChanges);
                services = servicesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(servicesAccumulatedChanges);
                schedules = schedulesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(schedulesAccumulatedChanges);

                employeesAccumulatedChanges.clear();
                servicesAccumulatedChanges.clear();
                schedulesAccumulatedChanges.clear();
            }

            LocalSyncProtocol.SettingsMessage settingsMessage = new LocalSyncProtocol.SettingsMessage(
                    company,
                    walkIn,
                    initialSend ? UserSession.getInstance().getSessionKey() : null,
                    initialSend ? DBEmployee.getCurrentUser() : null,
                    employees,
                    schedules,
                    services);
            sendMessage(settingsMessage);
        }

        /**
         * Builds the message through reflection, so each message class passed in must declare a
         * constructor taking a single List. The buffer itself is passed, and it is cleared after
         * sendMessage returns.
         */
        private void sendChanges(Class<? extends LocalSyncProtocol.ObjectListMessage> messageClass,
                                 List<SyncableEntity> accumulatedChanges) throws Exception {
            boolean readyToSend = accumulatedChanges.size() > 0;
            if (readyToSend) {
                LocalSyncProtocol.ObjectListMessage checkInListMessage =
                        (LocalSyncProtocol.ObjectListMessage) messageClass.getDeclaredConstructor(List.class).newInstance(accumulatedChanges);
                sendMessage(checkInListMessage);
                accumulatedChanges.clear();
            }
        }

        /**
         * Returning true means the request was answered and the connection needs nothing more.
         * false, for requests the switch does not list, lets performCommunication register the
         * client as a subscriber.
         */
        private boolean processHelloMessage(LocalSyncProtocol.HelloMessage message) throws Exception {
            Log.v("SocketCommunication", "Got from client " + message.toString());
            LocalSyncProtocol.HelloMessage.Request request = message.getRequest();
            Object data = message.getData();

            switch (request) {
                case EmployeeWaitTime:
                    return processEmployeeWaitTimeRequest(data);
                case CheckForCustomersAppointments:
                    return processCustomersAppointmentsRequest(data);
                case OrderLock:
                case OrderUnlock:
                    // Both lock and unlock use one handler; the flag tells them apart.
                    return processOrderLockRequest(data, request == LocalSyncProtocol.HelloMessage.Request.OrderLock);
                case ChangesFromClient:
                    // The changes arrive as a second message on the same connection. The
                    // class-level lock serializes uploads from all channels. The uploading
                    // connection is never registered, so the changes go only to subscriber
                    // channels.
                    synchronized (ChannelToClient.class) {
                        LocalSyncProtocol.ObjectListMessage changesMessage = (LocalSyncProtocol.ObjectListMessage) readMessage();

                        List<SyncableEntity> changes = changesMessage.getObjectListReplaced();
                        if (changes.size() > 0) {
                            notifyClientsAboutUpdate(changes);
                        }
                    }
                    return true;
            }
            return false;
        }

        private boolean processEmployeeWaitTimeRequest(Object data) throws Exception {
            // Data must be a string holding a JSON array; the error text still refers to a
            // JsonObject.
            if (!(data instanceof String)) {
                String error = "Check-in's data in message is not a JsonObject";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }

            String checkInsData = (String) data;

            // Each element is mapped into a new, unsaved DBWalkInCustomer used only for the
            // wait-time calculation.
            JSONArray jsonCheckIns = new JSONArray(checkInsData);
            List<DBWalkInCustomer> checkIns = new ArrayList<>();

            for (int i = 0; i < jsonCheckIns.length(); i++) {
                JSONObject jsonCheckIn = jsonCheckIns.getJSONObject(i);
                DBWalkInCustomer checkIn = new DBWalkInCustomer();
                checkIn.mapPropertyValuesFromJSON(jsonCheckIn);
                checkIns.add(checkIn);
            }

            // first is the queue's overall wait time, and second maps each check-in to its own
            // wait time.
            Pair<Long, Map<DBWalkInCustomer, Long>> pair = DBWalkInCustomer.getWaitTime(checkIns);
            Long queueWaitTime = pair.first;
            Map<DBWalkInCustomer, Long> checkInsWaitTime = pair.second;

            // bind mid objects
            Map<String /*checkIn's mid*/, Long /*waitTime*/> waitTimeMap = null;
            // A null per-check-in map is passed on as null in the reply.
            if (checkInsWaitTime != null) {
                waitTimeMap = new HashMap<>();
                for (Map.Entry<DBWalkInCustomer, Long> entry : checkInsWaitTime.entrySet()) {
                    // keyed by the check-in's mobile id as a string
                    waitTimeMap.put(String.valueOf(entry.getKey().mobileId), entry.getValue());
                }
            }

            LocalSyncProtocol.QueueWaitTimeMessage queueWaitMessage =
                    new LocalSyncProtocol.QueueWaitTimeMessage(queueWaitTime, waitTimeMap);
            sendMessage(queueWaitMessage);

            return true;
        }

        private boolean processOrderLockRequest(Object data, boolean doLock) throws Exception {
            // The pattern binds data as clientLock once its type is confirmed.
            if (!(data instanceof JSONObject clientLock)) {
                String error = "Client's data in message is not a JsonObject";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }
            // getLong and getString throw if "mid" or "device" is missing. That happens outside
            // the try, so no response message is sent in that case.
            Long orderMid = clientLock.getLong("mid");
            String deviceName = clientLock.getString("device");
            LocalSyncProtocol.OrderLockResponseMessage responseMessage;
            try {
                // Any exception from setOrderLock becomes a failure reply carrying its message,
                // not a broken connection.
                setOrderLock(orderMid, doLock, deviceName);
                responseMessage = new LocalSyncProtocol.OrderLockResponseMessage(orderMid, true, "Order has been locked successfully");
            } catch (Exception e) {
                responseMessage = new LocalSyncProtocol.OrderLockResponseMessage(orderMid, false, "Order lock procedure failed: " + e.getMessage());
            }
            sendMessage(responseMessage);
            return true;
        }

        /**
         * Data must be a non-empty string of customer ids. The pattern accepts only digits, minus
         * signs, commas and whitespace, so "12, 45" passes and "12a" fails.
         */
        private boolean processCustomersAppointmentsRequest(Object data) throws Exception {
            if (!(data instanceof String)) {
                String error = "Customer ids in message params are invalid";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }
            String customerIds = (String) data;

            if (TextUtils.isEmpty(customerIds)) {
                String error = "Customer ids in message is empty";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }

            // ids are put into the query text, so only a numeric list is accepted
            if (!customerIds.matches("[-0-9,\\s]+")) {
                String error = "Customer ids in message params are invalid";
                Log.v("SocketCommunication", error);
                throw new Exception(error);
            }

            // Bookings in any of these statuses count as appointments the customer can still check
            // in for.
            List<Integer> checkInAllowedStatusesIds = Arrays.asList(
                    DBBooking.BookingStatus.NotCheckedIn.getId(),
                    DBBooking.BookingStatus.Confirmed.getId(),
                    DBBooking.BookingStatus.NotConfirmed.getId(),
                    DBBooking.BookingStatus.LeftMessage.getId(),
                    DBBooking.BookingStatus.NoShow.getId()
            );

            DBBooking.LoadBookingsParams loadParams = new DBBooking.LoadBookingsParams(
                    DateUtil.beginningOfDay(), DateUtil.endOfDay());
            // The query then keeps today's bookings for the listed customers and statuses. Its
            // subquery keeps only rows whose isLastPart equals the minimum among bookings sharing
            // the same oneServiceUId; for example, with parts having 0, 0 and 1, the two with 0
            // are kept.
            loadParams.timeRange.isResourceMode = false;

            //noinspection ConstantConditions
            List<DBBooking> bookings = DBBooking.bookingsInRangeSelection(loadParams)
                    .and(String.format("DBBooking.customerId IN (%s)", customerIds))
                    .and(String.format("DBBooking.statusId IN (%s)",
                            ListHelper.join(checkInAllowedStatusesIds)))
                    .and("isLastPart" +
                            " = " +
                            "(SELECT MIN(isLastPart) from DBBooking b" +
                            " where " +
                            "b.oneServiceUId = DBBooking.oneServiceUId" +
                            ")")
                    .execute();

            // The matching bookings are sent back, even when the list is empty.
            LocalSyncProtocol.ObjectListMessage checkAppointmentsResponseMesage
                    = new LocalSyncProtocol.CheckAppointmentsResponseMessage(bookings);
            sendMessage(checkAppointmentsResponseMesage);
            return true;
        }

        /**
         * Unregistering is idempotent, so this is harmless after finishAllCommunicationToClients
         * has already cleared the map.
         */
        @Override
        protected void onDisconnect() {
            unregisterClientChannel(this);
        }

        /**
         * The base handling runs first, then the error message is recorded as an analytics event.
         */
        @Override
        protected void onError(Exception e) {
            super.onError(e);

            // Send error through analytics
            DeviceManager.recordAnalyticsEvent("local_sync_server_error", e.getMessage());
        }
    }

    /**
     * Written only by getInstance, under the class lock.
     */
    private static LocalSyncServer sInstance = null;
}
