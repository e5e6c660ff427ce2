/*
 * Runs one kitchen display screen. It shows either a KitchenDisplayOrdersFragment with the order
 * list or, when the current device is an order-ready display, a preparing/ready board. Register
 * messages arrive as broadcasts. Order lists and updates go to the orders fragment. Board messages
 * are merged into mBoard by applyBoardUpdate and then redrawn. Connection broadcasts drive the
 * status line, the address entry and a delayed reconnect on the main-thread handler. Key presses
 * on the focused root view become bump bar commands for the orders fragment.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol.OrderReadyStatusMessage.BoardEntry;
import com.velmeren.R;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The kitchen display device's module: the orders the registers send (KitchenDisplayOrdersFragment),
 * the connection to the registers (reconnecting after a failure) and the register address entry,
 * and the bump bar keys. A display in the order-ready role shows the board of orders being
 * prepared and ready instead.
 */
public class KitchenDisplayFragment extends ModuleDetailFragment implements KitchenDisplayOrdersFragment.EventListener {

    /**
     * The wait between a connection error and the next attempt to reopen communication.
     */
    private static final long RECONNECT_DELAY_MS = 5000;

    /**
     * Created with this fragment and kept across view rebuilds. The receivers and the bump bar
     * keys all talk to this one instance.
     */
    private final KitchenDisplayOrdersFragment mOrdersFragment = new KitchenDisplayOrdersFragment();
    /**
     * Holds only the pending reconnect, so removeCallbacksAndMessages(null) can clear it
     * wholesale.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mQueueTextView;
    private TextView mConnectionStatusTextView;
    private EditText mServerAddressEditText;
    private View mServerAddressLayout;
    private ListView mPreparingListView;
    private ListView mReadyListView;
    /** The order-ready board by order mobile id, in arrival order. */
    private final Map<String, BoardEntry> mBoard = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kitchen_display_module, container, false);

        mQueueTextView = view.findViewById(R.id.queue_text_view);
        mConnectionStatusTextView = view.findViewById(R.id.connection_status_text_view);
        mServerAddressLayout = view.findViewById(R.id.server_address_layout);
        mServerAddressEditText = view.findViewById(R.id.server_address_edit_text);
        mPreparingListView = view.findViewById(R.id.preparing_list_view);
        mReadyListView = view.findViewById(R.id.ready_list_view);

        DBKitchenDisplayDevice device = DBKitchenDisplayDevice.currentDisplayDevice();
        // With no current device, the screen acts as a normal display. The role is read once per
        // view creation, so a change of role shows only after the view is rebuilt.
        boolean isOrderReadyBoard = device != null && device.isOrderReadyDisplay();
        view.findViewById(R.id.order_ready_board_layout).setVisibility(isOrderReadyBoard ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.orders_container).setVisibility(isOrderReadyBoard ? View.GONE : View.VISIBLE);

        Button connectButton = view.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(v -> onConnectButtonPressed());
        Button searchButton = view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> KitchenDisplayClient.getInstance().searchForAvailableServers());

        // Focusable in touch mode, so the root view can hold focus and receive the bump bar's key
        // events. onViewCreated requests that focus.
        view.setFocusableInTouchMode(true);
        // Only key-down is handled, so one press runs one command instead of two. Returning false
        // lets keys that match no command pass on.
        view.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && onBumpBarKey(event));

        mOrdersFragment.setListener(this);
        // The orders fragment is placed on a fresh creation, or whenever this instance is not yet
        // added. A restored view therefore does not replace a fragment that is already attached.
        if (savedInstanceState == null || !mOrdersFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.orders_container, mOrdersFragment)
                    .commit();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
        invalidateServerAddressLayout();
        // Opening the view asks the client to reopen its update connection. Activation, a connect
        // press and a successful search do the same.
        KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending reconnect so it cannot fire after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onActivated() {
        super.onActivated();
        KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
    }

    @Override
    protected void observeBroadcasts(boolean observing) {
        super.observeBroadcasts(observing);
        // Each receiver clears its own sticky event when it runs, so one message is handled once
        // even if observation is switched off and on again.
        BroadcastManager.observeStickyBroadcast(observing, OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE, mOrderListReceiver);
        BroadcastManager.observeStickyBroadcast(observing, OrderInfo.EXPEDITOR_DISPLAY_ORDER_INFO_DID_ARRIVE, mOrderUpdateReceiver);
        BroadcastManager.observeStickyBroadcast(observing, KitchenDisplayProtocol.OrderReadyStatusMessage.BOARD_DID_ARRIVE_EVENT, mBoardReceiver);
        BroadcastManager.observeBroadcasts(observing, mConnectionReceiver,
                KitchenDisplayClient.KDC_CONNECTION_SUCCESS, KitchenDisplayClient.KDC_CONNECTION_ERROR,
                KitchenDisplayClient.KDC_DID_START_SEARCH_FOR_SERVER, KitchenDisplayClient.KDC_SEARCH_FOR_SERVERS_SUCCEEDED);
    }

    @Override
    public void updateQueueCount(String queueText) {
        // The view may not exist yet when the orders fragment reports a count.
        if (mQueueTextView != null) {
            mQueueTextView.setText(queueText);
        }
    }

    private void onConnectButtonPressed() {
        String address = mServerAddressEditText.getText().toString().trim();
        // An empty or all-space address is ignored and nothing is stored.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        DBKitchenDisplay.setServerName(address, address);
        hideKeyboard();
        // The address entry is re-checked after storing, so it hides once getServerIPAddresses is
        // no longer empty. The client then reopens communication.
        invalidateServerAddressLayout();
        KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
    }

    /** The address entry shows while no register is known. */
    private void invalidateServerAddressLayout() {
        // Null until onCreateView has run.
        if (mServerAddressLayout != null) {
            mServerAddressLayout.setVisibility(DBKitchenDisplay.getServerIPAddresses().isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean onBumpBarKey(KeyEvent event) {
        // The key's character is upper-cased, so 'b' and 'B' give the same symbol.
        String symbol = String.valueOf((char) event.getUnicodeChar()).toUpperCase();
        for (DBKitchenDisplay.BumpBarCommand command : DBKitchenDisplay.BumpBarCommand.values()) {
            if (command.getCommandSymbol().equals(symbol)) {
                // The first command whose symbol matches wins. A numeric command also receives the
                // symbol itself, such as "3"; every other command receives null.
                mOrdersFragment.processBumpBarCommand(command, command.isNumeric() ? symbol : null);
                return true;
            }
        }
        return false;
    }

    /**
     * A full snapshot replaces the board; otherwise each entry replaces the order's entry, and a
     * removed one (status REMOVED or a board removal) leaves the board.
     */
    static void applyBoardUpdate(Map<String, BoardEntry> board, List<BoardEntry> entries, boolean isFullSnapshot) {
        // Clearing first means an order missing from a snapshot leaves the board even without a
        // removal entry.
        if (isFullSnapshot) {
            board.clear();
        }
        // Example: from {o1 preparing, o2 ready}, the delta [o2 REMOVED, o3 preparing] gives {o1,
        // o3}, and the snapshot [o3] gives {o3}. A LinkedHashMap keeps a key's first position when
        // it is put again, so a status change leaves the order in its place.
        for (BoardEntry entry : entries) {
            if (entry.status == BoardEntry.STATUS_REMOVED || entry.isBoardRemove) {
                board.remove(entry.orderMobileId);
            } else {
                board.put(entry.orderMobileId, entry);
            }
        }
    }

    private void invalidateBoard() {
        // A board message can arrive while the view is gone. mBoard is still updated and is shown
        // at the next redraw.
        if (mPreparingListView == null || getView() == null) {
            return;
        }
        List<String> preparing = new ArrayList<>();
        List<String> ready = new ArrayList<>();
        // Entries keep board order. READY goes to the ready list; any other status goes to
        // preparing.
        for (BoardEntry entry : mBoard.values()) {
            (entry.status == BoardEntry.STATUS_READY ? ready : preparing).add(entry.getNormalizedOrderNumber());
        }
        // Fresh adapters are built on each redraw, replacing both lists wholesale.
        mPreparingListView.setAdapter(new ArrayAdapter<>(getView().getContext(), android.R.layout.simple_list_item_1, preparing));
        mReadyListView.setAdapter(new ArrayAdapter<>(getView().getContext(), android.R.layout.simple_list_item_1, ready));
    }

    private final BroadcastReceiver mBoardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(KitchenDisplayProtocol.OrderReadyStatusMessage.BOARD_DID_ARRIVE_EVENT);
            KitchenDisplayProtocol.OrderReadyStatusMessage message = (KitchenDisplayProtocol.OrderReadyStatusMessage)
                    intent.getSerializableExtra(KitchenDisplayProtocol.OrderReadyStatusMessage.BOARD_MESSAGE_KEY);
            // A broadcast without a message leaves the board unchanged.
            if (message != null) {
                applyBoardUpdate(mBoard, message.getEntries(), message.isFullSnapshot());
                invalidateBoard();
            }
        }
    };

    private void setConnectionStatus(String status) {
        if (mConnectionStatusTextView != null) {
            mConnectionStatusTextView.setText(status);
        }
    }

    private final BroadcastReceiver mOrderListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE);
            // Full order lists and updates use the same extra key, and both reach
            // onOrderInfoReceived. Only the event name tells them apart.
            KitchenDisplayProtocol.OrderListMessage message =
                    (KitchenDisplayProtocol.OrderListMessage) intent.getSerializableExtra("KITCHEN_DISPLAY_ORDER_INFO_KEY");
            if (message != null) {
                mOrdersFragment.onOrderInfoReceived(message.getOrderInfos());
            }
        }
    };

    private final BroadcastReceiver mOrderUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(OrderInfo.EXPEDITOR_DISPLAY_ORDER_INFO_DID_ARRIVE);
            KitchenDisplayProtocol.OrderUpdateMessage message =
                    (KitchenDisplayProtocol.OrderUpdateMessage) intent.getSerializableExtra("KITCHEN_DISPLAY_ORDER_INFO_KEY");
            if (message != null) {
                // The update entries are copied into a new List<OrderInfo> before being handed on.
                List<OrderInfo> orderInfos = new ArrayList<>(message.getOrderUpdatesInfos());
                mOrdersFragment.onOrderInfoReceived(orderInfos);
            }
        }
    };

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every event, but only the two connection messages show it.
            String address = intent.getStringExtra("address");
            if (KitchenDisplayClient.KDC_CONNECTION_SUCCESS.equals(action)) {
                setConnectionStatus(LocalizationManager.getString(R.string.kitchen_display_connected_to, address));
            } else if (KitchenDisplayClient.KDC_CONNECTION_ERROR.equals(action)) {
                setConnectionStatus(LocalizationManager.getString(R.string.kitchen_display_connection_lost, address));
                // The client leaves reconnecting to whoever hears the error.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(() -> KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication(), RECONNECT_DELAY_MS);
            } else if (KitchenDisplayClient.KDC_DID_START_SEARCH_FOR_SERVER.equals(action)) {
                setConnectionStatus(LocalizationManager.getString(R.string.kitchen_display_searching_registers));
            } else if (KitchenDisplayClient.KDC_SEARCH_FOR_SERVERS_SUCCEEDED.equals(action)) {
                List<String> servers = intent.getStringArrayListExtra(KitchenDisplayClient.KDC_SERVER_LIST_KEY);
                if (servers != null) {
                    for (String server : servers) {
                        // Only servers with no stored name are stored, with the server value in
                        // both arguments. Servers already known are left as they are.
                        if (DBKitchenDisplay.getServerName(server) == null) {
                            DBKitchenDisplay.setServerName(server, server);
                        }
                    }
                }
                // The count shows 0 when the list extra is missing.
                setConnectionStatus(LocalizationManager.getString(R.string.kitchen_display_registers_found, servers == null ? 0 : servers.size()));
                invalidateServerAddressLayout();
                // After the address entry is re-checked, the client reopens communication using
                // what is now stored.
                KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
            }
        }
    };
}
