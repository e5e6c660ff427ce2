package com.velmeren.Devices.T625;

import android.content.Context;

import com.norvator.api.tseries.NorvaTor;

/**
 * The built-in T625 printer of iCR terminals, shared by everything that prints on it. It is
 * opened once and released when its printer closes. The printer keeps the font, scale and
 * alignment a job set, so each job starts from the defaults again.
 */
public class ICRDeviceController {

    private static ICRDeviceController sInstance;

    private NorvaTor mNorvaTor;

    public static synchronized ICRDeviceController getInstance() {
        if (sInstance == null) {
            sInstance = new ICRDeviceController();
        }
        return sInstance;
    }

    public synchronized void initDevice(Context context) {
        if (mNorvaTor == null) {
            mNorvaTor = new NorvaTor(context);
            mNorvaTor.initialize();
        }
    }

    public synchronized void releaseDevice() {
        if (mNorvaTor != null) {
            mNorvaTor.stopReadNotify();
            mNorvaTor.release();
            mNorvaTor = null;
        }
    }

    public synchronized NorvaTor getNorvaTor() {
        return mNorvaTor;
    }

    // Left-aligned (512), regular font and scale: what a receipt's lines start from.
    public synchronized void resetIfNeeded() {
        if (mNorvaTor == null) {
            return;
        }
        mNorvaTor.setPrintFont(0);
        mNorvaTor.setPrintCharacterScale(0, 0);
        mNorvaTor.setPrintFormat(512);
    }
}
