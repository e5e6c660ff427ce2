/*
 * Reads bytes from a peripheral's connector on a background thread and hands each chunk to
 * listeners. Set a connector with setConnector before startReadNotify; the read thread keeps the
 * port id and connector it was started with. Each chunk goes to onDataReceived, which sends system
 * frames to the system listener (falling back to the data listener) and all other frames to the
 * data listener. Callback objects are registered in the shared PosRWCallbackIntMgr singleton, not
 * in this instance.
 */
package com.norvator.api.tseries.base;

import android.util.Log;

import com.norvator.api.tseries.CallbackInt;
import com.norvator.api.tseries.PosRWCallbackInt;
import com.norvator.api.tseries.PosRWCallbackIntMgr;
import com.norvator.api.tseries.connector.BleConnector;
import com.norvator.api.tseries.connector.ComConnector;
import com.norvator.api.tseries.connector.IConnector;
import com.norvator.api.tseries.connector.USBConnector;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

public class BasePosPeripheral {

    private static final String TAG = "TSeriesAPI-" + BasePosPeripheral.class.getSimpleName();

    protected int mPortId;
    protected String mDeviceCategory;
    protected IConnector mConnector;
    protected OnDataReceivedListener mDataReceivedListener;
    protected OnSysDataReceivedListener mSysDataReceivedListener;

    /**
     * Holds the last started reader; stopReadNotify interrupts it but keeps the reference.
     */
    protected Thread mReadThread = null;

    public interface OnDataReceivedListener {
        /**
         * The boolean returned is ignored by onDataReceived in this class.
         */
        boolean onDataReceived( int portId, byte[] buffer, int size);
    }

    /**
     * Handle the API for sys internal use, just override this interface and receive sys data.
     */
    public interface OnSysDataReceivedListener {
        boolean onSysDataReceived(int portId, byte[] buffer, int size);
    }

    public BasePosPeripheral() {

    }

    public BasePosPeripheral(String deviceCategory, int portId) {
        setDeviceCategory(deviceCategory);
        setPortId(portId);
    }

    public void initialize(){

    }

    public void release(){

    }

    public void setConnector(IConnector conn) {
        this.mConnector = conn;
    }

    public IConnector getConnector() { return mConnector; }

    public int getPortId() {
        return mPortId;
    }

    public void setPortId(int portId) { this.mPortId = portId; }

    public String getDeviceCategory() {
        return mDeviceCategory;
    }

    public void setDeviceCategory(String deviceCategory) {
        this.mDeviceCategory = deviceCategory;
    }

    /**
     * A new ReadThread copies the current port id and connector, so later setPortId or
     * setConnector calls do not reach a running thread. With no connector set, the new thread
     * fails on its first call.
     */
    public void startReadNotify() {
        stopReadNotify();
        mReadThread = new ReadThread(getPortId(), getConnector());
        mReadThread.start();
    }

    /**
     * Only interrupts and does not wait; the thread ends at its next loop check, or at once if it
     * is sleeping.
     */
    public void stopReadNotify() {
        if(mReadThread != null) {
            mReadThread.interrupt();
        }
    }

    /**
     * Only PosRWCallbackInt instances are forwarded to the shared manager; any other callback is
     * ignored.
     */
    public void addListener(CallbackInt callback) {
        if (callback instanceof PosRWCallbackInt) {
            PosRWCallbackIntMgr.getInstance().addListener(callback);
        }
    }

    /**
     * Returns false for other callback types without asking the manager.
     */
    public boolean removeListener(CallbackInt callback) {
        if (callback instanceof PosRWCallbackInt) {
            return PosRWCallbackIntMgr.getInstance().removeListener(callback);
        }
        return false;
    }

    public boolean removeListener(int id) {
        return PosRWCallbackIntMgr.getInstance().removeListener(id);
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setOnSysDataReceivedListener(OnSysDataReceivedListener listener) { mSysDataReceivedListener = listener; }

    /**
     * Frames starting with bytes 0x37 0x31, or with byte 0x85, count as system data. Example: a
     * one-byte frame {0x37} fails the size check and is not 0x85, so it reaches the data listener.
     */
    public void onDataReceived( int portId, byte[] buffer, int size){
        // System interface, in class BasePosPeripheral, do system interface(OnSysDataReceivedListener).
        if (size > 1 && buffer[0] == 0x37 && buffer[1] == 0x31 ) {
            if (mSysDataReceivedListener != null) {
                mSysDataReceivedListener.onSysDataReceived(portId, buffer, size);
            } else if (mDataReceivedListener != null ) {
                mDataReceivedListener.onDataReceived(portId, buffer, size);
            }
            return;
        } else if ((buffer[0] & 0x000000FF ) == 0x00000085) {
            if (mSysDataReceivedListener != null) {
                mSysDataReceivedListener.onSysDataReceived(portId, buffer, size);
            } else if (mDataReceivedListener != null ) {
                mDataReceivedListener.onDataReceived(portId, buffer, size);
            }
            return;
        }

        // Non-system frames are dropped when no data listener is set.
        if( mDataReceivedListener != null )
            mDataReceivedListener.onDataReceived( portId, buffer, size);
    }

    private class ReadThread extends Thread{
        private int mPortId;
        private IConnector mConnector;

        public ReadThread(int portId, IConnector connector) {
            mPortId = portId;
            mConnector = connector;
        }

        @Override
        public void run() {
            super.run();
            int size;
            // One 512-byte array is reused for every read, so listeners get the same array each
            // time. Only its first size bytes are valid, and the next read overwrites them.
            int bufferSize = 512;

            // Without an input stream the thread exits at once, with no start or end log.
            if(mConnector.getInputStream() == null )
                return;

            if (SDKInfoSettingLoader.getInstance().isDebug()) {
                if (mConnector instanceof BleConnector){
                    Log.d(TAG, String.format("[%s] read thread start.", ((BleConnector) mConnector).getInputUUIDString()));
                }else  if (mConnector instanceof USBConnector){
                    Log.d(TAG, String.format("[%s] read thread start.", ((USBConnector) mConnector).getUsbIdentify()));
                }else if (mConnector instanceof ComConnector){
                    Log.d(TAG, String.format("[%s] read thread start.", ((ComConnector) mConnector).getComIdentify()));
                }
            }

            byte[] buffer = new byte[ bufferSize ];
            while (!isInterrupted()) {
                try {
                    // A positive count is dispatched on this thread; zero or negative means no
                    // data yet, so it sleeps 30 ms before polling again.
                    if( ( size = mConnector.read(buffer, 0, mConnector.getBufferSize()) ) > 0 ) {
                        onDataReceived(mPortId, buffer, size);
                    } else {
                        Thread.sleep(30L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    // keep reading after a failed read
                    Log.e(TAG, "read failed", e);
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }

            if (SDKInfoSettingLoader.getInstance().isDebug()) {
                if (mConnector instanceof BleConnector){
                    Log.d(TAG, String.format("[%s] read thread end.", ((BleConnector) mConnector).getInputUUIDString()));
                }else  if (mConnector instanceof USBConnector){
                    Log.d(TAG, String.format("[%s] read thread end.", ((USBConnector) mConnector).getUsbIdentify()));
                }else if (mConnector instanceof ComConnector){
                    Log.d(TAG, String.format("[%s] read thread end.", ((ComConnector) mConnector).getComIdentify()));
                }
            }
        }
    }
}
