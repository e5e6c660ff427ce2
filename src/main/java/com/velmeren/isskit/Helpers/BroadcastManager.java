package com.velmeren.isskit.Helpers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's local broadcast bus. Receivers observe actions; a broadcast is delivered on the main
 * thread to the receivers of its action. A sticky broadcast is also kept (per action, in order)
 * and handed to each receiver that starts observing the action later, until it is cleared.
 */
public class BroadcastManager {

    private static final Map<String, List<BroadcastReceiver>> sReceivers = new HashMap<>();
    private static final Map<String, List<Intent>> sStickyIntents = new HashMap<>();
    private static final Set<String> sPendingEntityChanges = new HashSet<>();
    /** Entity changes that came while a sync's transaction was open; guarded by sPendingEntityChanges. */
    private static final Set<String> sHeldEntityChanges = new HashSet<>();
    private static int sOpenSyncTransactions;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void observeBroadcast(boolean observe, String action, BroadcastReceiver receiver) {
        synchronized (sReceivers) {
            List<BroadcastReceiver> receivers = sReceivers.get(action);
            if (observe) {
                if (receivers == null) {
                    receivers = new ArrayList<>();
                    sReceivers.put(action, receivers);
                }
                if (!receivers.contains(receiver)) {
                    receivers.add(receiver);
                }
            } else if (receivers != null) {
                receivers.remove(receiver);
            }
        }
    }

    public static void observeBroadcasts(boolean observe, BroadcastReceiver receiver, Object... actions) {
        for (Object action : actions) {
            observeBroadcast(observe, String.valueOf(action), receiver);
        }
    }

    /** Observes the action and, when observing starts, delivers the kept sticky intents to the receiver. */
    public static void observeStickyBroadcast(boolean observe, String action, final BroadcastReceiver receiver) {
        observeBroadcast(observe, action, receiver);
        if (!observe) {
            return;
        }
        List<Intent> intents;
        synchronized (sStickyIntents) {
            List<Intent> kept = sStickyIntents.get(action);
            intents = kept != null ? new ArrayList<>(kept) : new ArrayList<Intent>();
        }
        for (final Intent intent : intents) {
            runOnMainThread(() -> receiver.onReceive(ActivityManagerBase.getApplicationContext(), intent));
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (sReceivers) {
            for (List<BroadcastReceiver> receivers : sReceivers.values()) {
                receivers.remove(receiver);
            }
        }
    }

    /** Delivers the intent later on the main thread. */
    public static void sendBroadcast(final Intent intent) {
        sMainHandler.post(() -> deliver(intent));
    }

    /** Delivers the intent now when called on the main thread, else posts it there. */
    public static void sendBroadcastOnMainThread(final Intent intent) {
        runOnMainThread(() -> deliver(intent));
    }

    public static void sendStickyBroadcast(Intent intent) {
        synchronized (sStickyIntents) {
            List<Intent> intents = sStickyIntents.get(intent.getAction());
            if (intents == null) {
                intents = new ArrayList<>();
                sStickyIntents.put(intent.getAction(), intents);
            }
            intents.add(intent);
        }
        sendBroadcast(intent);
    }

    /** The kept sticky intents of the action (the kept list itself), or null. */
    public static List<Intent> stickyBroadcastIntentsFor(String action) {
        synchronized (sStickyIntents) {
            return sStickyIntents.get(action);
        }
    }

    public static void clearStickyBroadcast(String action) {
        synchronized (sStickyIntents) {
            sStickyIntents.remove(action);
        }
    }

    public static void clearAllStickyBroadcastsWithPrefix(String prefix) {
        synchronized (sStickyIntents) {
            Iterator<String> iterator = sStickyIntents.keySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().startsWith(prefix)) {
                    iterator.remove();
                }
            }
        }
    }

    /** Same event name as SyncableEntity.getDataDidChangeEventName. */
    private static String dataDidChangeEventName(Class entityClass) {
        return String.format("%s_%s", entityClass.getName(), "DATA_DID_CHANGE_EVENT");
    }

    public static void broadcastEntityChanges(Class entityClass) {
        sendBroadcast(new Intent(dataDidChangeEventName(entityClass)));
    }

    /** Like broadcastEntityChanges, but one broadcast stands for every call made before it is delivered. */
    public static void broadcastEntityChangesCoalesced(Class entityClass) {
        final String action = dataDidChangeEventName(entityClass);
        synchronized (sPendingEntityChanges) {
            if (!sPendingEntityChanges.add(action)) {
                return;
            }
        }
        sMainHandler.post(() -> deliverEntityChange(action));
    }

    private static void deliverEntityChange(String action) {
        synchronized (sPendingEntityChanges) {
            // A sync posts its changes from inside the transaction that stores them: receivers
            // reading before the commit would see the old rows, so the change waits for the commit.
            if (sOpenSyncTransactions > 0) {
                sHeldEntityChanges.add(action);
                return;
            }
            sPendingEntityChanges.remove(action);
        }
        deliver(new Intent(action));
    }

    /** A sync task tells when the transaction that stores its reply opens and ends. */
    public static void setSyncTransactionOpen(boolean open) {
        List<String> held;
        synchronized (sPendingEntityChanges) {
            sOpenSyncTransactions += open ? 1 : -1;
            if (sOpenSyncTransactions > 0) {
                return;
            }
            held = new ArrayList<>(sHeldEntityChanges);
            sHeldEntityChanges.clear();
        }
        for (String action : held) {
            sMainHandler.post(() -> deliverEntityChange(action));
        }
    }

    /** Asks the current activity (RUNTIME_PERMISSION_REQUEST) for the permissions. */
    public static void requestPermissions(int requestCode, String... permissions) {
        sendBroadcast(permissionRequestIntent(requestCode, permissions));
    }

    /** As requestPermissions; propagate comes back as PROPAGATE_EVENT with the result. */
    public static void requestPermissions(int requestCode, String[] permissions, boolean propagate) {
        sendBroadcast(permissionRequestIntent(requestCode, permissions).putExtra("PROPAGATE_EVENT", propagate));
    }

    private static Intent permissionRequestIntent(int requestCode, String[] permissions) {
        Intent intent = new Intent("RUNTIME_PERMISSION_REQUEST");
        intent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestCode);
        intent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
        return intent;
    }

    private static void deliver(Intent intent) {
        List<BroadcastReceiver> receivers;
        synchronized (sReceivers) {
            List<BroadcastReceiver> registered = sReceivers.get(intent.getAction());
            if (registered == null || registered.isEmpty()) {
                return;
            }
            receivers = new ArrayList<>(registered);
        }
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(ActivityManagerBase.getApplicationContext(), intent);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
