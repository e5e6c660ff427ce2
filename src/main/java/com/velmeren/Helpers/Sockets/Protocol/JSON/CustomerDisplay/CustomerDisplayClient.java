/*
 * Keeps one process-wide client, made by getInstance, whose server address and port are read from
 * DBCustomerDisplay each time a socket is opened. startGettingUpdates runs a GettingUpdatesChannel
 * on a thread of its own. That thread stores the latest order's id in mCurrentOrderMobileId and
 * reports connect, error and disconnect as CDC_* intents; startGettingUpdates, isGettingUpdates
 * and stop are synchronized on this object and are the only code here that touches the channel
 * field. Each send method starts a new SendingChannel thread that writes a handshake and then,
 * when a factory was given, the input message. Because every send has its own thread and socket,
 * two quick sends may reach the register in either order.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol.HandshakeMessage;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The customer display's end of the CustomerDisplayProtocol. One long-lived channel subscribes
 * to the register's order updates (posted as the sticky CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);
 * each piece of the shopper's input goes to the register on a short channel of its own, tagged
 * with the order it was made for.
 */
public class CustomerDisplayClient extends SocketClient {

    /**
     * Actions of the intents posted here: success when the updates channel connects, error from
     * either kind of channel (with the exception under "error"), and disconnected when the updates
     * channel closes.
     */
    public static final String CDC_CONNECTION_SUCCESS = "CDC_CONNECTION_SUCCESS";
    public static final String CDC_CONNECTION_ERROR = "CDC_CONNECTION_ERROR";
    public static final String CDC_DISCONNECTED = "CDC_DISCONNECTED";

    /**
     * Limit in milliseconds on each socket connect made in createSocket; a register that does not
     * accept within 10 s makes connect throw.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * Created lazily under the class lock by getInstance and never reset in this class.
     */
    private static CustomerDisplayClient sInstance = null;

    /**
     * Written on the updates thread and read from any other thread, hence volatile; it keeps its
     * last value even after the channel has ended.
     */
    private volatile String mCurrentOrderMobileId;
    /**
     * Read and replaced only in the synchronized start, check and stop methods; it is null before
     * the first start and after stop.
     */
    private GettingUpdatesChannel mUpdatesChannel;

    public static synchronized CustomerDisplayClient getInstance() {
        if (sInstance == null) {
            sInstance = new CustomerDisplayClient();
        }
        return sInstance;
    }

    @Override
    protected int getPort() {
        // Read again on every createSocket, so a changed port or address takes effect at the next
        // connection.
        return DBCustomerDisplay.getServerPort();
    }

    @Override
    public String getServerAddress() {
        return DBCustomerDisplay.getServerIPAddress();
    }

    /** The mobile id of the order the register showed last (null before the first update). */
    public String getCurrentOrderMobileId() {
        return mCurrentOrderMobileId;
    }

    //region Getting updates

    /** Opens the subscription channel unless one is open. */
    public synchronized void startGettingUpdates() {
        // A channel that ended by itself (mIsFinished) does not count as running, so calling this
        // after an error or disconnect replaces it with a new channel.
        if (isGettingUpdates()) {
            return;
        }
        // The channel needs a thread of its own because its performCommunication loops on
        // readMessage for as long as the connection lasts.
        mUpdatesChannel = new GettingUpdatesChannel();
        Thread thread = new Thread(mUpdatesChannel);
        thread.setName("Customer display updates");
        thread.start();
    }

    public synchronized boolean isGettingUpdates() {
        // mIsFinished is set on the channel's thread when it errs, disconnects or its run ends.
        return mUpdatesChannel != null && !mUpdatesChannel.mIsFinished;
    }

    public synchronized void stop() {
        // The channel is disconnected and forgotten, so a later startGettingUpdates opens a fresh
        // one.
        if (mUpdatesChannel != null) {
            mUpdatesChannel.disconnect();
            mUpdatesChannel = null;
        }
    }

