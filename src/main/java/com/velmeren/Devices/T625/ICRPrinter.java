/*
 * Drives a built-in USB receipt printer through the NorvaTor API. A discovery handler looks on a
 * background thread for a USB device with the fixed vendor and product ids and reports at most one
 * printer, whose address is that device's name. When the base class signals readiness, the printer
 * gets the shared device controller and initializes it, and on close it releases it. Each print
 * task becomes an inner print job that reads the controller's NorvaTor handle, so jobs rely on a
 * successful onPrinterReady. Jobs print either a bitmap padded to a minimum height or batched
 * styled text, and report through onPrintJobSuccess or onPrintJobError.
 */
package com.velmeren.Devices.T625;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Pair;

import com.norvator.api.tseries.NorvaTor;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.PrintJob;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptLineInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ICRPrinter extends Printer {
    public static final String DEFAULT_ICR_PRINTER_ID = "T625";

    private static final String DEFAULT_ICR_PRINTER_NAME = "POS Printer";
    private static final int T625_VID = 1561;
    private static final int T625_PID = 278;
    /**
     * Bitmaps shorter than this get a blank page appended so the printed height reaches this
     * value; for example, a 300-pixel bitmap gets 150 blank pixels.
     */
    private static final int MIN_IMAGE_HEIGHT = 450;

    private static String DEVICE_NOT_INITIALIZED_ERROR = "Device not initialized";

    /**
     * Set in onPrinterReady and cleared in onPrinterClosed; every inner print job reads its
     * NorvaTor handle from here.
     */
    private ICRDeviceController mDeviceController;

    /**
     * Only the discovery handler creates instances, passing the matched USB device name as the
     * address.
     */
    private ICRPrinter(Context context, String address) {
        super(context, DEFAULT_ICR_PRINTER_ID, DEFAULT_ICR_PRINTER_NAME);
        setLocation("Built-in");
        setAddress(address);
    }

    @Override
    protected Integer getVendorId() {
        return T625_VID;
    }

    @Override
    protected List<Integer> getProductIds() {
        return Collections.singletonList(T625_PID);
    }

    @Override
    protected synchronized void onPrinterReady() {
        try {
            mDeviceController = ICRDeviceController.getInstance();
            mDeviceController.initDevice(getContext());

            // The base readiness callback runs only after initDevice succeeds, so a failed init
            // skips it and goes straight to the logging below.
            super.onPrinterReady();
        } catch (Exception e) {
            LogManager.logWithPrefix("Printer Log", e);

            String deviceName = ICDevice.getDeviceName();
            String errorMessage = e.getMessage();

            LogManager.logWithPrefix("Printer Log",
                String.format("Built-in printer for device %s is NOT connected. Details: %s", deviceName, errorMessage));

            // Only device names starting with INTEL also record an exception and an analytics
            // event, whose name ends in the lowercased brand name; other devices are only logged.
            if (deviceName.startsWith("INTEL")) {
                DeviceManager.recordException("ICR Printer Init Failed");
                DeviceManager.recordAnalyticsEvent(
                    String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
            }
        }
    }

    @Override
    public Type getType() {
        return Printer.Type.ICR;
    }

    /**
     * Maps the alignment to the code passed to setPrintFormat; the default branch falls back to
     * the left code, which is also the format set before any text is printed.
     */
    private int getInternalAlignment(ReceiptLineInfo.FontAlignment alignment) {
        int result;
        switch (alignment) {
            case ALIGNMENT_LEFT:
                result = 512;
                break;
            case ALIGNMENT_CENTER:
                result = 1024;
                break;
            case ALIGNMENT_RIGHT:
                result = 2048;
                break;
            default:
                result = 512;
                break;
        }
        return result;
    }

    /**
     * Picks the pair by enum ordinal, not by constant name, so reordering FontSize changes the
     * output; ordinals past 4 keep the initial (0, 0), the same as ordinal 0. Callers pass the
     * pair to setPrintCharacterScale with its elements swapped, second then first.
     */
    private Pair<Integer, Integer> getInternalFontSize(ReceiptLineInfo.FontSize size) {
        Pair<Integer, Integer> result = new Pair<>(0, 0);
        switch (size.ordinal()) {
            case 0:
                result = new Pair<>(0, 0);
                break;
            case 1:
                result = new Pair<>(0, 1);
                break;
            case 2:
                result = new Pair<>(16, 0);
                break;
            case 3:
                result = new Pair<>(16, 1);
                break;
            case 4:
                result = new Pair<>(32, 2);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        return Arrays.asList(CashDrawerOption.None, CashDrawerOption.Drawer1);
    }

    @Override
    public boolean isLineModeSupported() {
        // Text-line printing is offered only when the kitchen receipt layout is the Default
        // option.
        return getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default;
    }

    @Override
    protected synchronized void onPrinterClosed() {
        super.onPrinterClosed();

        if (mDeviceController != null) {
            // Releasing and clearing the controller means the next onPrinterReady fetches and
            // initializes it again.
            mDeviceController.releaseDevice();
            mDeviceController = null;
        }
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new iCRDiscoveryHandler(context, listener);
    }

    public static class iCRDiscoveryHandler extends PrinterDiscoveryHandler {
        iCRDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        protected Type getPrinterType() {
            return Printer.Type.ICR;
        }

        @Override
        public synchronized void startDiscovery() {
            super.startDiscovery();

            // The thread always reports a list, which may be empty, and then reports the end of
            // discovery, so listeners see the finish even when no device matches.
            mDiscoveryThread = new DiscoveryThread(new Runnable() {
                @Override
                public void run() {
                    List<Printer> printers = new ArrayList<>();
                    UsbDevice device = ICRPrinter.findUsbDevice(T625_VID, T625_PID);
                    if (device != null) {
                        printers.add(new ICRPrinter(getContext(), device.getDeviceName()));
                    }
                    onPrintersDiscovered(printers);
                    onDiscoveryFinished();
                }
            });

            mDiscoveryThread.start();
        }
    }

    public class iCRPrintJob extends PrintJob {
        iCRPrintJob(Printer printer, DBPrintTask task) {
            super(printer, task);
        }

        /**
         * Nothing to close per job: the device stays with the shared controller until
         * onPrinterClosed.
         */
        @Override
        protected synchronized void closePort() { }

        @Override
        protected void sendToPrinter(Bitmap bmp, boolean openDrawer) throws Exception {
            NorvaTor ap = mDeviceController.getNorvaTor();
            // A missing NorvaTor handle is reported as a job failure instead of throwing.
            if (ap == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            // Called before any command is sent, on every path that reaches the printer.
            mDeviceController.resetIfNeeded();

            if (openDrawer) {
                ap.openCashDrawer();
            }

            ap.printImage(bmp);
            ap.printText("\n");

            // Pads short receipts with a blank page as wide as the printable width; a bitmap of
            // 450 pixels or taller gets no padding.
            int emptySpaceHeight = MIN_IMAGE_HEIGHT - bmp.getHeight();
            if (emptySpaceHeight > 0) {
                ap.startPage(0, 0, 0, ICRPrinter.this.getPrintableWidth(), emptySpaceHeight);
                ap.printPage();
                ap.stopPage();
            }

            ap.cutPaper();

            // Blocks the job's thread for the configured printing time so success is reported only
            // after the printer has had time to finish.
            Thread.sleep(ICRPrinter.this.getReceiptPrintingTimeMillis());

            onPrintJobSuccess();
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
            NorvaTor ap = mDeviceController.getNorvaTor();

            if (ap == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            mDeviceController.resetIfNeeded();

            if (openDrawer) {
                ap.openCashDrawer();
            }

            // The drawer has already opened by this point, so a null builder or an empty receipt
            // still opens it but reports neither success nor error.
            if (receiptBuilder == null) {
                return;
            }

            ArrayList<ReceiptLineInfo> parsedLines = receiptBuilder.buildReceipt(getPrinter());

            if (parsedLines.isEmpty()) {
                return;
            }

            // Fixed font and spacing are applied once per job; only scale and alignment change per
            // line below.
            ap.setPrintFont(0);
            ap.setPrintCharacterSpacing(2);
            ap.setPrintLineSpacing(32);

            //set default alignment
            ap.setPrintFormat(512);

            StringBuilder receiptString = new StringBuilder();

            //optimized string passing to printer
            // - pass all text lines with the same attributes (font size, color, alignment) in a single string
            ReceiptLineInfo.FontSize size = null;
            ReceiptLineInfo.FontColor color = null;
            ReceiptLineInfo.FontAlignment alignment = null;

            // Two blank lines are fed before the receipt text.
            ap.printText("\n\n");

            for(ReceiptLineInfo lineObject : parsedLines) {
                // The trackers start as null, so the first line normally counts as changed and
                // sets scale and alignment.
                boolean formatSettingsChanged = size != lineObject.getFontSize()
                        || color != lineObject.getFontColor()
                        || alignment != lineObject.getFontAlignment();

                // Buffered text is flushed before new attributes apply, so it prints with the old
                // ones. For example, two small left-aligned lines followed by a large centered
                // line go out as one printText call, then the scale and format change.
                if(formatSettingsChanged && !TextUtils.isEmpty(receiptString.toString())) {
                    ap.printText(receiptString.toString());
                    receiptString.delete(0, receiptString.length());
                }

                if(formatSettingsChanged) {
                    //new attributes have appeared
                    size = lineObject.getFontSize();
                    color = lineObject.getFontColor();
                    alignment = lineObject.getFontAlignment();

                    Pair<Integer, Integer> wh = getInternalFontSize(size);
                    ap.setPrintCharacterScale(wh.second, wh.first);
                    ap.setPrintFormat(getInternalAlignment(alignment));
                }

                switch (lineObject.getType()) {
                    case TEXT:
                        String lineText = lineObject.getText();

                        receiptString.append(lineText);
                        receiptString.append("\n");//carriage return to next line
                        break;
                    case SEPARATOR:
                        receiptString.append("-----------------------------------------").append("\n");
                        break;
                    case LINE_FEED:
                        receiptString.append("\n");
                        break;
                    case LINE_CUT:
                        // Pending text is flushed first so the cut falls after it instead of
                        // before.
                        if(!TextUtils.isEmpty(receiptString.toString())) {
                            ap.printText(receiptString.toString());
                            receiptString.delete(0, receiptString.length());
                        }
                        ap.cutPaper();
                        break;
                }
            }

            //in case there is any text left
            String textToPrint = receiptString.toString();
            if(!TextUtils.isEmpty(textToPrint)) {
                ap.printText(textToPrint);
                receiptString.delete(0, receiptString.length());
            }

            onPrintJobSuccess();
        }

        @Override
        protected void pulseDrawer() throws Exception {
            // Same guard as the print methods: without a handle the job reports an error instead
            // of throwing.
            NorvaTor ap = mDeviceController.getNorvaTor();

            if (ap == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            mDeviceController.resetIfNeeded();
            ap.openCashDrawer();
            onPrintJobSuccess();
        }
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        // The inner job is bound to this printer, so it uses this instance's controller.
        return new iCRPrintJob(this, task);
    }
}
