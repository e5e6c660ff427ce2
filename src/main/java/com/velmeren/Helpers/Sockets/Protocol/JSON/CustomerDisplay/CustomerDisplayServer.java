/*
 * Runs the register side of a customer display link: a socket server that pushes the current order
 * and payment screen state to connected display clients, and turns their replies into broadcast
 * intents for the register UI. A stack of State values records which screen the display should
 * show. Push, pop and reset calls change that stack or the payment fields, then rebuild an
 * OrderInfo that carries the top state plus tips, message, balance, charity, waiver and offer
 * data. That OrderInfo is kept as the latest state and handed to every registered ChannelToClient,
 * whose own thread waits on the channel's monitor and sends settings or order updates when woken.
 * Each connection opens with a handshake: most requests bring one follow-up message that becomes a
 * sticky intent, while any other request registers the channel as a long-lived subscriber.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.PaymentMethodInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.ProductOfferInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * The shared instance comes from getInstance. The subscriber map and most notify methods
 * synchronize on this object, while each channel's pending data is guarded by the channel's own
 * monitor.
 */
public class CustomerDisplayServer extends SocketServer {

    /**
     * These actions share the CUSTOMER_DISPLAY prefix that setCurrentOrderMobileId uses when it
     * clears sticky broadcasts.
     */
    public static final String CUSTOMER_DISPLAY_CLIENT_CONNECTED = "CUSTOMER_DISPLAY_CLIENT_CONNECTED";
    public static final String CUSTOMER_DISPLAY_CLIENT_DISCONNECTED = "CUSTOMER_DISPLAY_CLIENT_DISCONNECTED";

    public static final String CUSTOMER_DISPLAY_SERVER_DID_START   = "CUSTOMER_DISPLAY_SERVER_DID_START";
    public static final String CUSTOMER_DISPLAY_SERVER_DID_STOP    = "CUSTOMER_DISPLAY_SERVER_DID_STOP";

    /**
     * These also serve as the Settings keys for the manual start and stop flags that start()
     * consults.
     */
    public static final String CUSTOMER_DISPLAY_SERVER_STARTED_MANUALLY = "CUSTOMER_DISPLAY_SERVER_STARTED_MANUALLY";
    public static final String CUSTOMER_DISPLAY_SERVER_STOPPED_MANUALLY = "CUSTOMER_DISPLAY_SERVER_STOPPED_MANUALLY";

    /**
     * Payment screen fields copied into every outgoing OrderInfo. resetPaymentState zeroes all of
     * them except the discounted payment methods.
     */
    private String mMessage;
    private String mPaymentMethod;
    private double mTipAmount;
    private TipsInfo mTipsInfo;
    private double mBalanceDue;
    private List<PaymentMethodInfo> mDiscountedPaymentMethods;

    /**
     * Volatile because channel threads read it in performCommunication to check the handshake's
     * target order.
     */
    private volatile String mCurrentOrderMobileId;

    public String getCurrentOrderMobileId() {
        return mCurrentOrderMobileId;
    }

    /**
     * Passing null ends the current order and drops every sticky broadcast whose action starts
     * with CUSTOMER_DISPLAY, so customer, tip, signature or discount replies left from one order
     * do not reach the next.
     */
    public void setCurrentOrderMobileId(String currentOrderMobileId) {
        this.mCurrentOrderMobileId = currentOrderMobileId;
        // order mobile id equal to null means that we reset data.
        if (currentOrderMobileId == null) {
            //clear all sticky actions related to current order
            BroadcastManager.clearAllStickyBroadcastsWithPrefix("CUSTOMER_DISPLAY");
        }
    }

    /**
     * Screens the display can show, each with a numeric id. STOPPED uses -1 and the rest run from
     * 0 to 11.
     */
    public enum State {
        STOPPED(-1),
        SALE(0),
        PAYMENT_METHODS(1),
        TIPS(2),
        SIGNATURE(3),
        RECEIPT(4),
        MESSAGE(5),
        PAYMENT_ERROR(6),
        WAIVER(7),
        MEMORABLE_MOMENT(8),
        IDLE(9),
        CHARITY(10),
        PRODUCT_OFFER(11);

        private int mId;