    //endregion

    //region Sending the shopper's input

    public void sendTip(OrderInfo orderInfo, double tip) {
        // The message is built inside the lambda, on the sending thread, because the message
        // constructors may throw JSONException.
        send(orderInfo, HandshakeMessage.Request.TIPS, () -> new CustomerDisplayProtocol.TipMessage(tip));
    }

    public void sendCharity(OrderInfo orderInfo, double charity) {
        send(orderInfo, HandshakeMessage.Request.CHARITY, () -> new CustomerDisplayProtocol.CharityMessage(charity));
    }

    /** A null waiver tells the register that the shopper cancelled. */
    public void sendWaiverSignature(OrderInfo orderInfo, WaiverInfo waiverInfo) {
        send(orderInfo, HandshakeMessage.Request.WAIVER_SIGNATURE, () -> new CustomerDisplayProtocol.WaiverSignatureMessage(waiverInfo));
    }

    public void sendSignature(OrderInfo orderInfo, String base64Signature) {
        send(orderInfo, HandshakeMessage.Request.SIGNATURE, () -> CustomerDisplayProtocol.SignatureMessage.withSignature(base64Signature));
    }

    public void sendReceiptOptions(OrderInfo orderInfo, CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options) {
        send(orderInfo, HandshakeMessage.Request.CONTACT_DETAILS, () -> new CustomerDisplayProtocol.ContactDetailsMessage(options));
    }

    public void sendCustomer(OrderInfo orderInfo, DBCustomer customer) {
        send(orderInfo, HandshakeMessage.Request.CUSTOMER, () -> new CustomerDisplayProtocol.CustomerMessage(customer, null));
    }

    public void sendCustomerInfo(OrderInfo orderInfo, DBOrder.OrderCustomerInfo customerInfo) {
        send(orderInfo, HandshakeMessage.Request.CUSTOMER, () -> new CustomerDisplayProtocol.CustomerMessage(null, customerInfo));
    }

    public void sendSelectedDiscount(OrderInfo orderInfo, Integer discountId) {
        send(orderInfo, HandshakeMessage.Request.DISCOUNT_SELECTED, () -> new CustomerDisplayProtocol.DiscountInfoMessage(discountId));
    }

    public void sendUnSelectedDiscount(OrderInfo orderInfo, Integer discountId) {
        send(orderInfo, HandshakeMessage.Request.DISCOUNT_UNSELECTED, () -> new CustomerDisplayProtocol.DiscountInfoMessage(discountId));
    }

    public void sendItemToBuy(OrderInfo orderInfo, String sku, Integer productId, String advertisementId) {
        send(orderInfo, HandshakeMessage.Request.BUY_ITEM, () -> new CustomerDisplayProtocol.BuyItemMessage(sku, productId, advertisementId, null));
    }

    /** cancelled: the shopper left the input (else started it). */
    public void sendUserActivityNotification(OrderInfo orderInfo, boolean cancelled) {
        // With no factory the handshake alone carries the notification, and the channel sends
        // nothing after it.
        send(orderInfo, cancelled ? HandshakeMessage.Request.ACTIVITY_CANCELLED : HandshakeMessage.Request.ACTIVITY_IN_PROGRESS, null);
    }

    /**
     * Lets the payload be built later, on the sending thread; create may throw a checked
     * exception.
     */
    private interface MessageFactory {
        CommunicationProtocol.Message create() throws Exception;
    }

    private void send(OrderInfo orderInfo, HandshakeMessage.Request request, MessageFactory messageFactory) {
        // With a null orderInfo the handshake carries no target order id.
        String targetOrderId = orderInfo != null ? orderInfo.getOrderId() : null;
        Thread thread = new Thread(new SendingChannel(request, targetOrderId, messageFactory));
        // Example: a TIPS request gives the thread name "Customer display tips sending".
        thread.setName("Customer display " + request.name().toLowerCase() + " sending");
        thread.start();
    }

