// Stand-in for felHR85's UsbSerial library (com.felhr.usbserial): a serial port over the device's
// first bulk endpoints. Reads run on their own thread and reach the callback; settings are kept
// (this stand-in sends no vendor control requests).
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice {
    private final UsbDevice mDevice;
    private final UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mInEndpoint;
    private Thread mReadThread;
    private int mBaudRate = 9600;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /**
     * Any device with at least one interface gets this one generic port. The library instead
     * chooses a driver class from the device's vendor and product ids, and returns null for a
     * device it does not support.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || device.getInterfaceCount() == 0) {
            return null;
        }
        return new UsbSerialDevice(device, connection);
    }

    public boolean open() {
        for (int i = 0; i < mDevice.getInterfaceCount() && mInEndpoint == null; i++) {
            UsbInterface usbInterface = mDevice.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mInterface = usbInterface;
                    mInEndpoint = endpoint;
                    break;
                }
            }
        }
        return mInEndpoint != null && mConnection.claimInterface(mInterface, true);
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        mReadThread = new Thread(() -> {
            byte[] buffer = new byte[mInEndpoint.getMaxPacketSize()];
            while (!Thread.currentThread().isInterrupted()) {
                int length = mConnection.bulkTransfer(mInEndpoint, buffer, buffer.length, 100);
                if (length > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer, length));
                }
            }
        });
        mReadThread.start();
    }

    public void close() {
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mInterface != null) {
            mConnection.releaseInterface(mInterface);
        }
        mConnection.close();
    }
}
