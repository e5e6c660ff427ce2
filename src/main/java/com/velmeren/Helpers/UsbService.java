/*
 * Runs a bound Android service that finds attached USB serial devices by vendor and product id or
 * by device path, asks the user for access, and opens them as serial ports through the felhr
 * usbserial library. A receiver registered in onCreate turns system USB broadcasts into this
 * service's own actions and reposts them on the main thread through BroadcastManager, which also
 * carries connection results. Open and close requests run in order on one single-thread executor,
 * and ports that opened are kept in a map keyed by vendor and product id until closed or until the
 * service is destroyed.
 */
package com.velmeren.Helpers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbService extends Service
{
    private static final String LOG_PREFIX = "USB Service";

    public static final String ACTION_USB_SERVICE_PERMISSION_GRANTED = "android.hardware.usb.action.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_SERVICE_PACKAGE_PERMISSION_GRANTED = "android.hardware.usb.action.USB_PACKAGE_PERMISSION_GRANTED";
    public static final String ACTION_USB_SERVICE_PERMISSION_DENIED = "android.hardware.usb.action.USB_PERMISSION_DENIED";
    public static final String ACTION_USB_SERVICE_DEVICE_READY = "android.hardware.usb.action.USB_DEVICE_READY";
    public static final String ACTION_USB_SERVICE_DEVICE_NOT_FOUND = "android.hardware.usb.action.USB_DEVICE_NOT_FOUND";
    public static final String ACTION_USB_SERVICE_DEVICE_NOT_READY = "android.hardware.usb.action.USB_DEVICE_NOT_READY";
    public static final String ACTION_USB_SERVICE_DEVICE_CONNECTED = "android.hardware.usb.action.USB_DEVICE_CONNECTED";
    public static final String ACTION_USB_SERVICE_DEVICE_DISCONNECTED = "android.hardware.usb.action.USB_DEVICE_DISCONNECTED";

    private static final String ACTION_USB_SERVICE_PERMISSION_STATUS = "android.hardware.usb.action.USB_PERMISSION_STATUS";
    private static final String ACTION_USB_PERMISSION = "USB_PERMISSION";

    private static final int DEFAULT_BAUD_RATE = 9600;

    public static final String DEVICE_VID = "DEVICE_VID";
    public static final String DEVICE_PID = "DEVICE_PID";
    public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Returned from onBind; a client in the same process casts it to UsbBinder and calls
     * getService to reach this instance directly.
     */
    private IBinder mBinder = new UsbBinder();

    /**
     * Held weakly so this static field does not keep a destroyed service alive; it reads as null
     * once the service has been collected.
     */
    private static WeakReference<UsbService> sCurrentService;

    public class UsbBinder extends Binder
    {
        public UsbService getService()
        {
            return UsbService.this;
        }
    }

    /**
     * Returns null both when no service was ever set and when the stored one has been garbage
     * collected, so callers must check the result.
     */
    public static synchronized UsbService getCurrentService()
    {
        boolean hasLink = sCurrentService != null;
        boolean hasService = hasLink && sCurrentService.get() != null;
        logMessage("Get current USB service [link=%s], [service=%s]", hasLink, hasService);
        return sCurrentService != null ? sCurrentService.get() : null;
    }

    public static synchronized void setCurrentService(UsbService service)
    {
        logMessage("Set new USB Service [has=%s]", service != null);
        sCurrentService = service != null ? new WeakReference<>(service) : null;
    }

    private UsbManager mUsbManager;
    /**
     * Maps the vendor:product key from getDeviceId to a port that opened; every access locks on
     * the map itself because the executor thread, onDestroy and getSerialDevice reach it from
     * different threads.
     */
    private HashMap <String, UsbSerialDevice> mOpenPorts = new HashMap<>();
    /**
     * Created lazily by getSerialExecutor; with a single thread, open and close tasks run strictly
     * in the order they were queued.
     */
    private ExecutorService mSerialExecutor;

    /**
     * Gives back a port only after its connection task reached DEVICE_READY; null for a null
     * device, a device never opened, or one already closed.
     */
    public UsbSerialDevice getSerialDevice(UsbDevice usbDevice)
    {
        if (usbDevice == null)
        {
            return null;
        }
        synchronized (mOpenPorts)
        {
            return mOpenPorts.get(getDeviceId(usbDevice));
        }
    }

    private boolean mIsObservingBroadcasts = false;
    /**
     * The early return keeps the receiver from being registered twice or unregistered while not
     * registered, the latter of which throws an IllegalArgumentException.
     */
    public void setObservingBroadcasts(boolean isObserving)
    {
        if (isObserving == mIsObservingBroadcasts) return;

        mIsObservingBroadcasts = isObserving;

        if (isObserving)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_SERVICE_PERMISSION_STATUS);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // This action is built at run time from the package name, so it is added here rather
            // than declared as a constant.
            filter.addAction(getUserPackagePermissionAction());
            ContextCompat.registerReceiver(this, mUsbStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            unregisterReceiver(mUsbStatusReceiver);
        }
    }

    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onBroadcastReceived(intent);
        }
    };

    /**
     * Maps a received broadcast to one of the public ACTION_USB_SERVICE_ actions and reposts the
     * same intent object, so the extras the system put in it travel along.
     */
    @SuppressLint("MissingPermission")
    private void onBroadcastReceived(Intent intent)
    {
        String defaultIntentAction = intent.getAction();

        if (defaultIntentAction == null) return;

        String intentActionToRepost = null;
        switch (defaultIntentAction)
        {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                intentActionToRepost = ACTION_USB_SERVICE_DEVICE_CONNECTED;
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                intentActionToRepost = ACTION_USB_SERVICE_DEVICE_DISCONNECTED;
                break;
            // Replies to requestUserPermission; a reply without the granted extra counts as
            // denied.
            case ACTION_USB_SERVICE_PERMISSION_STATUS:
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                intentActionToRepost = granted ? ACTION_USB_SERVICE_PERMISSION_GRANTED : ACTION_USB_SERVICE_PERMISSION_DENIED;
                break;
            // The package action is not a compile-time constant, so it cannot be a case label and
            // is compared here; a denial shares PERMISSION_DENIED with the plain request.
            default:
                if (defaultIntentAction.equals(getUserPackagePermissionAction())) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    intentActionToRepost = granted ? ACTION_USB_SERVICE_PACKAGE_PERMISSION_GRANTED : ACTION_USB_SERVICE_PERMISSION_DENIED;
                }
                break;
        }

        // Any other action leaves this null and is dropped without a repost.
        if (intentActionToRepost != null)
        {
            intent.setAction(intentActionToRepost);
            postIntent(intent);
        }
    }

    /**
     * Posting to the main looper means listeners always run on the main thread, even when called
     * from the executor thread.
     */
    protected void postIntent(final Intent intent)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Recreates the executor when it was shut down, so a request after onDestroy's shutdownNow
     * still gets a working thread.
     */
    protected ExecutorService getSerialExecutor()
    {
        if (mSerialExecutor == null || mSerialExecutor.isShutdown())
        {
            mSerialExecutor = Executors.newSingleThreadExecutor();
        }
        return mSerialExecutor;
    }

    @Override
    public void onCreate()
    {
        setObservingBroadcasts(true);

        // mUsbManager is only set here, so the find and request methods must not be called before
        // onCreate has run.
        mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
        {
            UsbDevice device = entry.getValue();
            int deviceVID = device.getVendorId();
            int devicePID = device.getProductId();
            logMessage("Device detected Class: %d, VID/PID: [%d, %d]", device.getDeviceClass(), deviceVID, devicePID);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logMessage("Started");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        setObservingBroadcasts(false);
        logMessage("Stopped");

        if (mSerialExecutor != null && !mSerialExecutor.isShutdown())
        {
            // shutdownNow drops queued open and close tasks and interrupts the worker thread
            // running the current one.
            mSerialExecutor.shutdownNow();
        }

        synchronized (mOpenPorts)
        {
            // Closes every port that reached DEVICE_READY, then empties the map so getSerialDevice
            // returns null afterward.
            for (UsbSerialDevice serialPort : mOpenPorts.values())
            {
                serialPort.close();
            }
            mOpenPorts.clear();
        }

        super.onDestroy();
    }

    /**
     * FLAG_UPDATE_CURRENT lets a repeated request reuse the same PendingIntent; from API 31 a
     * mutability flag is required, and it must be mutable so UsbManager can add the device and
     * granted extras.
     */
    public static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    @SuppressLint("MissingPermission")
    public void requestUserPermission(UsbDevice device)
    {
        // The reply is limited to this package and arrives as
        // ACTION_USB_SERVICE_PERMISSION_STATUS, which onBroadcastReceived turns into
        // PERMISSION_GRANTED or PERMISSION_DENIED.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_SERVICE_PERMISSION_STATUS).setPackage(getPackageName()), getPendingIntentFlags());

        mUsbManager.requestPermission(device, permissionIntent);
    }

    /**
     * E.g. a package named com.example.app gives com.example.app.USB_PERMISSION; the application
     * context comes from ActivityManagerBase, so that must be set before the first call.
     */
    public static String getUserPackagePermissionAction() {
        return String.format("%s.%s", ActivityManagerBase.getApplicationContext().getPackageName(), ACTION_USB_PERMISSION);
    }

    @SuppressLint("MissingPermission")
    public void requestPackageUserPermission(UsbDevice device) {
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(getUserPackagePermissionAction()).setPackage(getPackageName()), getPendingIntentFlags());

        mUsbManager.requestPermission(device, permissionIntent);
    }

    public boolean hasPackageUserPermission(UsbDevice device) {
        return mUsbManager != null && mUsbManager.hasPermission(device);
    }

    /**
     * Returns the first matching device; since the list is a HashMap, which of several matches
     * comes first is not defined. Any failed search, including a vendor id of 0 or below, posts
     * DEVICE_NOT_FOUND with the searched ids.
     */
    public UsbDevice findSerialPortDevice(int targetVID, int targetPID)
    {
        HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();

        logMessage("Starting USB ports scan for VID/PID: [%d, %d]", targetVID, targetPID);

        if (targetVID > 0)
        {
            UsbDevice matchedDevice = null;

            // With target 5/0 the first device with vendor id 5 matches whatever its product id;
            // with 5/7 both ids must match.
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
            {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();

                // A product id of 0 matches any product of the vendor
                if (deviceVID == targetVID && (devicePID == targetPID || targetPID == 0))
                {
                    matchedDevice = device;
                    break;
                }
            }

            if (matchedDevice != null)
            {
                logMessage("Match for VID/PID: [%d, %d] found: \n%s", targetVID, targetPID, matchedDevice);
                return matchedDevice;
            }
        }

        logMessage("USB ports scan finished for VID/PID: [%d, %d], no matches found", targetVID, targetPID);
        Intent intent = new Intent(ACTION_USB_SERVICE_DEVICE_NOT_FOUND);
        intent.putExtra(DEVICE_VID, targetVID);
        intent.putExtra(DEVICE_PID, targetPID);
        postIntent(intent);

        return null;
    }

    /**
     * Matches vendor id plus a case-insensitive substring of the device path, so address "002"
     * matches both /dev/bus/usb/001/002 and /dev/bus/usb/002/005; a failed search posts
     * DEVICE_NOT_FOUND with the address.
     */
    public UsbDevice findSerialPortDevice(int targetVID, String deviceAddress)
    {
        HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();

        logMessage("Starting USB ports scan for VID/Address: [%d, %s]", targetVID, deviceAddress);

        // A null or empty address skips the scan and goes straight to the not-found broadcast.
        if (targetVID > 0 && !TextUtils.isEmpty(deviceAddress))
        {
            UsbDevice matchedDevice = null;

            // Lowercasing both sides makes the match ignore case; the lowercased address is also
            // what the not-found intent carries.
            deviceAddress = deviceAddress.toLowerCase();

            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
            {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();
                String devicePath = device.getDeviceName().toLowerCase();

                if (deviceVID == targetVID && devicePath.contains(deviceAddress))
                {
                    matchedDevice = device;
                    break;
                }
            }

            if (matchedDevice != null)
            {
                logMessage("Match for VID/PID: [%d, %s] found: \n%s", targetVID, deviceAddress, matchedDevice);
                return matchedDevice;
            }
        }

        logMessage("USB ports scan finished for VID/Address: [%d, %s], no matches found", targetVID, deviceAddress);
        Intent intent = new Intent(ACTION_USB_SERVICE_DEVICE_NOT_FOUND);
        intent.putExtra(DEVICE_VID, targetVID);
        intent.putExtra(DEVICE_ADDRESS, deviceAddress);
        postIntent(intent);

        return null;
    }

    public void openSerialDevice(UsbDevice device, UsbSerialInterface.UsbReadCallback serialPortCallback)
    {
        if (device == null) return;

        // The close is queued on the same thread ahead of the new connection, so a port already
        // open for this key is closed before it is reopened.
        closeSerialDevice(device);

        // Any result arrives later as a broadcast; a failed openDevice posts nothing.
        getSerialExecutor().submit(new ConnectionThread(device, serialPortCallback));
    }

    /**
     * The port is closed on the executor thread, so it may still be open right after this returns;
     * nothing happens if no port is stored for the key.
     */
    public void closeSerialDevice(UsbDevice device)
    {
        if (device == null) return;

        final String deviceId = getDeviceId(device);

        getSerialExecutor().submit(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mOpenPorts)
                {
                    UsbSerialDevice serialPort = mOpenPorts.get(deviceId);
                    if (serialPort != null)
                    {
                        logMessage("Closing serial device");
                        serialPort.close();
                        mOpenPorts.remove(deviceId);
                    }
                }
            }
        });
    }

    /**
     * Decimal vendor and product id, e.g. vendor 1234 and product 5 give "1234:5".
     */
    private String getDeviceId(UsbDevice device)
    {
        return String.format("%s:%s", device.getVendorId(), device.getProductId());
    }

    private static void logMessage(String format, Object... args)
    {
        LogManager.logWithPrefix(LOG_PREFIX, format, args);
    }

    /**
     * Submitted to the executor as a Runnable, so run executes on the executor's worker thread; it
     * opens one device, stores the port on success and reports the outcome.
     */
    private class ConnectionThread extends Thread
    {
        private UsbDevice mDevice;
        private UsbSerialInterface.UsbReadCallback mSerialPortCallback;
        /**
         * Set only by the overridden interrupt; checked before opening and again before the result
         * broadcast.
         */
        private volatile boolean mIsCancelled = false;

        private UsbDeviceConnection mConnection;
        private UsbSerialDevice mSerialDevice;

        ConnectionThread(UsbDevice device, UsbSerialInterface.UsbReadCallback callback)
        {
            setName("UsbServiceOpenSerialPort-" + getDeviceId(device));

            mDevice = device;
            mSerialPortCallback = callback;
        }

        /**
         * Closes the serial device before the raw connection and nulls both, so a second call does
         * nothing.
         */
        private void closeConnection()
        {
            logMessage("Closing serial connection");

            if (mSerialDevice != null)
            {
                mSerialDevice.close();
                mSerialDevice = null;
            }

            if (mConnection != null)
            {
                mConnection.close();
                mConnection = null;
            }
        }

        public UsbDevice getDevice()
        {
            return mDevice;
        }

        @Override
        public void interrupt()
        {
            super.interrupt();
            mIsCancelled = true;
        }

        @Override
        public void run()
        {
            if (mDevice == null || mIsCancelled) return;

            // A null connection ends the task with a log entry only, without a broadcast.
            mConnection = mUsbManager.openDevice(mDevice);

            if (mConnection == null)
            {
                logMessage("Opening device connection failed");
                return;
            }

            String eventAction;
            
            logMessage("Creating serial interface...");
            // Null means the library has no driver for this device; mDevice is then cleared so the
            // not-ready intent carries no device extra.
            mSerialDevice = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);
            if (mSerialDevice != null)
            {
                logMessage("Opening serial port...");
                if (mSerialDevice.open())
                {
                    // Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, no parity, no flow
                    // control.
                    mSerialDevice.setBaudRate(DEFAULT_BAUD_RATE);
                    mSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    mSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    mSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                    mSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                    logMessage("Serial interface claimed");
                    eventAction = ACTION_USB_SERVICE_DEVICE_READY;
                }
                else
                {
                    logMessage("Failed to claim serial interface");
                    eventAction = ACTION_USB_SERVICE_DEVICE_NOT_READY;
                }
            }
            else
            {
                logMessage("Failed to create serial interface, no driver available");
                eventAction = ACTION_USB_SERVICE_DEVICE_NOT_READY;
                mDevice = null;
            }

            if (eventAction.equals(ACTION_USB_SERVICE_DEVICE_READY))
            {
                synchronized (mOpenPorts)
                {
                    mOpenPorts.put(getDeviceId(mDevice), mSerialDevice);
                }
                // Starts the library's asynchronous reading, which hands incoming bytes to the
                // callback given to openSerialDevice.
                mSerialDevice.read(mSerialPortCallback);
            }
            else
            {
                // Releases the connection when the port could not be created or opened, so the
                // device is not left claimed.
                closeConnection();
            }

            // A cancelled task that opened a port still leaves it in the map; only the result
            // intent is skipped.
            if (mIsCancelled)
            {
                logMessage("Connection was cancelled, intent will not be posted");
                return;
            }

            Intent intent = new Intent(eventAction);
            if (mDevice != null)
            {
                intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice);
            }
            postIntent(intent);
        }
    }
}