        State(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear search over all values. An unknown id falls back to SALE, so 42 or -2 gives SALE,
         * while -1 gives STOPPED.
         */
        public static State stateFromId(int id) {
            for (State state : State.values()) {
                if (state.getId() == id) {
                    return state;
                }
            }
            return SALE;
        }
    }

    /**
     * Charity settings shown on the display. resetPaymentState clears them, and setting them does
     * not notify clients.
     */
    private DBCompany.CharitySettings mCharitySettings;

    private static CustomerDisplayServer sInstance = null;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same server.
     */
    public static synchronized CustomerDisplayServer getInstance() {
        if (sInstance == null) {
            sInstance = new CustomerDisplayServer();
        }

        return sInstance;
    }

    /**
     * Holds only channels that made the subscription handshake, each mapped to the thread running
     * it. Its size is the connected-client count.
     */
    private Map<ChannelToClient, Thread> mClientChannelsThreadMap = new ArrayMap<>();
    /**
     * Screen stack whose bottom is the SALE pushed by the constructor. resetState and popState
     * never remove that root, so peek never meets an empty stack.
     */
    private Stack<State> mStates = new Stack<>();

    /**
     * Last OrderInfo built by notifyClientsOrderDidChange. It is kept even while the server is not
     * running, so a client that registers later is sent it at once.
     */
    private OrderInfo mLatestOrderState;
    private ProductOfferInfo mProductOfferInfo;

    public CustomerDisplayServer() {
        mTipAmount = 0;
        // Seeds the root state that the stack always keeps.
        mStates.push(State.SALE);
    }

    @Override
    protected int getPort() {
        return DBCustomerDisplay.getServerPort();
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket socket) {
        // Each connection gets its own protocol instance.
        return new ChannelToClient(socket, new CustomerDisplayProtocol());
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(CUSTOMER_DISPLAY_SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(CUSTOMER_DISPLAY_SERVER_DID_STOP);
    }

    @Override
    protected String getClientConnectedAction() {
        return CUSTOMER_DISPLAY_CLIENT_CONNECTED;
    }

    @Override
    protected String getClientDisconnectedAction() {
        return CUSTOMER_DISPLAY_CLIENT_DISCONNECTED;
    }

    @Override
    public synchronized int getConnectedClientsCount() {
        return mClientChannelsThreadMap.size();
    }

    /**
     * Reports one device when the current display is available for monitoring, and zero otherwise.
     */
    @Override
    public int getEnabledDevicesCount() {
        DBCustomerDisplay currentDisplay = DBCustomerDisplay.currentDisplay();
        if (currentDisplay != null && currentDisplay.isAvailableForMonitoring()) {
            return 1; // we can connect one client device only
        }

        return 0;
    }

    /**
     * Starts only on a register configuration that was not stopped manually. Without a
     * presentation display, or with SumUp as the payment provider, it also needs the manual start
     * flag, and every path to super.start needs an enabled current display record. Example: SumUp
     * as provider with no manual start flag returns before super.start.
     */
    @Override
    public void start() {

        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        if (CustomerDisplayServer.isStoppedManually()) {
            return;
        }

        if (!DeviceManager.hasPresentationDisplay() && !isStartedManually()) {
            return;
        }

        if (SumUpManager.isPaymentProvider() && !isStartedManually()) {
            return;
        }

        DBCustomerDisplay currentDisplay = DBCustomerDisplay.currentDisplay();
        if (currentDisplay == null) {
            Log.e("CustomerDisplSrv start", "No current DBCustomerDisplay instance");
            return;
        } else if (!currentDisplay.isEnabled) {
            Log.e("CustomerDisplSrv start", "Customer display is not enabled for the company");
            return;
        }

        super.start();
    }

    /**
     * Counts only registered subscriber channels, and reports false whenever the server is not
     * running.
     */
    public synchronized boolean hasConnectedClients() {
        if (!isRunning()) {
            return false;
        }

        return mClientChannelsThreadMap.size() > 0;
    }

    /**
     * Clears the per-payment fields but leaves the discounted payment methods, waiver and product
     * offer in place.
     */
    private void resetPaymentState() {
        mTipAmount = 0;
        mTipsInfo = null;
        mMessage = null;
        mPaymentMethod = null;
        mBalanceDue = 0;
        mCharitySettings = null;
    }

    /**
     * Keeps at most one message screen on top: if the top is the other message kind, it is
     * replaced rather than stacked. Example: top MESSAGE with isError true pops MESSAGE and pushes
     * PAYMENT_ERROR; top TIPS gets the message pushed above it; top PAYMENT_ERROR with isError
     * true leaves the stack as it is and only notifies. mMessage is set first so the rebuilt
     * OrderInfo carries the new text.
     */
    public void pushMessage(int messageResId, boolean isError) {
        mMessage = LocalizationManager.getString(messageResId);
        State topState = getState();
        State messageState = isError ? State.PAYMENT_ERROR : State.MESSAGE;

        if (messageState == topState || (topState != State.PAYMENT_ERROR && topState != State.MESSAGE))
            pushState(messageState);
        else {
            // The pop sends no update; the following pushState sends a single one for the
            // replacement.
            mStates.pop();
            pushState(messageState);
        }
    }

    /**
     * A state equal to the top is not pushed twice, but clients are notified either way, so this
     * call also resends the current screen.
     */
    public void pushState(State newState) {
        if (mStates.peek() != newState) {
            mStates.push(newState);
        }

        onStateChanged();
    }

    /**
     * Stops at size one so the root SALE survives. It sends nothing; the callers notify.
     */
    private void resetState() {
        resetPaymentState();

        while (mStates.size() > 1) {
            mStates.pop();
        }
    }

    /**
     * After returning to the root and clearing payment data, it sends the given order whatever the
     * current state is, by passing ignoreState.
     */
    public void popToRootState(DBOrder underlyingOrder) {
        resetState();
        notifyClientsAboutUpdate(underlyingOrder, true);
    }

    public void popToRootState() {
        resetState();
        onStateChanged();
    }

    /**
     * At the root it returns the root state without popping or notifying. Otherwise it returns the
     * removed state, not the new top.
     */
    public State popState() {
        if (mStates.size() == 1) {
            return mStates.peek();
        }

        State previousState = mStates.pop();

        onStateChanged();

        return previousState;
    }

    public State getState() {
        return mStates.peek();
    }

    public void updatePaymentMethod(String paymentMethodName) {
        mPaymentMethod = paymentMethodName;

        onStateChanged();
    }

    /**
     * A null or empty list clears the offers; otherwise each method is wrapped with the same
     * discount value. Nothing is sent here; the list goes out with the next state change.
     */
    public void setDiscountedPaymentMethods(List<PaymentMethod> paymentMethods, double discount) {
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            mDiscountedPaymentMethods = null;
            return;
        }

        mDiscountedPaymentMethods = new ArrayList<>();
        for (PaymentMethod paymentMethod: paymentMethods) {
            PaymentMethodInfo paymentMethodInfo = new PaymentMethodInfo(paymentMethod, discount);
            mDiscountedPaymentMethods.add(paymentMethodInfo);
        }
    }

