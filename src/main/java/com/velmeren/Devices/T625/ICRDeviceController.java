package com.velmeren.Devices.T625;

import android.content.Context;

import com.norvator.api.tseries.NorvaTor;

/**
 * The built-in T625 printer of iCR terminals, shared by everything that prints on it. It is
 * opened once and released when its printer closes; a printer left in an unknown state by a
 * failed job is opened again before the next one.
 */
public class ICRDeviceController {

    private static ICRDeviceController sInstance;

    private Context mContext;
    private NorvaTor mNorvaTor;
    private boolean mIsResetNeeded = false;

    public static synchronized ICRDeviceController getInstance() {
        if (sInstance == null) {
            sInstance = new ICRDeviceController();
        }
        return sInstance;
    }

    public synchronized void initDevice(Context context) {
        mContext = context;
        if (mNorvaTor == null) {
            mNorvaTor = new NorvaTor(context);
            mNorvaTor.initialize();
        }
        mIsResetNeeded = false;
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

    // Marks the printer to be opened again before the next job.
    public synchronized void setResetNeeded() {
        mIsResetNeeded = true;
    }

    public synchronized void resetIfNeeded() {
        if (!mIsResetNeeded || mContext == null) {
            return;
        }
        releaseDevice();
        initDevice(mContext);
    }
}
