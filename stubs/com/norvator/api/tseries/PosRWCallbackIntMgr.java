// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): keeps the registered
// read/write callbacks.
package com.norvator.api.tseries;

import java.util.ArrayList;
import java.util.List;

public class PosRWCallbackIntMgr {
    private static PosRWCallbackIntMgr sInstance;
    private final List<CallbackInt> mListeners = new ArrayList<>();

    public static synchronized PosRWCallbackIntMgr getInstance() {
        if (sInstance == null) {
            sInstance = new PosRWCallbackIntMgr();
        }
        return sInstance;
    }

    public synchronized void addListener(CallbackInt callback) {
        if (!mListeners.contains(callback)) {
            mListeners.add(callback);
        }
    }

    public synchronized boolean removeListener(CallbackInt callback) {
        return mListeners.remove(callback);
    }

    public synchronized boolean removeListener(int id) {
        for (CallbackInt callback : mListeners) {
            if (callback.getId() == id) {
                return mListeners.remove(callback);
            }
        }
        return false;
    }
}