    //endregion

    abstract class ChannelToCustomerDisplayServer extends SocketProtocolChannel {

        ChannelToCustomerDisplayServer() {
            super(null, new CustomerDisplayProtocol());
        }

        @Override
        protected Socket createSocket() throws Exception {
            // Without a stored server address the channel fails before any socket is opened.
            String address = getServerAddress();
            if (address == null) {
                throw new Exception("No customer display server address");
            }
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(address, getPort()), CONNECT_TIMEOUT_MS);
            return socket;
        }

        @Override
        protected void onError(Exception e) {
            // The base handling runs first; the error is then broadcast with the exception itself
            // as the "error" extra.
            super.onError(e);
            Intent intent = new Intent(CDC_CONNECTION_ERROR);
            intent.putExtra("error", e);
            postIntent(intent);
        }
    }

    class GettingUpdatesChannel extends ChannelToCustomerDisplayServer {
        /**
         * Set on the channel thread and read by isGettingUpdates on other threads, hence volatile.
         */
        volatile boolean mIsFinished = false;

        @Override
        protected void onConnect() {
            super.onConnect();
            // Success is posted only after the base connect handling has run.
            postIntent(new Intent(CDC_CONNECTION_SUCCESS));
        }

        @Override
        public void run() {
            // The finally marks the channel finished however run ends, including when super.run
            // throws.
            try {
                super.run();
            } finally {
                mIsFinished = true;
            }
        }

        @Override
        protected void performCommunication() throws Exception {
            // The first message subscribes to order updates and names no target order.
            sendMessage(new HandshakeMessage(HandshakeMessage.Request.ORDER_UPDATES, null));

            // This loop never exits normally; only an exception ends it. Messages of any other
            // type are skipped here.
            while (true) {
                CommunicationProtocol.Message message = readMessage();
                if (message instanceof CustomerDisplayProtocol.OrderUpdateMessage) {
                    OrderInfo orderInfo = ((CustomerDisplayProtocol.OrderUpdateMessage) message).getOrderInfo();
                    // An update without order info is skipped and leaves the current id unchanged.
                    if (orderInfo == null) {
                        continue;
                    }
                    // The id is stored before the intent goes out, so a listener reacting to the
                    // intent already reads the new id.
                    mCurrentOrderMobileId = orderInfo.getOrderId();

                    Intent intent = new Intent(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);
                    intent.putExtra(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_KEY, orderInfo);
                    // Sticky, so a screen that starts observing later still shows the latest order.
                    postStickyIntent(intent);
                }
            }
        }

        @Override
        protected void onError(Exception e) {
            // Any error ends this channel; marked before the listeners hear of it.
            mIsFinished = true;
            super.onError(e);
        }

        @Override
        protected void onDisconnect() {
            // The flag is set after the base disconnect handling; listeners then get
            // CDC_DISCONNECTED.
            super.onDisconnect();
            mIsFinished = true;
            postIntent(new Intent(CDC_DISCONNECTED));
        }
    }

    class SendingChannel extends ChannelToCustomerDisplayServer {
        /**
         * Fixed for the life of this one connection: a single request, its target order and its
         * optional payload.
         */
        private final HandshakeMessage.Request mRequest;
        private final String mTargetOrderId;
        private final MessageFactory mMessageFactory;

        SendingChannel(HandshakeMessage.Request request, String targetOrderId, MessageFactory messageFactory) {
            mRequest = request;
            mTargetOrderId = targetOrderId;
            mMessageFactory = messageFactory;
        }

        @Override
        protected void performCommunication() throws Exception {
            // The handshake names the request and the order. The payload is built only after it,
            // so a failure in create is thrown out of performCommunication once the handshake has
            // already been sent.
            sendMessage(new HandshakeMessage(mRequest, mTargetOrderId));
            if (mMessageFactory != null) {
                sendMessage(mMessageFactory.create());
            }
        }
    }
}
