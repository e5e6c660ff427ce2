/*
 * Bound service that drives the customer display's connection to the register through the
 * CustomerDisplayClient singleton. On creation it registers for the client's connection broadcasts
 * and the display settings change, then starts the update channel. Each broadcast moves a
 * three-value state, and a dropped or failed connection schedules another attempt on the
 * main-thread handler. Listeners added through the binder are told of each state change;
 * destroying the service unregisters, cancels pending retries and stops the client.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the customer display subscribed to the register: it opens CustomerDisplayClient's update
 * channel while bound, reconnects after a failure and tells its listeners when the connection
 * state changes.
 */
public class DisplayNetworkingService extends Service {

    /**
     * Values returned by getState; listeners must read it after onConnectionStateChanged, because
     * the callback carries no argument.
     */
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Wait between a dropped or failed connection and the next attempt.
     */
    private static final long RECONNECT_DELAY_MS = 3000;

    public interface EventListener {
        void onConnectionStateChanged();

        void onServerListReceived(List<String> ipAddresses);
    }

    public class DisplayConnectionBinder extends Binder {
        public DisplayNetworkingService getConnectionService() {
            return DisplayNetworkingService.this;
        }
    }

    /**
     * Returned by onBind for every binding; getConnectionService gives the bound client direct
     * access to this instance.
     */
    private final IBinder mBinder = new DisplayConnectionBinder();
    private final List<EventListener> mListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so retries and the connect they run happen on the UI thread; it
     * holds only retry callbacks, which is why clearing all its messages cancels them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_CONNECTING;

    public static void bindToService(Context context, ServiceConnection connection) {
        if (context == null) {
            return;
        }
        // BIND_AUTO_CREATE creates the service on the first bind, which runs onCreate and starts
        // connecting.
        context.bindService(new Intent(context, DisplayNetworkingService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindFromService(Context context, ServiceConnection connection) {
        if (context == null) {
            return;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound; that
        // case is ignored, so unbinding twice is harmless.
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // was not bound
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BroadcastManager.observeBroadcasts(true, mConnectionReceiver,
                CustomerDisplayClient.CDC_CONNECTION_SUCCESS, CustomerDisplayClient.CDC_CONNECTION_ERROR,
                CustomerDisplayClient.CDC_DISCONNECTED, DBCustomerDisplay.CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE);
        connect();
    }

    @Override
    public void onDestroy() {
        BroadcastManager.observeBroadcasts(false, mConnectionReceiver,
                CustomerDisplayClient.CDC_CONNECTION_SUCCESS, CustomerDisplayClient.CDC_CONNECTION_ERROR,
                CustomerDisplayClient.CDC_DISCONNECTED, DBCustomerDisplay.CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE);
        // Drops a pending retry so connect cannot run after the client has been stopped.
        mHandler.removeCallbacksAndMessages(null);
        CustomerDisplayClient.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int getState() {
        return mState;
    }

    public void addListener(EventListener listener) {
        // Adding the same listener twice is a no-op, so it is notified once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    private void connect() {
        // Cancels any scheduled retry first, so a direct connect and a delayed one never both run.
        mHandler.removeCallbacksAndMessages(null);
        CustomerDisplayClient.getInstance().startGettingUpdates();
    }

    private void setState(int state) {
        // Repeated broadcasts of the same state do not notify listeners again.
        if (mState == state) {
            return;
        }
        mState = state;
        // Iterates over a copy so a listener may add or remove listeners from inside its callback.
        for (EventListener listener : new ArrayList<>(mListeners)) {
            listener.onConnectionStateChanged();
        }
    }

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CustomerDisplayClient.CDC_CONNECTION_SUCCESS.equals(action)) {
                setState(STATE_CONNECTED);
            } else if (DBCustomerDisplay.CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE.equals(action)) {
                // The server address or port changed: connect anew.
                CustomerDisplayClient.getInstance().stop();
                setState(STATE_CONNECTING);
                connect();
            } else if (!CustomerDisplayClient.getInstance().isGettingUpdates()) {
                setState(STATE_DISCONNECTED);
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(DisplayNetworkingService.this::connect, RECONNECT_DELAY_MS);
            }
        }
    };
}