    /**
     * Starts a fresh payment state. Tips info, message, method and charity are all dropped before
     * the new tip and balance are stored and sent.
     */
    public void updatePaymentState(double tipAmount, double balanceDue) {
        resetPaymentState();

        mTipAmount = tipAmount;
        mBalanceDue = balanceDue;

        onStateChanged();
    }

    /**
     * Unlike updatePaymentState, this keeps the message, method and balance.
     */
    public void updateTipState(TipsInfo tipsInfo, double tipAmount) {
        mTipsInfo = tipsInfo;
        mTipAmount = tipAmount;
        onStateChanged();
    }

    /**
     * This setter and the three below it only store the value. It reaches clients with the next
     * call that triggers onStateChanged or notifyClientsAboutUpdate.
     */
    public void setTipsInfo(TipsInfo tipsInfo) {
        this.mTipsInfo = tipsInfo;
    }

    public void setCharitySettings(DBCompany.CharitySettings charitySettings) {
        this.mCharitySettings = charitySettings;
    }

    public void setWaiverInfo(WaiverInfo waiverInfo) {
        this.mWaiverInfo = waiverInfo;
    }

    public void setProductOfferInfo(ProductOfferInfo productOfferInfo) {
        this.mProductOfferInfo = productOfferInfo;
    }

    /**
     * Channels are disconnected and their threads interrupted before the base server stops.
     */
    @Override
    public void stop() {
        finishAllCommunicationToClients();
        super.stop();
    }

