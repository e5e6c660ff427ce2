/*
 * Adapts Seiko RP-E10/D10 thermal printers to the app's generic Printer model, with the vendor
 * SDK's PrinterManager doing the device I/O. Both constructors are private, so instances are
 * created only by the discovery handler. The handler first scans USB by vendor and product id,
 * then runs the SDK search for network and Bluetooth printers. onPrinterReady installs a fresh
 * PrinterManager and connects it at once only for USB. Each print job runs on one static
 * single-thread queue shared by all Seiko instances. A job opens the port (connecting non-USB
 * printers), sends the receipt bitmap in file chunks, cuts, waits and closes.
 */
package com.velmeren.Devices.Seiko;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.PrintJob;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;
import com.seikoinstruments.sdk.thermalprinter.PrinterEvent;
import com.seikoinstruments.sdk.thermalprinter.PrinterInfo;
import com.seikoinstruments.sdk.thermalprinter.PrinterListener;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;
import com.seikoinstruments.sdk.thermalprinter.printerenum.CuttingMethod;
import com.seikoinstruments.sdk.thermalprinter.printerenum.DrawerNum;
import com.seikoinstruments.sdk.thermalprinter.printerenum.PulseWidth;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SeikoPrinter extends Printer {
    private static final String DEFAULT_SEIKO_PRINTER_ID = "RPE10";
    private static final String DEFAULT_SEIKO_PRINTER_NAME = "Seiko RP-E10/D10 Series";
    private static final int SEIKO_VID = 1561;
    private static final int SEIKO_PID_RPE10 = 291;
    private static final int SEIKO_PID_RPD10 = 295;
    /**
     * Static, so print jobs from every SeikoPrinter instance run one at a time on the same thread.
     */
    private static ExecutorService sSharedPrintQueue = null;

    @Override
    protected ExecutorService getPrintQueue() {
        // Created lazily, and replaced if a previous executor was shut down.
        if (sSharedPrintQueue == null || sSharedPrintQueue.isShutdown()) {
            sSharedPrintQueue = Executors.newSingleThreadExecutor();
        }
        return sSharedPrintQueue;
    }

    /**
     * Holds a USB product id (291 or 295), used both for USB matching in getProductIds and as the
     * model argument to PrinterManager.connect.
     */
    private final int mDeviceType;
    private PrinterManager mPrinterManager;

    /**
     * Used for USB printers; the address is the UsbDevice device name.
     */
    private SeikoPrinter(Context context, int deviceType, String deviceAddress) {
        super(context, DEFAULT_SEIKO_PRINTER_ID, DEFAULT_SEIKO_PRINTER_NAME);
        mDeviceType = deviceType;
        setAddress(deviceAddress);
    }

    private SeikoPrinter(Context context, PrinterInfo printerInfo) {
        super(context, DEFAULT_SEIKO_PRINTER_ID, DEFAULT_SEIKO_PRINTER_NAME);

        setName(printerInfo.getPrinterModelName());

        // Example: "RP-E10" gives 291, while a name containing both "E10" and "D10", or neither,
        // gives the D10 id 295.
        boolean isE10 = getName().toUpperCase().contains("E10") && !getName().toUpperCase().contains("D10");
        mDeviceType = isE10 ? SEIKO_PID_RPE10 : SEIKO_PID_RPD10;

        // Prefers the IP address, else the Bluetooth address; if both are empty the address set by
        // the base constructor is kept.
        String address = !TextUtils.isEmpty(printerInfo.getIpAddress())
                ? printerInfo.getIpAddress()
                : printerInfo.getBluetoothAddress();

        if (!TextUtils.isEmpty(address)) {
            setAddress(address);
        }

        String deviceId = !TextUtils.isEmpty(printerInfo.getMacAddress())
                ? printerInfo.getMacAddress()
                : printerInfo.getBluetoothAddress();

        // Without a MAC or Bluetooth address, a synthetic id such as "RPE10:<interface>:295" is
        // built from the default id, interface type name and product id.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DEFAULT_SEIKO_PRINTER_ID + ":" + getInterfaceType().name() + ":" + mDeviceType;
        }

        setPrinterId(getExtendedDeviceId(deviceId));
    }

    // Falls back to properties saved under the default printer ID
    @Override
    protected boolean restoreSavedProperties() {
        if (super.restoreSavedProperties()) {
            return true;
        }
        return restoreSavedProperties(getExtendedDeviceId(DEFAULT_SEIKO_PRINTER_ID));
    }

    @Override
    public Boolean isDefaultPrinter() {
        String printerId = Settings.getString("SETTINGS_DEFAULT_PRINTER_ID_KEY");
        // Any USB Seiko printer counts as the default when the saved default id contains "RPE10",
        // whichever USB unit it is; otherwise the base rule decides.
        return (!TextUtils.isEmpty(printerId) && printerId.contains(DEFAULT_SEIKO_PRINTER_ID) &&
                getInterfaceType() == InterfaceType.USB) || super.isDefaultPrinter();
    }

    private synchronized PrinterManager getPrinterManager() {
        return mPrinterManager;
    }

    /**
     * Replacing the manager disconnects the old one first, so a null argument simply disconnects
     * and clears it.
     */
    private synchronized void setPrinterManager(PrinterManager printerManager) {
        if (mPrinterManager != null) {
            disconnect(mPrinterManager);
        }

        mPrinterManager = printerManager;
    }

    @Override
    protected synchronized void onPrinterReady() {
        // A new manager is made on every ready event; setPrinterManager disconnects the previous
        // one.
        PrinterManager printerManager = new PrinterManager();
        setPrinterManager(printerManager);

        // Network and Bluetooth printers connect per job in openPort, so readiness is reported
        // here without connecting.
        if (getInterfaceType() != InterfaceType.USB) {
            super.onPrinterReady();
            return;
        }

        // USB connects once, by product id; on failure super.onPrinterReady is not reached, so
        // readiness is never reported, and the error is logged and recorded.
        try {
            printerManager.connect(mDeviceType, getContext());
            super.onPrinterReady();
        } catch (Exception e) {
            logError(e, "Initialization failed");
            DeviceManager.recordException("Seiko Printer Init Failed");
            DeviceManager.recordAnalyticsEvent(String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
        }
    }

    @Override
    protected Integer getVendorId() {
        return SEIKO_VID;
    }

    @Override
    public Type getType() {
        return Type.Seiko;
    }

    @Override
    protected List<Integer> getProductIds() {
        return Collections.singletonList(mDeviceType);
    }

    @Override
    public boolean isConnected() {
        // The manager exists only between onPrinterReady and onPrinterClosed, so a connected
        // printer always has one.
        return super.isConnected() && getPrinterManager() != null;
    }

    @Override
    public boolean isPrintQueueSupported() {
        return false;
    }

    @Override
    protected synchronized void onPrinterClosed() {
        super.onPrinterClosed();
        // Passing null makes setPrinterManager disconnect the current manager.
        setPrinterManager(null);
    }

    /**
     * Disconnect errors are logged and swallowed, so replacing or closing the manager still
     * completes.
     */
    private void disconnect(PrinterManager printerManager) {
        if (printerManager == null)
            return;

        try {
            printerManager.disconnect();
        } catch (Exception e) {
            logError(e, "Disconnect failed");
        }
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new SeikoDiscoveryHandler(context, listener);
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        return new SeikoPrintJob(this, task);
    }

    public class SeikoPrintJob extends PrintJob {
        
        SeikoPrintJob(Printer printer, DBPrintTask printTask) {
            super(printer, printTask);
        }

        @Override
        protected void sendToPrinter(Bitmap printData, boolean openDrawer) throws Exception {
            PrinterManager printerManager = getPrinterManager();

            // An openPort failure is reported through onPrintJobError and the job returns without
            // throwing.
            try {
                openPort();
            } catch (Exception e) {
                onPrintJobError(e);
                return;
            }

            // A failed drawer command is only logged; the receipt still prints.
            if (openDrawer) {
                try {
                    addDrawerCommand(printerManager);
                } catch (Exception e) {
                    LogManager.logWithPrefix("Printer Log", e);
                }
            }

            // The chunk count is the height integer-divided by 256, e.g. 1000 px gives 3; how the
            // rows are shared out is up to splitImage.
            int chunksNumber = printData.getHeight() / 256;
            ArrayList<Bitmap> chunks = ReceiptPrinting.splitImage(printData, chunksNumber);
            for (int i = 0; i < chunks.size(); i++) {
                Bitmap chunk = chunks.get(i);
                // Each chunk is written to a file and sent by path; chunks with no file are
                // skipped, and exceptions from sendDataFile propagate to the caller.
                File file = ReceiptPrinting.getFileFromBitmap(chunk, getDeviceId());
                if (file != null) {
                    printerManager.sendDataFile(file.getPath());
                }
            }

            try {
                // A failed cut is only logged so the job can still finish.
                printerManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            } catch (Exception e) {
                LogManager.logWithPrefix("Printer Log", e);
            }

            try {
                // Keeps the port open for the configured receipt printing time before closePort;
                // an interrupt is reported through onPrintJobInterruption and the job returns
                // there.
                Thread.sleep(getReceiptPrintingTimeMillis());
            } catch (InterruptedException e) {
                onPrintJobInterruption(e);
                return;
            }

            closePort();
            onPrintJobSuccess();
        }

        @Override
        protected void pulseDrawer() throws Exception {
            openPort();
            addDrawerCommand(getPrinterManager());
            closePort();
            onPrintJobSuccess();
        }

        private void addDrawerCommand(PrinterManager printerManager) throws Exception {
            Printer.CashDrawerOption drawerOption = SeikoPrinter.this.getCashDrawerOption();
            // Any option other than Drawer1 selects drawer 2.
            DrawerNum drawerNum = drawerOption == Printer.CashDrawerOption.Drawer1 ? DrawerNum.DRAWER_1 : DrawerNum.DRAWER_2;
            printerManager.openDrawer(drawerNum, PulseWidth.ON_OFF_TIME_100);
        }

        private void openPort() throws Exception {
            PrinterManager printerManager = getPrinterManager();
            // USB managers were already connected in onPrinterReady; other interfaces connect here
            // with the stored address, before each job.
            if (SeikoPrinter.this.getInterfaceType() != InterfaceType.USB) {
                printerManager.connect(mDeviceType, SeikoPrinter.this.getAddress());
            }
            setPortOpen(true);
        }

        @Override
        protected synchronized void closePort() {
            // The port is marked closed first; a USB connection stays open until onPrinterClosed.
            setPortOpen(false);

            if (SeikoPrinter.this.getInterfaceType() != InterfaceType.USB) {
                try {
                    getPrinterManager().disconnect();
                } catch (Exception e) {
                    LogManager.logWithPrefix("Printer Log", e);
                }
            }
        }
    }

    public static class SeikoDiscoveryHandler extends PrinterDiscoveryHandler {

        SeikoDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        protected Type getPrinterType() {
            return Type.Seiko;
        }

        @Override
        public synchronized void startDiscovery() {
            // The base class runs first, then a new search thread replaces mDiscoveryThread.
            super.startDiscovery();

            mDiscoveryThread = new DiscoveryThread();
            mDiscoveryThread.start();
        }

        /**
         * Wraps each SDK result in a SeikoPrinter via the PrinterInfo constructor.
         */
        private List<Printer> onPortsDiscovered(List<PrinterInfo> ports) {
            ArrayList<Printer> printers = new ArrayList<>();
            for (PrinterInfo portInfo : ports) {
                printers.add(new SeikoPrinter(getContext(), portInfo));
            }
            return printers;
        }

        private class DiscoveryThread extends PrinterDiscoveryHandler.DiscoveryThread {
            /**
             * Separate from any printer's manager; used only to start and cancel the SDK search.
             */
            private final PrinterManager mPrinterManager = new PrinterManager();

            @Override
            public void interrupt() {
                try {
                    mPrinterManager.cancelDiscoveryPrinter();
                } catch (Exception e) {
                    LogManager.logWithPrefix("Printer Log", e);
                }
                super.interrupt();
            }

            @Override
            public void run() {
                final List<Printer> printers = new ArrayList<>();

                // search for RPE10 on USB
                UsbDevice RPE10usbDevice = findUsbDevice(SEIKO_VID, SEIKO_PID_RPE10);
                // The USB device name becomes the printer's address.
                if (RPE10usbDevice != null) {
                    printers.add(new SeikoPrinter(getContext(), SEIKO_PID_RPE10, RPE10usbDevice.getDeviceName()));
                }

                // search for RPD10 on USB
                UsbDevice RPD10usbDevice = findUsbDevice(SEIKO_VID, SEIKO_PID_RPD10);
                if (RPD10usbDevice != null) {
                    printers.add(new SeikoPrinter(getContext(), SEIKO_PID_RPD10, RPD10usbDevice.getDeviceName()));
                }

                // If cancelled after the USB scan, neither results nor the finish callback are
                // reported.
                if (isCancelled()) return;

                // The catch calls onDiscoveryFinished a second time if the first call throws.
                final Runnable btDiscoveryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onDiscoveryFinished();
                        } catch (Exception | Error ex) {
                            onDiscoveryFinished();
                        }
                    }
                };

                try {
                    mPrinterManager.startDiscoveryPrinter(new PrinterListener() {
                        @Override
                        public void finishEvent(PrinterEvent printerEvent) {
                            // Events of type 2, and any event after cancellation, are ignored, so
                            // no results or finish are reported for them.
                            if (printerEvent.getEventType() == 2 || isCancelled())
                                return;

                            List<PrinterInfo> ports = mPrinterManager.getFoundPrinter();
                            // USB printers found earlier come first in the reported list, followed
                            // by the SDK results.
                            printers.addAll(onPortsDiscovered(ports));
                            onPrintersDiscovered(printers);

                            btDiscoveryRunnable.run();
                        }
                    }, 0, 15000 );
                } catch (Exception | Error ex) {
                    // If starting the search fails, the USB results are still reported and
                    // discovery is finished.
                    onPrintersDiscovered(printers);
                    btDiscoveryRunnable.run();
                }
            }
        }
    }
}
