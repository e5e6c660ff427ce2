/*
 * Runs the socket server that kitchen display devices connect to, keeping one long-lived channel
 * per device and pushing settings, order lists, expeditor updates and order-ready board entries to
 * it. Server methods queue data or set flags on a ChannelToClient under that channel's monitor and
 * call notify(). The channel's thread, parked in wait(), then wakes, sends what is pending and
 * waits again, and a 5-second ping wakes every channel so idle ones receive a handshake.
 * Connections that open with a settings, order-update or board-update handshake are read once and
 * handed to the main thread. There, order updates mark items complete, feed the order-ready board
 * and are forwarded to expeditor displays.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Callers use getInstance, which lazily creates one shared server whose channel map every notify
 * method works on.
 */
public class KitchenDisplayServer extends SocketServer {
    /**
     * Action strings handed to SocketServer through the intent and client-action overrides below.
     */
    public static final String KITCHEN_DISPLAY_SERVER_DID_START = "KITCHEN_DISPLAY_SERVER_DID_START";
    public static final String KITCHEN_DISPLAY_SERVER_DID_STOP = "KITCHEN_DISPLAY_SERVER_DID_STOP";
    public static final String KITCHEN_DISPLAY_CLIENT_CONNECTED = "KITCHEN_DISPLAY_CLIENT_CONNECTED";
    public static final String KITCHEN_DISPLAY_CLIENT_DISCONNECTED = "KITCHEN_DISPLAY_CLIENT_DISCONNECTED";

    private static KitchenDisplayServer sInstance = null;

    /**
     * Fallback order for resolveOrder when an id has no stored row; it is used only if its
     * mobileId matches the requested id.
     */
    private static DBOrder temporaryOrder;