    /**
     * The manual start and stop flags are stored in Settings under the action constants and read
     * by start().
     */
    public static boolean isStartedManually() {
        return Settings.getBool(CUSTOMER_DISPLAY_SERVER_STARTED_MANUALLY, false);
    }

    public static void setStartedManually(boolean isStartedManually) {
        Settings.putBool(CUSTOMER_DISPLAY_SERVER_STARTED_MANUALLY, isStartedManually);
    }

    public static boolean isStoppedManually() {
        return Settings.getBool(CUSTOMER_DISPLAY_SERVER_STOPPED_MANUALLY, false);
    }

    public static void setStoppedManually(boolean isStoppedManually) {
        Settings.putBool(CUSTOMER_DISPLAY_SERVER_STOPPED_MANUALLY, isStoppedManually);
    }

    //region Client channels management

    private synchronized void registerClientChannel(ChannelToClient channel, Thread thread) {
        // Runs on the channel's own thread after a subscription handshake. The registered
        // broadcast goes out only when the map was empty before this put, that is, for the first
        // subscriber.
        LogManager.logWithPrefix(this, "Registered client channel: %s", channel);

        if (mClientChannelsThreadMap.isEmpty()) {
            BroadcastManager.sendBroadcast(new Intent("CUSTOMER_DISPLAY_REGISTERED"));
        }
        mClientChannelsThreadMap.put(channel, thread);

        // A connecting client clears the display's suppressed flag and saves that change.
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        if (customerDisplay != null && customerDisplay.isSuppressed) {
            customerDisplay.isSuppressed = false;
            customerDisplay.saveWithoutRelations();
        }

        // The new channel is queued the settings and the latest order state. Its thread sends them
        // when it enters its loop, rather than waiting for the next change.
        notifyChannelSettingsDidChange(channel);
        notifyChannelOrderDidChange(channel, mLatestOrderState);

        notifyClientConnected();
    }

    /**
     * Only a channel still in the map is interrupted and reported. A repeated call, or a one-shot
     * channel that never registered, produces no disconnect notice.
     */
    private synchronized void unregisterClientChannel(ChannelToClient channel) {
        Thread clientThread = mClientChannelsThreadMap.remove(channel);
        if (clientThread != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", channel);
            clientThread.interrupt();
            notifyClientDisconnected();
        }
    }

