/*
 * Maintains socket links from this device to one or more kitchen display servers whose addresses
 * and port come from DBKitchenDisplay. Each server gets one long-lived GettingUpdatesChannel on
 * its own thread: it sends a handshake asking for the order list, then loops, flushing pending
 * order changes, reading server messages, rebroadcasting them as sticky intents and restarting a
 * 10-second ping timer. Order changes, device settings and board entries each go out over a fresh
 * short-lived channel and thread. The channel-to-thread map is guarded by this object's monitor,
 * and each channel's pending list by its own monitor. Channels exist only after
 * reopenGettingUpdatesCommunication runs and are torn down by closeGettingUpdatesCommunication.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.DeviceSettingsMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.DeviceSettingsRequestMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.HandshakeMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderListMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderReadyStatusMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderUpdateMessage;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol.Message;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared through getInstance. Connection results and search progress are reported to the rest of
 * the app only as intents.
 */
public class KitchenDisplayClient extends SocketClient {

	/**
	 * Intent actions posted by this class; KDC_SERVER_LIST_KEY is the extra that carries the found
	 * addresses in the search-succeeded intent.
	 */
	public static final String KDC_CONNECTION_ERROR = "KDC_CONNECTION_ERROR";
	public static final String KDC_CONNECTION_SUCCESS = "KDC_CONNECTION_SUCCESS";
	public static final String KDC_SEARCH_FOR_SERVERS_SUCCEEDED = "KDC_SEARCH_FOR_SERVERS_SUCCEEDED";
	public static final String KDC_DID_START_SEARCH_FOR_SERVER = "KDC_DID_START_SEARCH_FOR_SERVER";
	public static final String KDC_SERVER_LIST_KEY = "KDC_SERVER_LIST_KEY";

	/**
	 * Created lazily on the first getInstance call; the class lock makes that creation happen
	 * once.
	 */
	private static KitchenDisplayClient sInstance = null;

	/**
	 * Maps each long-lived update channel to the thread running it. ArrayMap is not thread-safe,
	 * so every method touching it is synchronized on this instance.
	 */
	private Map<GettingUpdatesChannel, Thread> mServerChannelsThreadMap = new ArrayMap<>();
    /**
     * True while a background server search runs; while set, ping timers neither start nor fire.
     */
    private boolean mIsSearching = false;
	/**
	 * Cursor over the configured server addresses, used by getServerAddress to hand them out in
	 * turn.
	 */
	private Iterator<String> mServerAddressIterator;

    public static synchronized KitchenDisplayClient getInstance() {
		if (sInstance == null) {
			sInstance = new KitchenDisplayClient();
		}
		return sInstance;
	}