    /**
     * Maps each registered long-lived channel to the thread running its performCommunication, so
     * that thread can be interrupted on replacement, unregister or stop. Every method that reads
     * or writes this map is synchronized on the server.
     */
    private Map<ChannelToClient,Thread> mClientChannelsThreadMap = new ArrayMap<>();
    /**
     * Drives ping every 5000 ms once start has run; stop removes the pending callback.
     */
    private Handler mPingHandler = new Handler();
    private Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            ping();
        }
    };

    public static synchronized KitchenDisplayServer getInstance() {
        if (sInstance == null) {
            sInstance = new KitchenDisplayServer();
        }
        return sInstance;
    }

    /**
     * Stored statically, so it is shared by all callers and replaced by the next call.
     */
    public static void setTemporaryOrder(DBOrder order) {
        temporaryOrder = order;
    }

    /**
     * Ping all existing client connections in order to notify them about the running server
     */
    private synchronized void ping() {
        // Notifying a channel wakes its wait() in performCommunication. If nothing is queued, the
        // channel then sends a HandshakeMessage, so idle displays keep hearing from the server.
        Set<ChannelToClient> clientChannelsSet = mClientChannelsThreadMap.keySet();
        for (ChannelToClient client: clientChannelsSet) {
            synchronized (client) {
                client.notify();
            }
        }
        // Re-posts itself, so after one call from start the ping repeats every 5 seconds until
        // stop removes the callback.
        mPingHandler.postDelayed(mPingRunnable, 5000);
    }

    @Override
    protected int getPort() {
        return DBKitchenDisplay.getServerPort();
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket socket) {
        // Devices are identified by the remote IP address. The first connection from an unknown
        // address creates and saves a new device record, and later connections from the same
        // address reuse it.
        String deviceAddress = socket.getInetAddress().getHostAddress();
        DBKitchenDisplayDevice device = DBKitchenDisplayDevice.getDeviceWithAddress(deviceAddress);
        if (device == null) {
            device = new DBKitchenDisplayDevice(deviceAddress);
            device.saveWithoutRelations();
        }

        // The protocol created here is the one that ChannelToClient.getProtocol casts back to
        // KitchenDisplayProtocol.
        return new ChannelToClient(socket, new KitchenDisplayProtocol(), device);
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(KITCHEN_DISPLAY_SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(KITCHEN_DISPLAY_SERVER_DID_STOP);
    }

    @Override
    protected String getClientConnectedAction() {
        return KITCHEN_DISPLAY_CLIENT_CONNECTED;
    }

    @Override
    protected String getClientDisconnectedAction() {
        return KITCHEN_DISPLAY_CLIENT_DISCONNECTED;
    }

    @Override
    public synchronized int getConnectedClientsCount() {
        // Counts every registered channel, enabled or not. getEnabledDevicesCount instead counts
        // enabled device records in the database, whether or not they are connected.
        return getConnectedDevices().size();
    }

    @Override
    public int getEnabledDevicesCount() {
        return DBKitchenDisplayDevice.getEnabledDevices().size();
    }

    public synchronized boolean hasConnectedOrderReadyDisplays() {
        for (ChannelToClient client : mClientChannelsThreadMap.keySet()) {
            DBKitchenDisplayDevice device = client.getDevice();
            if (device.enabled && device.isOrderReadyDisplay()) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<DBKitchenDisplayDevice> getConnectedDevices() {
        ArrayList<DBKitchenDisplayDevice> devices = new ArrayList<>();
        for (Map.Entry<ChannelToClient,Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient client = entry.getKey();
            devices.add(client.getDevice());
        }
        return devices;
    }

    @Override
    public void start() {
        // Returns silently on app configurations that are not checkout-capable. It returns with
        // only an error log when there is no current kitchen display or the display is disabled.
        // In all three cases neither the server nor the ping starts.
        if (!Settings.isCheckoutCapableAppConfig()) return;

        DBKitchenDisplay kitchenDisplay = DBKitchenDisplay.currentDisplay();
        if (kitchenDisplay == null) {
            Log.e("KitchenDisplSrv start", "No current DBKitchenDisplay instance");
            return;
        } else if (!kitchenDisplay.isEnabled) {
            Log.e("KitchenDisplSrv start", "Kitchen display is not enabled for the company");
            return;
        }

        super.start();
        // Starts the self-repeating 5-second ping cycle.
        ping();
    }

    @Override
    public void stop() {
        // Remove server ping
        mPingHandler.removeCallbacks(mPingRunnable);

        // Channels are disconnected and their threads interrupted before the base server stops.
        // The map is then emptied, so a later start begins with no stale channels.
        finishAllCommunicationToClients();
        super.stop();
    }

    /**
     * Called from a channel's own thread once its handshake shows it is a long-lived connection.
     */
    private synchronized void registerClientChannel(ChannelToClient channel, Thread thread) {
        LogManager.logWithPrefix(this, "Registered client channel: %s", channel);

        // Only one channel per device is kept. An older channel whose device equals the new one is
        // disconnected, and its thread is interrupted, which breaks it out of wait(). The old
        // entry is not removed from the map here; removal is left to unregisterClientChannel.
        for (Map.Entry<ChannelToClient,Thread> entry : mClientChannelsThreadMap.entrySet())
        {
            ChannelToClient client = entry.getKey();
            Thread t = entry.getValue();

            if (Objects.equals(client.getDevice(), channel.getDevice())) {
                client.disconnect();
                t.interrupt();
            }

        }

        mClientChannelsThreadMap.put(channel, thread);

        DBKitchenDisplayDevice device = channel.getDevice();
        // Connecting clears the device's suppressed flag and saves it, so a reconnect lifts an
        // earlier suppression.
        if (device.isSuppressed) {
            device.isSuppressed = false;
            device.saveWithoutRelations();
        }

        notifyClientConnected();
    }

    private synchronized void unregisterClientChannel(ChannelToClient channel) {
        // remove returns null for a channel that was never registered, such as a one-shot
        // connection. In that case nothing is interrupted or broadcast, and a second call for the
        // same channel also does nothing.
        Thread clientThread = mClientChannelsThreadMap.remove(channel);
        if (clientThread != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", channel);
            clientThread.interrupt();
            notifyClientDisconnected();
        }
    }

    private synchronized void finishAllCommunicationToClients() {
        for (Map.Entry<ChannelToClient,Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient client = entry.getKey();
            Thread t = entry.getValue();
            client.disconnect();
            t.interrupt();
        }
        mClientChannelsThreadMap.clear();
    }

    /**
     * Matches by device equality and returns null when that device has no registered channel.
     */
    private synchronized ChannelToClient getClientChannelForDevice(DBKitchenDisplayDevice device) {
        for (Map.Entry<ChannelToClient,Thread> entry: mClientChannelsThreadMap.entrySet()) {
            ChannelToClient client = entry.getKey();

            if (Objects.equals(client.getDevice(), device)) {
                return client;
            }
        }

        return null;
    }

    public synchronized void requestClientDeviceSettings(DBKitchenDisplayDevice device) {
        ChannelToClient client = getClientChannelForDevice(device);
        if (client == null) return;

        // The flag is set under the channel's monitor, the same lock the channel thread holds
        // while reading and resetting it. notify wakes that thread, so the request goes out at
        // once instead of at the next ping.
        synchronized (client) {
            client.setShouldRequestDeviceSettings(true);
            client.notify();
        }
    }

    public synchronized void notifyClientsSettingsDidChange() {
        // When the server is not running, no flags are set, so this settings change is never
        // pushed later.
        if (!isRunning()) return;

        for (Map.Entry<ChannelToClient,Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient client = entry.getKey();
            synchronized (client) {
                client.setShouldSendSettings(true);
                client.notify();
            }
        }
    }

    public synchronized void notifyClientDeviceSettingsDidChange(DBKitchenDisplayDevice fromDevice) {
        // The board controller's device cache is invalidated even when the device has no
        // registered channel.
        OrderReadyBoardController.invalidateDeviceCache();
        ChannelToClient channelToClient = getClientChannelForDevice(fromDevice);
        if (channelToClient == null) return;

        synchronized (channelToClient) {
            // Swaps in the updated device, so later filtering (enabled, expeditor, order-ready)
            // and the loop's SettingsMessage use the new values.
            channelToClient.setDevice(fromDevice);
            channelToClient.setShouldSendSettings(true);

            if (fromDevice.isOrderReadyDisplay()) {
                // Order-ready displays also get a full board snapshot. The loop sends it ahead of
                // any queued incremental entries and discards those entries.
                channelToClient.mShouldSendBoardSnapshot = true;
            }
            channelToClient.notify();
        }
    }

    public synchronized void notifyClientsAboutUpdate(DBOrder updatedInfo, boolean forceUpdate) throws Exception {
        // Sends the order's current items; this overload and the one-argument form below both end
        // in the three-argument version.
        List<DBOrderItem> orderItems = updatedInfo.getItems();
        notifyClientsAboutUpdate(updatedInfo, orderItems, forceUpdate);
    }

    /**
     * Notify expeditor displays with updated information of the order
     * @param updatedInfo updated order information to send
     */
    public synchronized void notifyExpeditorsAboutUpdate(DBOrder updatedInfo) {
        Set<ChannelToClient> clientChannelsSet = mClientChannelsThreadMap.keySet();
        for (ChannelToClient client: clientChannelsSet) {
            DBKitchenDisplayDevice device = client.getDevice();
            // Only enabled expeditor devices get these updates. OrderInfo is built per device
            // because it takes the device, and an IllegalStateException skips just that device.
            if (!device.enabled || !device.isKitchenExpeditor()) continue;

            OrderInfo orderInformation;
            try {
                orderInformation = new OrderInfo(updatedInfo, updatedInfo.getItems(), device);
                // Expeditor updates are always marked forced, unlike kitchen updates, whose flag
                // comes from the caller.
                orderInformation.setForcedUpdate(true);
            } catch (IllegalStateException e) {
                continue;
            }

            synchronized (client) {
                LogManager.logWithPrefix("[KDS Logging]: KitchenDisplayServer", "Sending order updates %s with items: %s to Expeditor device: %s, cId: %s", updatedInfo, updatedInfo.getItems(), client.getDevice().getName(), updatedInfo.companyId);
                // Queued apart from kitchen changes; the channel loop sends these as an
                // OrderUpdateMessage rather than an OrderListMessage.
                client.accumulatedChangesForExpeditor.add(orderInformation);
                client.notify();
            }
        }
    }

    public synchronized void notifyOrderReadyDisplays(List<KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry> entries) {
        // A null or empty list returns before any channel is woken.
        if(entries == null || entries.isEmpty()) return;
        Set<ChannelToClient> clientChannelsSet = mClientChannelsThreadMap.keySet();
        for (ChannelToClient client : clientChannelsSet) {
            DBKitchenDisplayDevice device = client.getDevice();
            if (!device.enabled || !device.isOrderReadyDisplay()) continue;
            synchronized (client) {
                // Entries accumulate until the channel thread sends them in one message and clears
                // the list.
                client.accumulatedBoardEntries.addAll(entries);
                client.notify();
            }
        }
    }

    public synchronized void notifyClientsAboutUpdate(DBOrder updatedInfo, List<DBOrderItem> orderItems, boolean forceUpdate) throws Exception {
        // The board controller gets the order on its own background handler, so this synchronized
        // method does not wait for that work.
        if (OrderReadyBoardController.getInstance().isBoardTrackingActive()) {
            OrderReadyBoardController.getBackgroundHandler().post(() -> OrderReadyBoardController.getInstance().onOrderSentToKitchen(updatedInfo, orderItems));
        }

        Set<ChannelToClient> clientChannelsSet = mClientChannelsThreadMap.keySet();
        for (ChannelToClient client: clientChannelsSet) {
            DBKitchenDisplayDevice device = client.getDevice();
            // Kitchen order lists go only to enabled devices that are neither expeditors nor
            // order-ready displays; those two kinds have their own notify methods above.
            if (!device.enabled || device.isKitchenExpeditor() || device.isOrderReadyDisplay()) continue;

            OrderInfo orderInformation;
            try {
                orderInformation = new OrderInfo(updatedInfo, orderItems, device);
                orderInformation.setForcedUpdate(forceUpdate);
            } catch (IllegalStateException e) {
                continue;
            }

            synchronized (client) {
                LogManager.logWithPrefix("[KDS Logging] KitchenDisplayServer", "Sending order to kitchen %s with items: %s to Kitchen device: %s, cId: %s", updatedInfo, orderItems, client.getDevice().getName(), updatedInfo.companyId);
                client.accumulatedChanges.add(orderInformation);
                client.notify();
            }
        }
    }

    public synchronized void notifyClientsAboutUpdate(DBOrder updatedInfo) throws Exception {
        // Defaults forceUpdate to false.
        notifyClientsAboutUpdate(updatedInfo, false);
    }

    /**
     * Runs on the main thread, posted from a one-shot BOARD_UPDATE connection.
     */
    private void processBoardUpdateMessage(KitchenDisplayProtocol.OrderReadyStatusMessage boardUpdateMessage) {
        if (boardUpdateMessage == null) return;

        List<KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry> entries = boardUpdateMessage.getEntries();

        for (KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry entry : entries) {
            // Status 2 removes the board entry and status 1 promotes it; entries with any other
            // status are ignored.
            if (entry.status == 2) {
                OrderReadyBoardController.getInstance().removeEntry(entry.orderMobileId);
            } else if (entry.status == 1) {
                OrderReadyBoardController.getInstance().onBoardEntryPromoted(entry.orderMobileId);
            }
        }
    }

    /**
     * Runs on the main thread, posted from a one-shot ORDER_UPDATED connection. fromDevice is the
     * device that connection was matched to by address.
     */
    private void processUpdateMessage(KitchenDisplayProtocol.OrderUpdateMessage updatedMessage,
                                      DBKitchenDisplayDevice fromDevice) {
        if (updatedMessage == null) return;
        List<OrderInfo> updatedInfos = updatedMessage.getOrderUpdatesInfos();
        if (updatedInfos == null) return;

        Map<String, LinkedList<String>> orderCompletedItemsMap = updatedMessage.getCompletedItemsForOrders();

        // The board controller is handed every resolvable order before the early returns below, so
        // updates from expeditors still reach it. Orders that resolveOrder cannot find are
        // skipped.
        if (OrderReadyBoardController.getInstance().isBoardTrackingActive()) {
            OrderReadyBoardController.getBackgroundHandler().post(() -> {
                for (OrderInfo info : updatedInfos) {
                    DBOrder order = resolveOrder(info);
                    if (order != null) {
                        OrderReadyBoardController.getInstance().onOrderUpdateReceived(order,
                                orderCompletedItemsMap.get(info.getOrderId()), fromDevice);
                    }
                }
            });
        }

        // Updates coming from an Expo display are not forwarded to expeditors
        if (fromDevice.isKitchenExpeditor()) return;

        // We don't allow kitchen to resend updated orders if this option is disabled
        if (!DBKitchenDisplay.isPerformanceTrackingReportsEnabled()) return;

        sendUpdatedOrdersToExpeditor(updatedInfos, orderCompletedItemsMap, fromDevice);
    }

    /**
     * Looks the order up by its numeric mobile id. A non-numeric id throws NumberFormatException,
     * which is logged and treated as not found.
     */
    private static DBOrder resolveOrder(OrderInfo info) {
        DBOrder order = null;
        try {
            order = DBOrder.findByMobileId(DBOrder.class, Long.parseLong(info.getOrderId()));
        } catch (Exception e) {
            LogManager.log(e);
        }
        // Example: id "42" with no stored row returns a temporary order whose mobileId is 42. It
        // returns null if the temporary order's mobileId is 7 or if there is no temporary order.
        if (order == null) {
            order = temporaryOrder;
            if (order != null && !order.mobileId.toString().equals(info.getOrderId())) {
                return null;
            }
        }
        return order;
    }

    /**
     * For each update, this resolves the order and marks kitchen items complete or open from the
     * ids the device reported. It then records the order's completion once every kitchen item has
     * an end date, and pushes the refreshed order to expeditors.
     */
    private void sendUpdatedOrdersToExpeditor(List<OrderInfo> infosToExpeditor,
                                              Map<String, LinkedList<String>> orderCompletedItemsMap,
                                              DBKitchenDisplayDevice fromDevice) {
        for (OrderInfo info : infosToExpeditor) {
            // An order absent from the map is treated as having no completed items, so its
            // in-scope items can be reopened.
            List<String> completedGroupsPerOrder = orderCompletedItemsMap.get(info.getOrderId());
            if (completedGroupsPerOrder == null) {
                completedGroupsPerOrder = new LinkedList<>();
            }

            DBOrder orderToSend = resolveOrder(info);
            if (orderToSend == null) {
                continue;
            }

            List<DBOrderItem> orderItems = orderToSend.getItems();
            // Orders with no items are skipped entirely, including the expeditor notification.
            if(orderItems.isEmpty()) {
                continue;
            }

            List<DBOrderItem> groupedItems = new ArrayList<>();

            // Items completed now get the order's processing start as their start, or its creation
            // date if processing never started. All items finished in this pass share the same end
            // time.
            Date processingStartDate = orderToSend.processingStartDate != null ?
                    orderToSend.processingStartDate : orderToSend.createdOn;
            Date processingEndDate = DateUtil.sqlNow();

            // With grouping on, completing one item completes every item of the same order that
            // has the same SKU. Example: the device reports item 12 with SKU A, and items 12 and
            // 15 of the order both have SKU A, so 15 lands in groupedItems and is marked complete
            // too.
            if (DBKitchenDisplay.isItemGroupingEnabled()) {
                // Only numeric ids received from the client are placed into the query
                String completedItemsIds = TextUtils.join(",", ListHelper.filter(completedGroupsPerOrder,
                        itemId -> itemId != null && itemId.matches("-?\\d+")));
                List<DBOrderItem> completedOrderItems = new Select()
                        .from(DBOrderItem.class)
                        .where(String.format("mobileId IN (%s)", completedItemsIds))
                        .execute();

                // SKUs become quoted SQL literals with single quotes doubled; a null SKU becomes
                // the literal '-1'.
                String completedSkuString = ListHelper.join(completedOrderItems, ",", dbOrderItem -> {
                    if (dbOrderItem.sku == null) {
                        return "'-1'";
                    }
                    return String.format("'%s'", dbOrderItem.sku.replace("'", "''"));
                });

                groupedItems = new Select()
                        .from(DBOrderItem.class)
                        .where("orderMobileId = ?", info.getOrderId())
                        .and(String.format("sku IN (%s)", completedSkuString))
                        .execute();
            }

            // Kitchen items are the non-deleted ones whose sendToKitchen is true or null; only
            // FALSE excludes an item.
            List<DBOrderItem> kitchenItems = ListHelper.filter(orderToSend
                    .getItems(), dbOrderItem -> !Boolean.FALSE.equals(dbOrderItem.sendToKitchen)
                        && !dbOrderItem.isDeleted);

            int completedItems = 0;

            for (DBOrderItem item : orderItems) {

                if (!Boolean.FALSE.equals(item.sendToKitchen) && !item.isDeleted) {

                    // Reported ids are compared with the string form of the item's mobileId.
                    boolean isCompletedInKitchen =  completedGroupsPerOrder.contains(item.mobileId.toString())
                            || groupedItems.contains(item);

                    changeItemCompletenessStateIfNeeded(item, isCompletedInKitchen,
                            processingStartDate, processingEndDate, fromDevice.getCategories());

                    // Counts every kitchen item that has an end date after the update. That
                    // includes items finished earlier and items outside the device's categories
                    // that kept an older end date.
                    if (item.processingEndDate != null) {
                        completedItems++;
                    }
                }
            }

            // Example: three kitchen items with two end dates logs nothing. When the third
            // completes, 3 == 3, and the order's end time is stored and logged. An order with no
            // kitchen items also matches, since 0 == 0.
            if (kitchenItems.size() == completedItems) {
                logCompletionTime(orderToSend, processingEndDate, orderItems);
            }

            // Expeditors are notified for every resolved order with items, whether or not it is
            // complete.
            notifyExpeditorsAboutUpdate(orderToSend);
        }
    }

    private void changeItemCompletenessStateIfNeeded(@Nonnull DBOrderItem kitchenItem,
                                                     boolean isItemCompletedInKitchen,
                                                     Date processingStartDate, Date processingEndDate,
                                                     List<DBCategory> enabledCategoriesForDevice) {
        // A completed item keeps its first completion times; only an item without an end date gets
        // new dates and is saved.
        if (isItemCompletedInKitchen) {
            if (kitchenItem.processingEndDate == null) {
                kitchenItem.processingStartDate = processingStartDate;
                kitchenItem.processingEndDate = processingEndDate;
                saveItem(kitchenItem);
            }
        } else {
            // Reopening is limited to items whose category name the sending device handles, and an
            // item with a null category name never matches. A null category list means no filter,
            // so any item can be reopened.
            boolean isCategoryEnabled = enabledCategoriesForDevice == null || ListHelper
                    .contains(enabledCategoriesForDevice, category -> category.name != null
                    && category.name.equals(kitchenItem.categoryName));

            if (isCategoryEnabled) {
                kitchenItem.processingEndDate = null;
                saveItem(kitchenItem);
            }
        }
    }

    private void saveItem(@Nonnull DBOrderItem kitchenItem) {
        kitchenItem.markAsUpdated();
        kitchenItem.saveWithoutRelations();
    }

    /**
     * Stores the end time on the order, then logs how long preparation took.
     */
    private void logCompletionTime(DBOrder order, Date completedTime, List<DBOrderItem> orderItems) {
        order.processingEndDate = completedTime;
        order.saveWithoutRelations();
        Date startDate;
        // The start falls back to the order's finalized date; if both are null, the duration is
        // logged as 0.
        if (order.processingStartDate == null) {
            startDate = order.finalizedDate;
        } else {
            startDate = order.processingStartDate;
        }

        long preparationTimeMillis = 0;

        if (startDate != null) {
            preparationTimeMillis = order.processingEndDate.getTime() - startDate.getTime();
        }
        // Example: 125000 ms gives 2 minutes and 5 seconds, logged as "2 minutes 5 seconds"; 45000
        // ms gives "45 seconds".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(preparationTimeMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(preparationTimeMillis) % 60;
        String timeTakenMessage;

        if (minutes == 0) {
            timeTakenMessage = String.format("%s seconds", seconds);
        } else {
            timeTakenMessage = String.format("%s minutes %s seconds", minutes, seconds);
        }

        String items;

        if (orderItems.isEmpty()) {
            items = "NO ITEMS";
        } else {
            // Null items and items without a name add empty strings to the list.
            items = ListHelper.join(orderItems, ", ",
                    item -> (item == null || item.name == null
                            ? ""
                            : String.format("%s x %s(%s)",
                                    item.quantity,
                                    item.name,
                                    item.getKitchenName())));
        }

        LogManager.logWithPrefix("Kitchen completion time", "Order %s with order type: %s \n" +
                        "with items: %s,\npreparation started at: %s, order completed at: %s,\ntime taken to prepare the order: %s",
                order.mobileId,
                order.getOrderType(),
                items,
                LocalizationManager.formatDate(startDate, 17),
                LocalizationManager.formatDate(order.processingEndDate, 17),
                timeTakenMessage);
    }

    /**
     * Server-side end of one display connection. The three queues and three flags are guarded by
     * the channel's own monitor. Server methods fill them and call notify, and
     * performCommunication drains them inside the same synchronized block before waiting.
     */
    class ChannelToClient extends SocketProtocolChannel {
        public List<OrderInfo> accumulatedChanges = new ArrayList<>();
        public List<OrderInfo> accumulatedChangesForExpeditor = new LinkedList<>();
        public List<KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry> accumulatedBoardEntries = new LinkedList<>();

        boolean mShouldSendSettings = false;
        boolean mShouldRequestDeviceSettings = false;
        /**
         * Set for order-ready displays when their device settings change; the loop then sends a
         * full snapshot.
         */
        boolean mShouldSendBoardSnapshot = false;

        public boolean shouldSendSettings() {
            return mShouldSendSettings;
        }

        public void setShouldSendSettings(boolean shouldSendSettings) {
            mShouldSendSettings = shouldSendSettings;
        }

        public boolean shouldRequestDeviceSettings() {
            return mShouldRequestDeviceSettings;
        }

        public void setShouldRequestDeviceSettings(boolean shouldRequestDeviceSettings) {
            mShouldRequestDeviceSettings = shouldRequestDeviceSettings;
        }

        private DBKitchenDisplayDevice mDevice;

        public ChannelToClient(Socket socket, CommunicationProtocol protocol, DBKitchenDisplayDevice device) {
            super(socket, protocol);
            mDevice = device;
        }

        @Override
        public KitchenDisplayProtocol getProtocol() {
            // createClientChannel passes a KitchenDisplayProtocol, which this cast relies on.
            return (KitchenDisplayProtocol)super.getProtocol();
        }

        public DBKitchenDisplayDevice getDevice() {
            return mDevice;
        }

        public void setDevice(DBKitchenDisplayDevice updatedDevice) {
            // Null is ignored, so a missing device in a settings message keeps the current device.
            if (updatedDevice != null) {
                mDevice = updatedDevice;
            }
        }

        @Override
        protected void performCommunication() throws Exception {
            // First, the client has to send a handshake
            CommunicationProtocol.Message firstMessage = readMessage();
            // A null first message, or a first message of any other type, ends the connection with
            // an exception.
            if (firstMessage == null) {
                String message = "Received invalid message from client!";
                logMessage(message);
                throw new Exception(message);
            } else if (!(firstMessage instanceof KitchenDisplayProtocol.HandshakeMessage)) {
                String message = "Client's first message is not a handshake";
                logMessage(message);
                throw new Exception(message);
            }

            KitchenDisplayProtocol.HandshakeMessage handshakeMessage = (KitchenDisplayProtocol.HandshakeMessage)firstMessage;

            // Settings, order-update and board-update handshakes are one-shot. The server reads
            // one follow-up message, acts on it and returns without registering the channel. Any
            // other request becomes a long-lived, registered connection.
            if (handshakeMessage.getRequest() == KitchenDisplayProtocol.HandshakeMessage.Request.DEVICE_SETTINGS) {
                KitchenDisplayProtocol.DeviceSettingsMessage message = (KitchenDisplayProtocol.DeviceSettingsMessage)readMessage();
                if (message != null) {
                    setDevice(message.getDevice());
                }
            } else if (handshakeMessage.getRequest() == KitchenDisplayProtocol.HandshakeMessage.Request.ORDER_UPDATED) {
                KitchenDisplayProtocol.OrderUpdateMessage updatedMessage = (KitchenDisplayProtocol.OrderUpdateMessage)readMessage();

                // Processing is posted to the main looper, so this thread returns right after
                // reading.
                new Handler(Looper.getMainLooper()).post(() -> processUpdateMessage(updatedMessage, getDevice()));

            } else if (handshakeMessage.getRequest() == KitchenDisplayProtocol.HandshakeMessage.Request.BOARD_UPDATE) {
                KitchenDisplayProtocol.OrderReadyStatusMessage statusMessage
                        = (KitchenDisplayProtocol.OrderReadyStatusMessage)readMessage();

               new Handler(Looper.getMainLooper()).post(() -> processBoardUpdateMessage(statusMessage));

            } else {
                // Registering first replaces any older channel for the same device, before
                // anything is sent on this one.
                KitchenDisplayServer.this.registerClientChannel(this, Thread.currentThread());

                // Second, we send the order list and settings
                KitchenDisplayProtocol.SettingsMessage settingsMessage =
                        new KitchenDisplayProtocol.SettingsMessage(DBCompany.currentCompany(), null);
                // This first SettingsMessage carries no device, unlike those sent from the loop.
                // The client is then asked for its device settings and sent an OrderListMessage
                // built without any orders passed in.
                sendMessage(settingsMessage);

                KitchenDisplayProtocol.DeviceSettingsRequestMessage deviceSettingsRequest =
                        new KitchenDisplayProtocol.DeviceSettingsRequestMessage();
                sendMessage(deviceSettingsRequest);

                KitchenDisplayProtocol.OrderListMessage updateMessage = new KitchenDisplayProtocol.OrderListMessage();
                sendMessage(updateMessage);

                // Order-ready displays get a full board snapshot at connect.
                if (getDevice().isOrderReadyDisplay()) {
                    sendMessage(new KitchenDisplayProtocol
                            .OrderReadyStatusMessage(OrderReadyBoardController.getInstance().getSnapshotEntries(), true));
                }

                // Each wake-up sends pending settings and a device-settings request if either is
                // flagged. It then sends at most one of these, in this order: kitchen order list,
                // expeditor update, board snapshot, board entries, or a bare handshake as a ping.
                // Anything left waits for the next notify, which the ping supplies within about 5
                // seconds.
                while (true) {
                    synchronized (this) {
                        if (shouldSendSettings()) {
                            settingsMessage = new KitchenDisplayProtocol.SettingsMessage(DBCompany.currentCompany(), getDevice());
                            sendMessage(settingsMessage);

                            mShouldSendSettings = false;
                        }

                        if (shouldRequestDeviceSettings()) {
                            deviceSettingsRequest = new KitchenDisplayProtocol.DeviceSettingsRequestMessage();
                            sendMessage(deviceSettingsRequest);

                            mShouldRequestDeviceSettings = false;
                        }

                        if (!accumulatedChanges.isEmpty()) {
                            updateMessage = new KitchenDisplayProtocol.OrderListMessage(accumulatedChanges);
                            sendMessage(updateMessage);

                            accumulatedChanges.clear();
                        } else if (!accumulatedChangesForExpeditor.isEmpty()) {
                            KitchenDisplayProtocol.OrderUpdateMessage updateMessageForExpeditor =
                                    new KitchenDisplayProtocol.OrderUpdateMessage(accumulatedChangesForExpeditor);

                            sendMessage(updateMessageForExpeditor);

                            accumulatedChangesForExpeditor.clear();

                        } else if (mShouldSendBoardSnapshot) {
                            sendMessage(new KitchenDisplayProtocol
                                    .OrderReadyStatusMessage(OrderReadyBoardController.getInstance().getSnapshotEntries(), true));

                            mShouldSendBoardSnapshot = false;
                            // The snapshot replaces any queued incremental entries, so they are
                            // dropped rather than sent after it.
                            accumulatedBoardEntries.clear();

                        } else if (!accumulatedBoardEntries.isEmpty()) {
                            sendMessage(new KitchenDisplayProtocol
                                    .OrderReadyStatusMessage(new ArrayList<>(accumulatedBoardEntries), false));

                            accumulatedBoardEntries.clear();

                        } else {
                            // No changes, just ping the client
                            sendMessage(new KitchenDisplayProtocol.HandshakeMessage());
                        }

                        Log.v("SocketCommunication", "Waiting for order change...");
                        // Releases the channel's monitor until a server method or the ping calls
                        // notify. Interrupting this thread on unregister, replacement or stop
                        // makes wait throw InterruptedException, which leaves the loop and ends
                        // performCommunication.
                        wait();
                        Log.v("SocketCommunication", "Data did change");
                    }
                }
            }
        }

        @Override
        protected void onDisconnect() {
            // Removes this channel from the server map; for one-shot connections that were never
            // registered, nothing happens.
            KitchenDisplayServer.this.unregisterClientChannel(this);
        }
    }

}