    /**
     * Exceptions from building or sending the update are logged and swallowed, so state-changing
     * calls never throw to their callers.
     */
    private void onStateChanged() {
        try {
            notifyClientsOrderDidChange(mLatestOrderState);
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    /**
     * Disconnects each subscriber, interrupts its thread, which is normally blocked in wait, and
     * then empties the map.
     */
    private synchronized void finishAllCommunicationToClients() {
        Set<Map.Entry<ChannelToClient, Thread>> clientChannelsThreadMapEntrySet = mClientChannelsThreadMap.entrySet();
        for (Map.Entry<ChannelToClient, Thread> clientChannelThreadEntry : clientChannelsThreadMapEntrySet) {
            ChannelToClient clientChannel = clientChannelThreadEntry.getKey();
            Thread clientThread = clientChannelThreadEntry.getValue();
            clientChannel.disconnect();
            clientThread.interrupt();
        }

        mClientChannelsThreadMap.clear();
    }

    /**
     * Builds an OrderInfo from the order only on the SALE or PAYMENT_METHODS screens, unless
     * ignoreState is set. On a later screen such as TIPS the call does nothing. Errors are logged,
     * not thrown.
     */
    public synchronized void notifyClientsAboutUpdate(DBOrder originalOrder, boolean ignoreState) {
        try {
            State state = getState();
            if ((state == State.SALE || state == State.PAYMENT_METHODS) || ignoreState) {
                OrderInfo orderInfo = new OrderInfo(originalOrder, state);
                notifyClientsOrderDidChange(orderInfo);
            }
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    /**
     * Skipped while the server is stopped; otherwise it flags every subscriber to resend its
     * settings.
     */
    public synchronized void notifyClientsSettingsDidChange() {
        if (!isRunning()) {
            LogManager.logWithPrefix(this, "Not running yet, ignoring settings change notification");
            return;
        }
        Set<Map.Entry<ChannelToClient, Thread>> clientChannelsThreadMapEntrySet = mClientChannelsThreadMap.entrySet();
        for (Map.Entry<ChannelToClient, Thread> clientChannelThreadEntry : clientChannelsThreadMapEntrySet) {
            ChannelToClient clientChannel = clientChannelThreadEntry.getKey();
            notifyChannelSettingsDidChange(clientChannel);
        }
    }

    /**
     * Marks the external display idle on IDLE, or when there is no order outside PRODUCT_OFFER.
     * Without an order, only IDLE and PRODUCT_OFFER go on, using an empty OrderInfo; any other
     * state returns early and leaves mLatestOrderState as it was. Example: state TIPS with a null
     * order marks the display idle and sends nothing.
     */
    private synchronized void notifyClientsOrderDidChange(OrderInfo originalOrder) throws Exception {
        boolean hasOrderInfo = originalOrder != null;
        boolean isStateIdle = getState() == State.IDLE;
        boolean isStateOffer = getState() == State.PRODUCT_OFFER;

        DeviceManager.setExternalDisplayIdle(isStateIdle || (originalOrder == null && !isStateOffer));

        if (!hasOrderInfo && !isStateIdle && !isStateOffer) {
            return;
        }

        // A passed OrderInfo is modified in place, not copied, before it is stored and shared with
        // every channel.
        OrderInfo orderInfo = (originalOrder != null) ? originalOrder : new OrderInfo();
        orderInfo.setRegisterState(getState());
        orderInfo.setTipsInfo(mTipsInfo);
        orderInfo.setCharitySettings(mCharitySettings);
        orderInfo.setPaymentTipAmount(mTipAmount);
        orderInfo.setPaymentMethod(mPaymentMethod);
        orderInfo.setMessage(mMessage);
        orderInfo.setBalanceDue(mBalanceDue);
        orderInfo.setDiscountedPaymentMethods(mDiscountedPaymentMethods);
        orderInfo.setWaiverInfo(mWaiverInfo);
        orderInfo.setProductOfferInfo(mProductOfferInfo);

        // Stored before the running check so a later subscriber still receives it.
        mLatestOrderState = orderInfo;

        if (!isRunning()) {
            LogManager.logWithPrefix(this, "Not running yet, ignoring order update notification");
            return;
        }

        LogManager.logWithPrefix(this, "Notify clients (%s) > state: %s, message: %s", mClientChannelsThreadMap.size(), mLatestOrderState.getRegisterState(), mMessage);

        Set<Map.Entry<ChannelToClient, Thread>> clientChannelsThreadMapEntrySet = mClientChannelsThreadMap.entrySet();
        for (Map.Entry<ChannelToClient, Thread> clientChannelThreadEntry : clientChannelsThreadMapEntrySet) {
            ChannelToClient clientChannel = clientChannelThreadEntry.getKey();
            notifyChannelOrderDidChange(clientChannel, mLatestOrderState);
        }
    }

    /**
     * The flag is set under the channel's monitor, and notify wakes the channel thread if it is
     * waiting. A thread busy sending still holds that monitor, so this call blocks until wait
     * releases it, and no change is missed.
     */
    private void notifyChannelSettingsDidChange(ChannelToClient channel) {
        synchronized (channel) {
            channel.setShouldSendSettings(true);
            channel.notify();
        }
    }

    /**
     * Replaces any update not yet sent, so a channel only ever sends the newest OrderInfo. Two
     * changes made before the channel thread wakes produce a single message carrying the second.
     */
    private void notifyChannelOrderDidChange(ChannelToClient channel, OrderInfo orderInfo) {
        synchronized (channel) {
            channel.setUpdatedOrderInfo(orderInfo);
            channel.notify();
        }
    }
    //endregion

    //region Server operations

    class ChannelToClient extends SocketProtocolChannel {
        /**
         * Pending work for this channel. The server's notify methods write it, and the channel
         * thread reads and clears it, both under this channel's monitor.
         */
        boolean mShouldSendSettings = false;
        OrderInfo mUpdatedOrderInfo;

        ChannelToClient(Socket socket, CommunicationProtocol communicationProtocol) {
            super(socket, communicationProtocol);
        }

        boolean shouldSendSettings() {
            return mShouldSendSettings;
        }

        void setShouldSendSettings(boolean mShouldSendSettings) {
            this.mShouldSendSettings = mShouldSendSettings;
        }

        OrderInfo getUpdatedOrderInfo() {
            return mUpdatedOrderInfo;
        }

        void setUpdatedOrderInfo(OrderInfo updatedOrderInfo) {
            this.mUpdatedOrderInfo = updatedOrderInfo;
        }

        /**
         * Narrows the base protocol to the CustomerDisplayProtocol given in createClientChannel.
         */
        @Override
        public CustomerDisplayProtocol getProtocol() {
            return (CustomerDisplayProtocol)super.getProtocol();
        }

        /**
         * Each connection starts with a handshake that is checked against the current order. A
         * non-empty target order id that differs from the current one aborts with an exception,
         * while an empty id is accepted for any order. Most requests then read exactly one
         * follow-up message and return, and the two activity requests read none.
         */
        @Override
        protected void performCommunication() throws Exception {
            CommunicationProtocol.Message firstMessage = readMessage();
            if (firstMessage == null) {
                throw new Exception("Received invalid message from client!");
            }

            if (!(firstMessage instanceof CustomerDisplayProtocol.HandshakeMessage)) {
                throw new Exception("Client's first message is not a handshake");
            }

            CustomerDisplayProtocol.HandshakeMessage handshakeMessage = (CustomerDisplayProtocol.HandshakeMessage)firstMessage;
            String targetOrderId = handshakeMessage.getTargetOrderId();
            if (!TextUtils.isEmpty(targetOrderId) && !targetOrderId.equals(getCurrentOrderMobileId())) {
                String errorMessage = String.format("Message was intended for a different order: %s, current order: %s", targetOrderId, getCurrentOrderMobileId());
                throw new Exception(errorMessage);
            }

            logMessage(String.format("Received message type: %s, target order: %s", handshakeMessage.getRequest().name(), targetOrderId));

            // The follow-up is cast to the type each request expects. A customer message with
            // neither a customer nor order customer info is ignored.
            if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.CUSTOMER) {
                CustomerDisplayProtocol.CustomerMessage customerMessage = (CustomerDisplayProtocol.CustomerMessage) readMessage();
                DBCustomer customer = customerMessage.getCustomer();
                DBOrder.OrderCustomerInfo orderCustomerInfo = customerMessage.getOrderCustomerInfo();
                if (customer != null || orderCustomerInfo != null) {
                    onCustomerInfoReceived(customer, orderCustomerInfo);
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.CONTACT_DETAILS) {
                CustomerDisplayProtocol.ContactDetailsMessage receiptOptionsMessage = (CustomerDisplayProtocol.ContactDetailsMessage) readMessage();
                if (receiptOptionsMessage != null) {
                    onReceiptOptionsReceived(receiptOptionsMessage.getOptions());
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.BUY_ITEM) {
                CustomerDisplayProtocol.BuyItemMessage buyItemMessage = (CustomerDisplayProtocol.BuyItemMessage) readMessage();
                if (buyItemMessage != null) {
                    onItemToBuyReceived(buyItemMessage);
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_SELECTED) {
                CustomerDisplayProtocol.DiscountInfoMessage discountSelectedMessage = (CustomerDisplayProtocol.DiscountInfoMessage) readMessage();
                if (discountSelectedMessage != null) {
                    onSelectedDiscountReceived(discountSelectedMessage);
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_UNSELECTED) {
                CustomerDisplayProtocol.DiscountInfoMessage discountSelectedMessage = (CustomerDisplayProtocol.DiscountInfoMessage) readMessage();
                if (discountSelectedMessage != null) {
                    onUnSelectedDiscountReceived(discountSelectedMessage);
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.SIGNATURE) {
                CustomerDisplayProtocol.SignatureMessage signatureMessage = (CustomerDisplayProtocol.SignatureMessage) readMessage();
                if (signatureMessage != null) {
                    onSignatureReceived(signatureMessage.getSignature());
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.WAIVER_SIGNATURE) {
                CustomerDisplayProtocol.WaiverSignatureMessage signatureMessage = (CustomerDisplayProtocol.WaiverSignatureMessage) readMessage();
                if (signatureMessage != null) {
                    onWaiverSignatureReceived(signatureMessage.getWaiverInfo());
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.TIPS) {
                CustomerDisplayProtocol.TipMessage tipsMessage = (CustomerDisplayProtocol.TipMessage) readMessage();
                // Tip and charity amounts must be finite and non-negative: NaN, infinity or -1 are
                // dropped, while 0 is posted.
                if (tipsMessage != null && isValidAmount(tipsMessage.getTip())) {
                    onTipsReceived(tipsMessage.getTip());
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.CHARITY) {
                CustomerDisplayProtocol.CharityMessage charityMessage = (CustomerDisplayProtocol.CharityMessage) readMessage();
                if (charityMessage != null && isValidAmount(charityMessage.getCharity())) {
                    onCharityReceived(charityMessage.getCharity());
                }
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_IN_PROGRESS) {
                onUserActivityStatusChanged(false);
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_CANCELLED) {
                onUserActivityStatusChanged(true);
            } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.PROMO_CAMPAIGNS) {
                // The client sends the campaign version it holds. The list is loaded only when
                // that differs from the table version; otherwise null is sent along with the
                // current version. Example: a client at 7 with the table at 7 gets no list, and a
                // client at 6 gets the campaigns and version 7.
                CustomerDisplayProtocol.PromoCampaignsRequestMessage requestMessage = (CustomerDisplayProtocol.PromoCampaignsRequestMessage) readMessage();
                List<DBAdvertisements> campaigns = null;
                Long currentVersion = DBTableVersion.getVersionForEntity(DBAdvertisements.class);
                if (!Objects.equals(requestMessage.getVersion(), currentVersion)) {
                    campaigns = DBAdvertisements.currentPromoCampaigns();
                }
                CustomerDisplayProtocol.PromoCampaignsMessage responseMessage = new CustomerDisplayProtocol.PromoCampaignsMessage(campaigns, currentVersion);
                sendMessage(responseMessage);
            } else {
                // Any other request makes this channel a long-lived subscriber registered with
                // this thread. The loop below ends only through an exception, such as the
                // interrupt from unregister or stop waking wait, or a failed send.
                registerClientChannel(this, Thread.currentThread());

                while (true) {
                    // Checking and waiting inside the same monitor the notifiers use means a
                    // change made during sending is not lost: the notifier blocks until wait
                    // releases the monitor, and its notify then wakes this loop.
                    synchronized (this) {
                        if (shouldSendSettings()) {
                            // Settings are rebuilt from the database each time, so they carry
                            // current values, and they always go out before any pending order
                            // update.
                            CustomerDisplayProtocol.SettingsMessage.CustomerDisplaySettings settings = new CustomerDisplayProtocol.SettingsMessage.CustomerDisplaySettings();
                            settings.loyaltyDuration = DBCustomerDisplay.getLoyaltyDuration();
                            settings.fontScaleValue = DBCustomerDisplay.getFontScaleId();
                            settings.showPrintReceiptButton = DBCustomerDisplay.getPrintReceiptButtonEnabled();
                            settings.showLoyaltyPointsBalance = DBCustomerDisplay.shouldShowLoyaltyPointsBalance();
                            CustomerDisplayProtocol.SettingsMessage settingsMessage = new CustomerDisplayProtocol.SettingsMessage(DBCustomerDisplay.currentDisplay(), DBCompany.currentCompany(), settings);
                            sendMessage(settingsMessage);
                            mShouldSendSettings = false;
                        }

                        if (getUpdatedOrderInfo() != null) {
                            CustomerDisplayProtocol.OrderUpdateMessage orderUpdateMessage = new CustomerDisplayProtocol.OrderUpdateMessage(getUpdatedOrderInfo());
                            sendMessage(orderUpdateMessage);
                            // Cleared after sending, so the next wake-up sends nothing unless a
                            // newer update was queued.
                            setUpdatedOrderInfo(null);
                        }

                        Log.v("SocketCommunication", "Waiting for order change...");
                        this.wait();
                        Log.v("SocketCommunication", "Data did change");
                    }
                }
            }
        }

        @Override
        protected void sendMessage(CommunicationProtocol.Message message) throws Exception {
            logMessage("Sending message to client: " + message.getClass().getSimpleName());
            super.sendMessage(message);
        }

        /**
         * Removes this channel from the subscriber map; for channels that never registered the
         * call has no effect.
         */
        @Override
        protected void onDisconnect() {
            unregisterClientChannel(this);
        }
    }

    /**
     * Adds the customer id only when the customer has a mobile id, and adds the order customer
     * info whenever it is present.
     */
    public synchronized void onCustomerInfoReceived(DBCustomer customer, DBOrder.OrderCustomerInfo orderCustomerInfo) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE");
        if (customer != null && customer.mobileId != null) {
            intent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_ID_KEY", customer.getId());
        }
        if (orderCustomerInfo != null) {
            intent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY", orderCustomerInfo);
        }
        postStickyIntent(intent);
    }

    private synchronized void onReceiptOptionsReceived(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE");
        intent.putExtra("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY", options);
        postStickyIntent(intent);
    }

    /**
     * The source option is chosen in order of precedence: a non-empty advertisement id, which
     * Integer.parseInt requires to be numeric text, marks an advertisement item; failing that, the
     * client's item source is used; failing both, impulse buy. Likewise a non-zero product id wins
     * over the SKU, and with neither the intent carries no item key.
     */
    private synchronized void onItemToBuyReceived(CustomerDisplayProtocol.BuyItemMessage itemMessage) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE");
        if (!TextUtils.isEmpty(itemMessage.getAdvertisementId())) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY", Integer.parseInt(itemMessage.getAdvertisementId()));
            intent.putExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", DBOrderItem.ItemSource.Advertisement.getValue());
        } else if (itemMessage.getItemSource() != null) {
            intent.putExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", itemMessage.getItemSource().intValue());
        } else {
            intent.putExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", DBOrderItem.ItemSource.ImpulseBuy.getValue());
        }

        if (itemMessage.getProductId() != 0) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY", itemMessage.getProductId());
        } else if (!TextUtils.isEmpty(itemMessage.getProductSku())) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY", itemMessage.getProductSku());
        }

        postStickyIntent(intent);
    }

    /**
     * Discount ids that fail the entity id check are dropped without a broadcast, both here and in
     * the unselect handler below.
     */
    private synchronized void onSelectedDiscountReceived(CustomerDisplayProtocol.DiscountInfoMessage discountMessage) {
        if (!SyncableEntity.isValidEntityId(discountMessage.getDiscountId())) {
            return;
        }

        Intent intent = new Intent("CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE")
                .putExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", discountMessage.getDiscountId());

        postStickyIntent(intent);
    }

    private synchronized void onUnSelectedDiscountReceived(CustomerDisplayProtocol.DiscountInfoMessage discountMessage) {
        if (!SyncableEntity.isValidEntityId(discountMessage.getDiscountId())) {
            return;
        }

        Intent intent = new Intent("CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE")
                .putExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", discountMessage.getDiscountId());

        postStickyIntent(intent);
    }

    private synchronized void onSignatureReceived(String signatureImage) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE");
        intent.putExtra("CUSTOMER_DISPLAY_SIGNATURE_KEY", signatureImage);
        postStickyIntent(intent);
    }

    private synchronized void onWaiverSignatureReceived(WaiverInfo waiverInfo) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE");
        intent.putExtra("CUSTOMER_DISPLAY_WAIVER_INFO_KEY", waiverInfo);
        postStickyIntent(intent);
    }

    /**
     * Waiver data sent to clients with each OrderInfo. Unlike the payment fields,
     * resetPaymentState leaves it in place.
     */
    private WaiverInfo mWaiverInfo;

    /**
     * Records the customer's tip with null tips info and sends the updated state to clients before
     * posting the intent for the register.
     */
    public synchronized void onTipsReceived(double tipAmount) {
        updateTipState(null, tipAmount);

        Intent intent = new Intent("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");
        intent.putExtra("CUSTOMER_DISPLAY_TIP_KEY", tipAmount);
        postStickyIntent(intent);
    }

    /**
     * Unlike tips, the charity amount is only posted; no client update is sent.
     */
    public synchronized void onCharityReceived(double charityAmount) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_CHARITY_DID_ARRIVE");
        intent.putExtra("CUSTOMER_DISPLAY_CHARITY_KEY", charityAmount);
        postStickyIntent(intent);
    }

    private static boolean isValidAmount(double amount) {
        return !Double.isNaN(amount) && !Double.isInfinite(amount) && amount >= 0;
    }

    /**
     * When canceled is true the cancelled action is posted, otherwise the in-progress one.
     */
    private synchronized void onUserActivityStatusChanged(boolean canceled) {
        final String action = canceled ? "CUSTOMER_DISPLAY_ACTIVITY_CANCELLED" : "CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS";
        postStickyIntent(new Intent(action));
    }
    //endregion
}