	/**
	 * Queues the order on every registered server channel; the channel's own loop sends it later.
	 * Locking each pending list keeps this from racing the flush in performCommunication or the
	 * sender that clears it. The contains check stops an order already pending (by equals) from
	 * being queued twice. If no channels are registered, the update is only logged and then
	 * dropped.
	 */
	public synchronized void notifyServersAboutUpdate(OrderInfo orderInfo) {
        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
			GettingUpdatesChannel channelToServer = entry.getKey();
			synchronized (channelToServer.clientAccumulatedChanges) {
				List<ItemInfo> allItems = orderInfo.getAllItemsInfo();
				// Builds a log summary such as "2 x Soup, completed: false" per item, joined by
				// commas, or "No items" for an empty order.
				String orderItemsDetails = allItems.isEmpty() ? "No items" : ListHelper.join(allItems, ",", itemInfo -> itemInfo.getQuantity() + " x " + itemInfo.getProductName() + ", completed: " + itemInfo.isCompleted);
				LogManager.logWithPrefix("[KDS Logging]: KitchenDisplayClient", "Sending updates for order: %s with items: %s to KDS Server device, cId: %s", orderInfo.getOrderId(), orderItemsDetails, UserSession.getInstance().getCurrentCompanyId());

				if (!channelToServer.clientAccumulatedChanges.contains(orderInfo)) {
					channelToServer.clientAccumulatedChanges.add(orderInfo);
				}
			}
		}
	}

	/**
	 * Sends the entry to each registered server over its own new connection, wrapping it in a
	 * one-element list. The channel is used only for its address.
	 */
	public synchronized void sendBoardUpdate(BoardEntry entry) {
		for (Map.Entry<GettingUpdatesChannel, Thread> serverEntry : mServerChannelsThreadMap.entrySet()) {
			GettingUpdatesChannel channelToServer = serverEntry.getKey();
			synchronized (channelToServer) {
				sendBoardUpdate(channelToServer.getAddress(), List.of(entry));
			}
		}
	}

	private Set<String> getServerAddresses() {
	    return DBKitchenDisplay.getServerIPAddresses();
	}

	/**
	 * Rebuilds the iterator when none exists or the last one is used up, so addresses repeat in
	 * cycles. With two addresses, calls return the first, the second, then the first again from a
	 * new iterator.
	 */
	private Iterator<String> getServerAddressIterator() {
	    if (mServerAddressIterator == null || !mServerAddressIterator.hasNext()) {
	        mServerAddressIterator = getServerAddresses().iterator();
        }
        return mServerAddressIterator;
    }

	@Override
	protected int getPort() {
		return DBKitchenDisplay.getServerPort();
	}

    @Override
    public String getServerAddress() {
	    // The second getServerAddressIterator call returns the same iterator, because hasNext was
	    // true. Null comes back only when no server addresses are stored.
	    return getServerAddressIterator().hasNext() ? getServerAddressIterator().next() : null;
    }

    /**
     * Each entry reads "name (address)", with " - offline" appended when the channel is closed or
     * its thread is interrupted or has stopped, e.g. "Grill (host) - offline". The list is sorted
     * alphabetically.
     */
    public synchronized List<String> getConnectedDevicesNames() {
		List<String> result = new ArrayList<>();
		for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
			GettingUpdatesChannel channelToServer = entry.getKey();
			String deviceEntry = String.format("%s (%s)", channelToServer.getRegisterName(), channelToServer.getAddress());
			if (isChannelDead(entry)) {
				deviceEntry = deviceEntry + " - offline";
			}
			result.add(deviceEntry);
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * When no channels are registered, this counts every configured address, because
	 * getDisconnectedAddresses falls back to all of them.
	 */
	public int getFailedConnectionsCount() {
		return getDisconnectedAddresses().size();
	}

	/**
	 * Runs on a new thread. It tests the port, logs whether the test succeeded, then disconnects
	 * the matching channel and posts KDC_CONNECTION_ERROR whatever the outcome. The channel then
	 * shows as dead and is replaced on the next reopenGettingUpdatesCommunication.
	 */
	private void pingServerAndReconnect(final String serverAddress) {
		LogManager.logWithPrefix(this, "Pinging server @ %s...", serverAddress);

		final int port = getPort();
		new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isServerReachable = testConnectionToServer(port, serverAddress);

                LogManager.logWithPrefix(KitchenDisplayClient.this, "Server @ %s ping %s...", serverAddress, isServerReachable ? "success" : "failure");

                GettingUpdatesChannel channelToServer = getChannelWithAddress(serverAddress);
                if (channelToServer != null) {
                    channelToServer.disconnect();
                }

                Intent intent = new Intent(KDC_CONNECTION_ERROR);
                intent.putExtra("address", serverAddress);
                intent.putExtra("error", new Exception("Server ping exception"));
                postIntent(intent);
            }
        }).start();
	}

	/**
	 * Returns at once if a search is already running. The flag is cleared before the result intent
	 * is posted, so a receiver reacting to that intent can start a new search.
	 */
	public void searchForAvailableServers() {
	    if (mIsSearching) {
	        return;
        }

	    mIsSearching = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				postIntent(new Intent(KitchenDisplayClient.KDC_DID_START_SEARCH_FOR_SERVER));

				List<String> serverAddressesFound = searchForAllAvailableServers();

				Intent intent = new Intent(KitchenDisplayClient.KDC_SEARCH_FOR_SERVERS_SUCCEEDED);
				intent.putStringArrayListExtra(KitchenDisplayClient.KDC_SERVER_LIST_KEY, new ArrayList<>(serverAddressesFound));
                mIsSearching = false;
				postIntent(intent);
			}
		}).start();
	}

	private synchronized void registerServerThread(GettingUpdatesChannel channelToServer, Thread thread) {
        LogManager.logWithPrefix(this, "Registered server channel: %s", channelToServer);
		mServerChannelsThreadMap.put(channelToServer, thread);
	}

	/**
	 * Cancels the channel's pending ping first, so an old timer cannot later disconnect by
	 * address. It interrupts the thread only if the channel was still in the map.
	 */
	private synchronized void unregisterServerThread(GettingUpdatesChannel channelToServer) {
		channelToServer.cancelPing();

		Thread serverThread = mServerChannelsThreadMap.remove(channelToServer);
		if (serverThread != null) {
			LogManager.logWithPrefix(this, "Unregistered server channel: %s", channelToServer);
			serverThread.interrupt();
		}
	}

	/**
	 * Matches by address, not by channel object, and returns the first match.
	 */
	private synchronized GettingUpdatesChannel getChannelWithAddress(String address) {
		for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
			if (entry.getKey().getAddress().equals(address)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Collects the addresses of dead channels. With an empty map it returns every configured
	 * address instead, which is how the first reopen creates a channel for each server.
	 */
	private synchronized List<String> getDisconnectedAddresses() {
		List<String> result = new ArrayList<>();
		for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
			GettingUpdatesChannel channelToServer = entry.getKey();
			if (isChannelDead(entry)) {
				result.add(channelToServer.getAddress());
			}
		}
		if (mServerChannelsThreadMap.isEmpty()) {
			result.addAll(getServerAddresses());
		}
		return result;
	}
	private static boolean isChannelDead(Map.Entry<GettingUpdatesChannel, Thread> entry) {
	    GettingUpdatesChannel channelToServer = entry.getKey();
		Thread thread = entry.getValue();
		return channelToServer.isClosed() || thread.isInterrupted() || !thread.isAlive();
	}

	/**
	 * Replaces every dead channel with a new one on the same address. The old channel's register
	 * name is carried over, so the name is not looked up again. A null name is ignored by
	 * setRegisterName.
	 */
	public synchronized void reopenGettingUpdatesCommunication() {
		List<String> disconnectedAddresses = getDisconnectedAddresses();
		try {
			// Only the log call is guarded, so a failure while building the log text does not stop
			// the reconnect.
			LogManager.logWithPrefix(this, "Reopening channels to servers @: %s", ListHelper.join(disconnectedAddresses));
		} catch (Exception e) {
			LogManager.log(e);
		}

		for (String address : disconnectedAddresses) {
			GettingUpdatesChannel oldChannelToServer = getChannelWithAddress(address);
			String serverName = null;
			if (oldChannelToServer != null) {
				serverName = oldChannelToServer.getRegisterName();
				// The old channel must leave the map before the new one is added, because keys are
				// channel objects. Otherwise both would share one address and
				// getChannelWithAddress could return the stale one.
				unregisterServerThread(oldChannelToServer);
			}

			GettingUpdatesChannel channelToServer = new GettingUpdatesChannel(address, new KitchenDisplayProtocol());
			channelToServer.setRegisterName(serverName);

			Thread thread = new Thread(channelToServer);
			thread.setName("Kitchen display getting updates");
			thread.start();

			registerServerThread(channelToServer, thread);
		}
	}

	/**
	 * Disconnects and interrupts every channel, then empties the map, so the next reopen treats
	 * all configured addresses as disconnected.
	 */
	public synchronized void closeGettingUpdatesCommunication() {
        LogManager.logWithPrefix(this, "Closing all communication channels");
        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
            GettingUpdatesChannel channelToServer = entry.getKey();
            Thread thread = entry.getValue();
            channelToServer.disconnect();
            thread.interrupt();
        }
        mServerChannelsThreadMap.clear();
    }

    /**
     * Stores the current IP address on this device's record before sending, so the saved record
     * and the message match.
     */
    private void sendDeviceSettings(String serverAddress) {
		DBKitchenDisplayDevice device = DBKitchenDisplayDevice.currentDisplayDevice();
		device.setIpAddress(NetworkHelper.getIPAddress(true));
		device.saveWithoutRelations();

		SendingDeviceSettingsChannel settingsChannel = new SendingDeviceSettingsChannel(serverAddress, new KitchenDisplayProtocol());
		settingsChannel.setDevice(device);

		Thread thread = new Thread(settingsChannel);
		thread.setName("Kitchen display device settings sending");
		thread.start();
    }

    /**
     * Passes the channel's pending list itself, not a copy, so the sender's clear empties that
     * same list once the send succeeds.
     */
    private void sendOrderUpdates(String serverAddress, List<OrderInfo> accumulatedChanges) {
    	SendingOrderUpdatesChannel orderUpdatesChannel = new SendingOrderUpdatesChannel(serverAddress, new KitchenDisplayProtocol(), accumulatedChanges);
    	Thread thread = new Thread(orderUpdatesChannel);
		thread.setName("Kitchen display device settings sending");
		thread.start();
	}

	private void sendBoardUpdate(String serverAddress, List<BoardEntry> entries) {
		SendingBoardUpdatesChannel boardUpdatesChannel = new SendingBoardUpdatesChannel(serverAddress, new KitchenDisplayProtocol(), entries);
		Thread thread = new Thread(boardUpdatesChannel);
		thread.setName("Kitchen display board update sending");
		thread.start();
	}

	/**
	 * Base for all channels: opens a socket to a fixed address on the configured port and reports
	 * connect and error events as intents carrying that address.
	 */
	abstract class ChannelToKitchenDisplayServer extends SocketProtocolChannel {

		private final String mAddress;
		protected final List<OrderInfo> clientAccumulatedChanges = new ArrayList<>();

		ChannelToKitchenDisplayServer(String address, CommunicationProtocol protocol) {
			super(null, protocol);

			this.mAddress = address;
		}

		@Override
		protected Socket createSocket() throws Exception {
            int port = getPort();
            if (mAddress == null) {
                throw new Exception("No Kitchen display server found");
            }
			InetAddress serverAddress = InetAddress.getByName(mAddress);
			SocketAddress serverSocketAddress = new InetSocketAddress(serverAddress, port);

			Socket socket = new Socket();
			socket.setKeepAlive(true);
			socket.connect(serverSocketAddress, 10000);
			return socket;
		}

		@Override
		public KitchenDisplayProtocol getProtocol() {
			return (KitchenDisplayProtocol) super.getProtocol();
		}

		public String getAddress() {
			return mAddress;
		}

		@Override
		protected void onConnect() {
			// Send connection success broadcast
			super.onConnect();
			Intent intent = new Intent(KDC_CONNECTION_SUCCESS);
			intent.putExtra("address", mAddress);
			postIntent(intent);
		}

		@Override
		protected void onDisconnect() {
			super.onDisconnect();
		}

		/**
		 * Exception is Serializable, so the error itself travels in the intent extra with the
		 * address.
		 */
		@Override
		protected void onError(Exception e) {
			// Send connection failure broadcast
			super.onError(e);

			Intent intent = new Intent(KDC_CONNECTION_ERROR);
			intent.putExtra("error", e);
			intent.putExtra("address", getAddress());
			postIntent(intent);
		}
	}

	class GettingUpdatesChannel extends ChannelToKitchenDisplayServer {

		/**
		 * Created on the main thread inside schedulePing, so every change to it is posted to the
		 * main thread.
		 */
		private Handler mPingHandler;
		private String mRegisterName;

		/**
		 * Loaded lazily from the stored name for this address on first use.
		 */
		public String getRegisterName() {
			if (mRegisterName == null) {
				mRegisterName = DBKitchenDisplay.getServerName(getAddress());
			}
			return mRegisterName;
		}

		/**
		 * Empty or unchanged names are ignored. A new name is cached and also saved against this
		 * address.
		 */
		public void setRegisterName(String registerName) {
			if (TextUtils.isEmpty(registerName) || registerName.equals(mRegisterName)) {
				return;
			}
			mRegisterName = registerName;

			DBKitchenDisplay.setServerName(getAddress(), registerName);
		}

		/**
		 * Removes all pending callbacks, which cancels any armed ping.
		 */
		void cancelPing() {
			runInMainThread(new Runnable() {
				@Override
				public void run() {
					if (mPingHandler != null) {
						mPingHandler.removeCallbacksAndMessages(null);
					}
				}
			});
		}

		/**
		 * Each call restarts a 10-second timer, and performCommunication calls it after every
		 * server message. If nothing arrives in time, the address is pinged and the channel
		 * dropped. Example: messages at 0 s and 7 s move the deadline to 17 s; silence until then
		 * triggers the ping. The timer also does nothing if a search is running or the address is
		 * already listed as disconnected.
		 */
		private void schedulePing() {
		    runInMainThread(new Runnable() {
		        @Override
		        public void run() {
                    if (mIsSearching) {
                        return;
                    }

		            final String address = getAddress();

                    if (mPingHandler == null) {
                        mPingHandler = new Handler();
                    }

                    mPingHandler.removeCallbacksAndMessages(null);
                    mPingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsSearching || getDisconnectedAddresses().contains(address)) {
                                return;
                            }

                            pingServerAndReconnect(address);
                        }
                    }, 10000L);
		        }
            });
        }

		GettingUpdatesChannel(String address, CommunicationProtocol protocol) {
			super(address, protocol);
		}

		/**
		 * The loop ends only on a null message or an exception thrown by sendMessage or
		 * readMessage. Pending order changes are flushed before each read, so changes queued while
		 * a read is blocked go out after the next server message.
		 */
		@Override
		protected void performCommunication() throws Exception {
			int companyId = UserSession.getInstance().getCurrentCompanyId();
            HandshakeMessage message = new HandshakeMessage(companyId);
			message.setRequest(HandshakeMessage.Request.ORDER_LIST);
			sendMessage(message);

			while (true) {

				// Push locally accumulated order changes to the server before waiting for its next message
				synchronized (clientAccumulatedChanges) {
					if (!clientAccumulatedChanges.isEmpty()) {
						sendOrderUpdates(getAddress(), clientAccumulatedChanges);
					}
				}

				Message serverMessage = readMessage();
				if (serverMessage == null) {
					logMessage("Received invalid message from server!");
					break;
				}

				if (serverMessage instanceof OrderListMessage) {
					OrderListMessage ordersMessage = (OrderListMessage) serverMessage;
					Intent intent = new Intent("KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE");
					intent.putExtra("KITCHEN_DISPLAY_ORDER_INFO_KEY", ordersMessage);
					// Sticky intents keep the latest message available to receivers registered
					// afterwards.
					postStickyIntent(intent);
				}

				if (serverMessage instanceof OrderUpdateMessage) {
					OrderUpdateMessage ordersMessage = (OrderUpdateMessage) serverMessage;
					Intent intent = new Intent("EXPEDITOR_DISPLAY_ORDER_INFO_DID_ARRIVE");
					intent.putExtra("KITCHEN_DISPLAY_ORDER_INFO_KEY", ordersMessage);
					postStickyIntent(intent);
				}
				if (serverMessage instanceof OrderReadyStatusMessage) {
					OrderReadyStatusMessage boardMessage = (OrderReadyStatusMessage) serverMessage;
					Intent intent = new Intent("ORDER_READY_BOARD_DID_ARRIVE");
					intent.putExtra("ORDER_READY_BOARD_MESSAGE_KEY", boardMessage);
					postStickyIntent(intent);
				}

				// The server reports its register name here, and it is stored for this address.
				if (serverMessage instanceof HandshakeMessage) {
					HandshakeMessage handshakeMessage = (HandshakeMessage) serverMessage;
					setRegisterName(handshakeMessage.getRegisterName());
				}

				// The server asks for this device's settings, which are sent over a separate
				// connection.
				if (serverMessage instanceof DeviceSettingsRequestMessage) {
					sendDeviceSettings(getAddress());
				}

				schedulePing();
			}
		}
	}

	/**
	 * Sends one batch of order changes after an ORDER_UPDATED handshake.
	 */
	class SendingOrderUpdatesChannel extends ChannelToKitchenDisplayServer {
		private final List<OrderInfo> ordersToSend;

		SendingOrderUpdatesChannel(String address, CommunicationProtocol protocol, List<OrderInfo> orderInfoList) {
			super(address, protocol);

			this.ordersToSend = orderInfoList;
		}

		@Override
		protected void performCommunication() throws Exception {
			int companyId = UserSession.getInstance().getCurrentCompanyId();
            HandshakeMessage message = new HandshakeMessage(companyId);
			// Locks the same list object that notifyServersAboutUpdate and the update loop lock,
			// so no order is added between sending and clearing. The list is cleared only after
			// both messages are sent. On an exception it is only logged, and the orders stay
			// queued for the next flush. An empty list sends nothing.
			synchronized (ordersToSend) {
			    try {
                    if (!ordersToSend.isEmpty()) {
                        message.setRequest(HandshakeMessage.Request.ORDER_UPDATED);
                        sendMessage(message);
                        OrderUpdateMessage orderUpdateMessage = new OrderUpdateMessage(this.ordersToSend);
                        sendMessage(orderUpdateMessage);
                        this.ordersToSend.clear();
                    }
                } catch (Exception e) {
                    LogManager.logWithPrefix(this,"Exception while sending client's KDS orders to KDS Server %s, message: %s", this, e.getMessage());
                }
			}
		}
	}

	/**
	 * Sends this device's settings after a DEVICE_SETTINGS handshake. sendDeviceSettings sets the
	 * device before starting the thread.
	 */
	class SendingDeviceSettingsChannel extends ChannelToKitchenDisplayServer {
		private DBKitchenDisplayDevice mDevice;

		public void setDevice(DBKitchenDisplayDevice mDevice) {
			this.mDevice = mDevice;
		}

		SendingDeviceSettingsChannel(String address, CommunicationProtocol protocol) {
			super(address, protocol);
		}

		@Override
		protected void performCommunication() throws Exception {
			int companyId = UserSession.getInstance().getCurrentCompanyId();
            HandshakeMessage message = new HandshakeMessage(companyId);
			message.setRequest(HandshakeMessage.Request.DEVICE_SETTINGS);
			sendMessage(message);

			DeviceSettingsMessage settingsMessage = new DeviceSettingsMessage(mDevice);
			sendMessage(settingsMessage);
		}
	}

	/**
	 * Sends the given board entries after a BOARD_UPDATE handshake, then the work ends.
	 */
	class SendingBoardUpdatesChannel extends ChannelToKitchenDisplayServer {
        private final List<BoardEntry> entriesToSend;

		SendingBoardUpdatesChannel(String address, CommunicationProtocol protocol, List<BoardEntry> entriesToSend) {
			super(address, protocol);

			this.entriesToSend = entriesToSend;
		}

		@Override
		protected void performCommunication() throws Exception {
			int companyId = UserSession.getInstance().getCurrentCompanyId();
            HandshakeMessage message = new HandshakeMessage(companyId);
            message.setRequest(HandshakeMessage.Request.BOARD_UPDATE);
            sendMessage(message);

			OrderReadyStatusMessage boardUpdateMessage = new OrderReadyStatusMessage(entriesToSend, false);
			sendMessage(boardUpdateMessage);
		}
	}
}
