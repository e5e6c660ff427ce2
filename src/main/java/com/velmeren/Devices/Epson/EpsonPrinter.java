/*
 * Connects the app's generic printer layer to Epson printers through the ePOS2 SDK. Discovery
 * turns found devices into printer objects, and each printer resolves its model to choose the SDK
 * spec id, the printable width and the impact and label flags. A print job queues commands on the
 * shared SDK printer object created in onPrinterReady, then connects, begins a transaction and
 * sends. The SDK's receive callback closes the port and reports success or failure through the
 * status-code mapping. That shared object is read and written only through synchronized accessors,
 * and the disconnect after each job runs on its own thread, while status checks open their own
 * short-lived connection.
 */
package com.velmeren.Devices.Epson;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.PrintJob;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptLineInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public class EpsonPrinter extends Printer {

    /**
     * Shared SDK printer object, null until onPrinterReady succeeds; isConnected reports false
     * while it is null.
     */
    private com.epson.epos2.printer.Printer mEpsonPrinter = null;
    /**
     * Starts as TM_T88 and is replaced in the constructor or setName when a name or device type
     * matches a known model; it drives spec id, printable width and the impact and label checks.
     */
    private EpsonPrinterModel mEpsonPrinterModel = EpsonPrinterModel.TM_T88;

    /**
     * Used as the prefix of the synthetic device id built by createDefaultDeviceId.
     */
    private static final String DEFAULT_EPSON_PRINTER_ID = "TM";
    private static final String DEFAULT_EPSON_PRINTER_NAME = "Epson TM Series";
    private static final int EPSON_VID = 1208;

    /**
     * Each model carries the id compared against the SDK device type, a spec id passed to the SDK
     * Printer constructor, and a printable width. One-argument entries reuse the id as spec id and
     * take width 576, two-argument entries keep spec id equal to id with their own width, and only
     * TM_L90 has a separate spec id.
     */
    enum EpsonPrinterModel {
        UNKNOWN     (-1),
        TM_M10      (0, 420),
        TM_M30      (1),
        TM_P20      (2),
        TM_P60      (3),
        TM_P60II    (4),
        TM_P80      (5),
        TM_T20      (6),
        TM_T60      (7),
        TM_T70      (8),
        TM_T81      (9),
        TM_T82      (10),
        TM_T83      (11),
        TM_T88      (12, 512),
        TM_T90      (13),
        TM_T90KP    (14),
        TM_U220     (15),
        TM_U330     (15),
        TM_L90      (17, 12, 560),
        TM_H6000    (18),
        TM_T83III   (19),
        TM_T100     (20),
        TM_L100     (28);

        private int mModelId;
        private int mSpecId;
        private int mPrintableWidth;

        EpsonPrinterModel(int id) {
            this(id, id, 576);
        }

        EpsonPrinterModel(int id, int width) {
            this(id, id, width);
        }

        EpsonPrinterModel(int id, int specId, int width) {
            mModelId = id;
            mSpecId = specId;
            mPrintableWidth = width;
        }

        public int getModelId() {
            return mModelId;
        }

        public int getModelSpecId() {
            return mSpecId;
        }

        public int getPrintableWidth() {
            return mPrintableWidth;
        }

        /**
         * TM_T88 gives "TM-T88"; the impact and label checks test this dashed form.
         */
        public String getModelName() {
            return name().replace("TM_", "TM-");
        }

        public String getPureModelName() {
            return name().replace("TM_", "");
        }

        /**
         * Only the entries whose dashed name contains "-U" qualify, that is TM_U220 and TM_U330.
         */
        public boolean isImpactModel() {
            return getModelName().contains("-U");
        }

        /**
         * Matches the L90 and L100 entries through "-L" and the P20, P60, P60II and P80 entries
         * through "-P".
         */
        public boolean isLabelModel() {
            return getModelName().contains("-L") || getModelName().contains("-P");
        }

        @Override
        public String toString() {
            // TM_T88 renders as "12 (TM_T88)".
            return String.format("%s (%s)", getModelId(), name());
        }

        /**
         * Scans in declaration order and returns the first match, so id 15, carried by both
         * TM_U220 and TM_U330, resolves to TM_U220; unmatched ids give UNKNOWN.
         */
        public static EpsonPrinterModel fromId(int id) {
            EpsonPrinterModel[] models = values();
            for (EpsonPrinterModel model : models) {
                if (model.getModelId() == id) {
                    return model;
                }
            }
            return UNKNOWN;
        }

        /**
         * Uppercases the input and returns the first model, in declaration order, whose pure name
         * occurs anywhere in it, so suffixes are tolerated: "TM-T88V" contains "T88" and yields
         * TM_T88. Null or empty input gives UNKNOWN.
         */
        public static EpsonPrinterModel fromName(String name) {
            if (TextUtils.isEmpty(name)) {
                return UNKNOWN;
            }
            name = name.toUpperCase();
            EpsonPrinterModel[] models = values();
            for (EpsonPrinterModel model : models) {
                if (name.contains(model.getPureModelName())) {
                    return model;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The given text is wrapped in the localized general Epson error string; the constructors
     * taking an Epos2Exception use its error status as the error code, so callers can map it with
     * getStatusByCode.
     */
    public class EpsonPrintJobFailedException extends PrintJobFailedException {

        EpsonPrintJobFailedException(String message) {
            super(LocalizationManager.getString(R.string.printer_epson_general_error_message, message));
        }

        EpsonPrintJobFailedException(String message, int errorCode) {
            super(LocalizationManager.getString(R.string.printer_epson_general_error_message, message), errorCode);
        }

        EpsonPrintJobFailedException(String message, Epos2Exception e) {
            this(message, e.getErrorStatus());
        }

        EpsonPrintJobFailedException(Epos2Exception e) {
            this(e.getMessage(), e);
        }
    }

    /**
     * Builds a printer from a discovered or restored DeviceInfo. super.setName is called so the
     * override's id rebuilding and property restore do not run during construction. A model match
     * by name wins over one by device type, and only when the device type alone matches is the
     * name replaced with that model's dashed name.
     */
    private EpsonPrinter(Context context, DeviceInfo deviceInfo) {
        super(context, DEFAULT_EPSON_PRINTER_ID, DEFAULT_EPSON_PRINTER_NAME);

        super.setName(deviceInfo.getDeviceName());
        setAddress(deviceInfo.getTarget());

        // Only LAN printers get a display address, taken from the device's IP address.
        if (getInterfaceType() == InterfaceType.LAN) {
            setDisplayAddress(deviceInfo.getIpAddress());
        }

        int epsonModelId = deviceInfo.getDeviceType();
        EpsonPrinterModel modelFinedById = EpsonPrinterModel.fromId(epsonModelId);

        EpsonPrinterModel modelFoundByName = EpsonPrinterModel.fromName(getName());
        if (modelFoundByName != EpsonPrinterModel.UNKNOWN) {
            mEpsonPrinterModel = modelFoundByName;
            epsonModelId = modelFoundByName.getModelId();
        } else if (modelFinedById != EpsonPrinterModel.UNKNOWN) {
            mEpsonPrinterModel = modelFinedById;
            epsonModelId = mEpsonPrinterModel.getModelId();
            super.setName(modelFinedById.getModelName());
        }

        // The printer id prefers the MAC address, then the Bluetooth address, then a synthetic id
        // from interface and model; the synthetic id depends on mEpsonPrinterModel, so it must be
        // built after the model is resolved above.
        String deviceId = !TextUtils.isEmpty(deviceInfo.getMacAddress()) ? deviceInfo.getMacAddress() : deviceInfo.getBdAddress();

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = createDefaultDeviceId();
        }

        setPrinterId(getExtendedDeviceId(deviceId));

        // Keeps the DeviceInfo in the properties so restoreInstance can rebuild this printer
        // later.
        getProperties().setRecoveryData(deviceInfo);

        // When a model was resolved, both logged models are the same; otherwise the second shows
        // what the raw device type maps to.
        LogManager.logWithPrefix("Epson printer", "Creating Epson printer instance: %s, model: %s (%s)",
                getName(), mEpsonPrinterModel, EpsonPrinterModel.fromId(epsonModelId));
    }

    /**
     * A USB printer resolved as TM_T88 gets "TM:USB:12".
     */
    private String createDefaultDeviceId() {
        return String.format("%s:%s:%s", DEFAULT_EPSON_PRINTER_ID, getInterfaceType().name(), mEpsonPrinterModel.getModelId());
    }

    /**
     * TM_M10 gives 420, TM_T88 512, TM_L90 560 and every other known model 576; UNKNOWN or null
     * defers to the superclass.
     */
    @Override
    protected Integer getDefaultPrintableWidth() {
        if (mEpsonPrinterModel == null || mEpsonPrinterModel.equals(EpsonPrinterModel.UNKNOWN)) {
            return super.getDefaultPrintableWidth();
        }

        return mEpsonPrinterModel.getPrintableWidth();
    }

    @Override
    public void setName(String name) {
        super.setName(name);

        // Only names containing "TM-" that resolve to a known model switch the model; the printer
        // id is then rebuilt from the synthetic id rather than a MAC or Bluetooth address, and
        // saved properties are looked up again under it.
        if (!TextUtils.isEmpty(name) && name.contains("TM-")) {
            EpsonPrinterModel printerModel = EpsonPrinterModel.fromName(name);
            if (printerModel != EpsonPrinterModel.UNKNOWN) {
                mEpsonPrinterModel = printerModel;
                setPrinterId(getExtendedDeviceId(createDefaultDeviceId()));

                // Try to restore saved properties one more time with updated ID
                restoreSavedProperties();

                logMessage(String.format("Device model set to: %s", printerModel));
            }
        }
    }

    /**
     * When the superclass lookup under the current id fails, tries two fixed ids in turn,
     * "TM:USB:1" and then the empty id, each passed through getExtendedDeviceId, and returns true
     * at the first success.
     */
    @Override
    protected boolean restoreSavedProperties() {
        if (super.restoreSavedProperties()) {
            return true;
        }

        if (restoreSavedProperties(getExtendedDeviceId("TM:USB:1"))) {
            return true;
        }

        return restoreSavedProperties(getExtendedDeviceId(""));
    }

    /**
     * Returns null when no DeviceInfo was stored as recovery data, since the constructor needs
     * one.
     */
    public static Printer restoreInstance(Context context, PrinterProperties properties) {
        DeviceInfo deviceInfo = properties.getRecoveryData(DeviceInfo.class);
        if (deviceInfo == null) {
            return null;
        }

        return new EpsonPrinter(context, deviceInfo);
    }

    private synchronized com.epson.epos2.printer.Printer getEpsonPrinter() {
        return mEpsonPrinter;
    }

    private synchronized void setEpsonPrinter(com.epson.epos2.printer.Printer printer) {
        mEpsonPrinter = printer;
    }

    @Override
    protected Integer getVendorId() {
        return EPSON_VID;
    }

    /**
     * Creates the shared SDK object for the model's spec id. On any exception it only logs and
     * records the failure, leaving the previous object in place and skipping super.onPrinterReady.
     */
    @Override
    protected synchronized void onPrinterReady() {
        try {
            setEpsonPrinter(new com.epson.epos2.printer.Printer(mEpsonPrinterModel.getModelSpecId(), 0, getContext()));
            super.onPrinterReady();
        } catch (Exception e) {
            logError(e, "Initialization failed");
            DeviceManager.recordException("Epson Printer Init Failed");
            DeviceManager.recordAnalyticsEvent(String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
        }
    }

    @Override
    public boolean isConnected() {
        return super.isConnected() && getEpsonPrinter() != null;
    }

    @Override
    public Boolean isImpactPrinter() {
        return mEpsonPrinterModel != null && mEpsonPrinterModel.isImpactModel();
    }

    @Override
    public Boolean isLabelPrinter() {
        return mEpsonPrinterModel != null && mEpsonPrinterModel.isLabelModel();
    }

    @Override
    public boolean isLineModeSupported() {
        // Impact printers always use line mode; others only with the default kitchen layout and
        // when they are not label printers.
        return isImpactPrinter() || (getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default && !isLabelPrinter());
    }

    @Override
    public boolean usesReceiptPrintingTime() {
        return false;
    }

    /**
     * For USB, an address without a case-insensitive "USB:" prefix gets one before it is handed to
     * the SDK's connect.
     */
    private String getPortAddress() {
        String address = super.getAddress();
        if (getInterfaceType() == InterfaceType.USB) {
            if (!address.toUpperCase().startsWith("USB:")) {
                address = "USB:" + address;
            }
        }
        return address;
    }

    @Override
    public Printer.Type getType() {
        return Type.Epson;
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new EpsonDiscoveryHandler(context, listener);
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        return new EpsonPrintJob(this, task);
    }

    /**
     * Serves both the codes synthesized in checkStatus and the SDK error statuses and
     * receive-callback codes; any code not listed maps to Unknown.
     */
    @Override
    public Status getStatusByCode(int errorCode) {
        switch (errorCode) {
            case 0:
                // Normal
                return Status.Normal;
            case 35:
                return Status.ConnectFailed;
            case 4:
                // Cover open
                return Status.CoverOpen;
            case 7:
                // No print medium
                return Status.PaperEmpty;
            case 32:
                return Status.WaitRemoval;
            case 5:
                return Status.CutterError;
        }
        return Status.Unknown;
    }

    /**
     * Opens a separate SDK connection just for the status query, leaving the shared object
     * untouched, and reports through the callback: onSuccess only for Normal, onError otherwise.
     */
    @Override
    public void checkStatus(Callback<Object> callback) {
        com.epson.epos2.printer.Printer printer = null;
        try {
            printer = new com.epson.epos2.printer.Printer(mEpsonPrinterModel.getModelSpecId(), 0, getContext());
            printer.connect(getPortAddress(), -2);
            PrinterStatusInfo status = printer.getStatus();

            int statusCode = 0;

            // Later checks overwrite earlier ones, so a lost connection outranks an open cover,
            // which outranks paper: paper out with cover open ends as 4, CoverOpen.
            if (status.getPaper() > 0) {
                statusCode = 7;
            }

            if (status.getCoverOpen() > 0) {
                statusCode = 4;
            }

            if (status.getConnection() == 0) {
                statusCode = 35;
            }

            Status printerStatus = getStatusByCode(statusCode);

            if (printerStatus != Status.Normal) {
                // Caught by the second catch below and handed to onError.
                throw new EpsonPrintJobFailedException(printerStatus.getMessage(), statusCode);
            }

            callback.onSuccess(null);
        } catch (Epos2Exception e) {
            // A failing connect or getStatus is mapped from the SDK error status to a printer
            // status and its message.
            Status status = getStatusByCode(e.getErrorStatus());
            EpsonPrintJobFailedException printJobFailedException = new EpsonPrintJobFailedException(status.getMessage(), e.getErrorStatus());
            callback.onError(printJobFailedException);
        } catch (EpsonPrintJobFailedException e) {
            callback.onError(e);
        } finally {
            // Disconnect is attempted whenever the object was created, even if connect failed; its
            // errors are only logged.
            if (printer != null) {
                try {
                    printer.disconnect();
                } catch (Epos2Exception e) {
                    LogManager.logWithPrefix("Epson printer", e);
                }
            }
        }
    }

    /**
     * Turns a print task into SDK commands on the shared printer object, sends them, and closes
     * the port when the SDK reports the result through onPtrReceive.
     */
    public class EpsonPrintJob extends PrintJob implements ReceiveListener {

        EpsonPrintJob(Printer printer, DBPrintTask printTask) {
            super(printer, printTask);
        }

        private void sendCommandsToPrinter(com.epson.epos2.printer.Printer printer) throws Exception {
            try {
                // A connect failure is thrown to the caller before the port is marked open.
                printer.connect(getPortAddress(), -2);
            } catch (Epos2Exception e) {
                Status status = getStatusByCode(e.getErrorStatus());
                throw new EpsonPrintJobFailedException(status.getMessage(), e.getErrorStatus());
            }

            setPortOpen(true);

            try {
                // A failed beginTransaction is only logged and sending continues.
                printer.beginTransaction();
            } catch (Epos2Exception e) {
                LogManager.logWithPrefix("Epson printer", new EpsonPrintJobFailedException(e));
            }

            try {
                // The result arrives asynchronously in onPtrReceive, which closes the port. If
                // sendData throws, the port is closed at once with the exception's status,
                // reported as a job error unless that status maps to Normal.
                printer.setReceiveEventListener(this);
                // Label printers get a 60000 ms timeout.
                int timeout = isLabelPrinter() ? 60000 : -2;
                printer.sendData(timeout);
            } catch (Epos2Exception e) {
                closePort(printer, e.getErrorStatus());
            }
        }

        @Override
        protected void sendToPrinter(Bitmap bitmap, boolean pulseDrawer) throws Exception {
            com.epson.epos2.printer.Printer printer = getEpsonPrinter();

            // The drawer pulse is queued ahead of the image; a failure here is only logged so the
            // print still proceeds.
            if (pulseDrawer) {
                try {
                    addDrawerCommand(printer);
                } catch (Exception e) {
                    LogManager.logWithPrefix("Epson printer", e);
                }
            }

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            // Adds the whole bitmap from its origin at full size, then a cut.
            printer.addImage(bitmap, 0, 0, width, height, -2, -2, -2, -2.0, -2);
            printer.addCut(1);

            sendCommandsToPrinter(printer);
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
            final com.epson.epos2.printer.Printer printer = getEpsonPrinter();

            if (openDrawer) {
                try {
                    addDrawerCommand(printer);
                } catch (Exception e) {
                    LogManager.logWithPrefix("Epson printer", e);
                }
            }

            if (receiptBuilder == null) {
                return;
            }

            ArrayList<ReceiptLineInfo> receiptLines = receiptBuilder.buildReceipt(getPrinter());
            if (receiptLines.isEmpty()) {
                return;
            }

            // Starting from null makes the first line always count as changed, so size, style and
            // alignment are set before any text.
            ReceiptLineInfo.FontSize prevFontSize = null;
            ReceiptLineInfo.FontColor prevFontColor = null;
            ReceiptLineInfo.FontAlignment prevFontAlignment = null;

            StringBuilder commandsBuffer = new StringBuilder();

            // Consecutive lines with the same size, colour and alignment are batched into one
            // addText call.
            for (ReceiptLineInfo lineInfo : receiptLines) {
                boolean attributesChanged = prevFontSize != lineInfo.getFontSize() ||
                                                prevFontColor != lineInfo.getFontColor() ||
                                                prevFontAlignment != lineInfo.getFontAlignment();

                // Buffered text is flushed before the new attributes are set, so it prints with
                // the attributes in effect when it was buffered.
                if (attributesChanged && !TextUtils.isEmpty(commandsBuffer.toString())) {
                    printer.addText(commandsBuffer.toString());
                    commandsBuffer.delete(0, commandsBuffer.length());
                }

                if (attributesChanged) {
                    prevFontSize = lineInfo.getFontSize();
                    prevFontColor = lineInfo.getFontColor();
                    prevFontAlignment = lineInfo.getFontAlignment();

                    printer.addTextSize(prevFontSize.getFontWidth(), prevFontSize.getFontHeight());
                    // Colour is passed as its ordinal plus one and alignment as its ordinal, so
                    // both depend on the declaration order of those enums.
                    printer.addTextStyle(0, 0, 0, prevFontColor.ordinal() + 1);
                    printer.addTextAlign(prevFontAlignment.ordinal());
                }

                switch (lineInfo.getType()) {
                    case TEXT: {
                        commandsBuffer.append(lineInfo.getText());
                        commandsBuffer.append("\n");
                        break;
                    }
                    case SEPARATOR: {
                        // Impact printers get a fixed 33-dash line. Others size it from the
                        // printable width: 576 / 12 = 48, minus 8 gives 40 dashes; 512 / 12 =
                        // 42.67, rounded up to 43, minus 8 gives 35.
                        if (isImpactPrinter()) {
                            commandsBuffer.append("---------------------------------\n");
                        } else {
                            final double charWidth = 12.0;
                            int separatorLen = (int) Math.ceil(getPrintableWidth() / charWidth) - 8;
                            commandsBuffer.append(TransactionReceiptData.maskedString("-", "-", 1, separatorLen)).append("\n");
                        }
                        break;
                    }
                    case LINE_FEED: {
                        // Pending text is flushed first so the feed or cut lands after the text
                        // that preceded it.
                        if (commandsBuffer.length() > 0) {
                            printer.addText(commandsBuffer.toString());
                            commandsBuffer.delete(0, commandsBuffer.length());
                        }
                        printer.addFeedLine(1);
                        break;
                    }
                    case LINE_CUT: {
                        if (commandsBuffer.length() > 0) {
                            printer.addText(commandsBuffer.toString());
                            commandsBuffer.delete(0, commandsBuffer.length());
                        }
                        printer.addCut(1);
                        break;
                    }
                }
            }

            // Flushes text left after the last line, before anything is sent.
            String commands = commandsBuffer.toString();
            if (!TextUtils.isEmpty(commands)) {
                printer.addText(commands);
                commandsBuffer.delete(0, commandsBuffer.length());
            }

            sendCommandsToPrinter(printer);
        }

        @Override
        protected void pulseDrawer() throws Exception {
            final com.epson.epos2.printer.Printer printer = getEpsonPrinter();
            addDrawerCommand(printer);
            sendCommandsToPrinter(printer);
        }

        private void addDrawerCommand(com.epson.epos2.printer.Printer printer) throws Exception {
            // Drawer1 selects pulse argument 0; any other option selects 1.
            int drawerSettings = getCashDrawerOption() == CashDrawerOption.Drawer1 ? 0 : 1;
            printer.addPulse(drawerSettings, 0);
        }

        /**
         * A null status code means an explicit close with no result to report; a non-null code
         * comes from the SDK callback or a failed send and decides success or error.
         */
        private synchronized void closePort(final com.epson.epos2.printer.Printer printer, final Integer printJobStatusCode) {
            logMessage(printJobStatusCode != null ? "Close port" : "Close port and dispose");

            setPortOpen(false);

            // Without a printer object nothing can be closed, so the job is failed with the
            // localized finish-job error.
            if (printer == null) {
                onPrintJobError(new EpsonPrintJobFailedException(LocalizationManager.getString(R.string.printer_error_failed_finish_job)));
                return;
            }

            try {
                // Removing the listener stops further callbacks for this job, and clearing the
                // buffer drops any queued commands so the next job starts empty.
                printer.setReceiveEventListener(null);
                printer.clearCommandBuffer();
            } catch (Exception e) {
                LogManager.logWithPrefix("Epson printer", e);
            }

            try {
                printer.endTransaction();
            } catch (Epos2Exception e) {
                LogManager.logWithPrefix("Epson printer", new EpsonPrintJobFailedException(e));
            }

            // Disconnect and result reporting run on a new thread; success or error is reported
            // only when a status code was given.
            new Thread(new Runnable() {
                public synchronized void run() {
                    try {
                        printer.disconnect();
                    } catch (Epos2Exception e) {
                        LogManager.logWithPrefix("Epson printer", new EpsonPrintJobFailedException(e));
                    }

                    if (printJobStatusCode != null) {
                        Status printJobStatus = EpsonPrinter.this.getStatusByCode(printJobStatusCode);

                        if (printJobStatus == Status.Normal) {
                            onPrintJobSuccess();
                        } else {
                            onPrintJobError(new EpsonPrintJobFailedException(printJobStatus.getMessage(), printJobStatusCode));
                        }
                    }
                }
            }).start();
        }

        @Override
        protected synchronized void closePort() {
            // Closes the shared object without a status code, so no success or error is reported.
            closePort(getEpsonPrinter(), null);
        }

        @Override
        public void onPtrReceive(final com.epson.epos2.printer.Printer printer, final int code, final PrinterStatusInfo status, final String printJobId) {
            // The code is passed on only when the callback's printer is the current shared object;
            // a different object is closed without reporting a result.
            closePort(printer, printer.equals(EpsonPrinter.this.getEpsonPrinter()) ? code : null);
        }
    }

    /**
     * Runs SDK discovery, collects every reported DeviceInfo, and stops once 15 s pass without a
     * new device, then turns the collected devices into printers and reports them.
     */
    public static class EpsonDiscoveryHandler extends PrinterDiscoveryHandler {
        /**
         * Volatile because it is read and written from the SDK discovery callback, the timeout
         * runnable and the public start and cancel calls.
         */
        private volatile boolean mIsDiscoveryInProgress = false;
        private List<DeviceInfo> discoveredPorts = new ArrayList<>();
        private Handler mTimeoutHandler = new Handler();
        /**
         * Runs on timeout or directly when starting fails: stops discovery, reports the collected
         * ports and signals the end.
         */
        private Runnable mTimeoutRunnable = new Runnable() {
            public synchronized void run() {
                // The printers search is stopping here by timeout callback
                stopDiscovery();
                onPortsDiscovered(discoveredPorts);
                onDiscoveryFinished();
            }
        };

        EpsonDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        private synchronized void restartTimeoutTimer() {
            // Any pending timeout is removed first; a new one is posted only while discovery runs
            // and is not cancelled, so devices found after a cancel just clear the timer.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            if (mIsDiscoveryInProgress && !isCancelled()) {
                // if no printers will be found in this timeout, the search will be stopped anyway
                mTimeoutHandler.postDelayed(mTimeoutRunnable, 15000);
            }
        }

        @Override
        protected Type getPrinterType() {
            return Type.Epson;
        }

        @Override
        public synchronized void startDiscovery() {
            LogManager.logWithPrefix("Epson printer", "Start Discovery");
            super.startDiscovery();
            // A second call while discovery runs only reaches the superclass and does not restart
            // the SDK search.
            if (mIsDiscoveryInProgress) {
                return;
            }
            try {
                FilterOption filterOption = new FilterOption();
                filterOption.setDeviceType(1);
                filterOption.setEpsonFilter(0);
                LogManager.logWithPrefix("Epson printer", "Start Discovery [options=%s]", filterOption.toString());
                Discovery.start(getContext(), filterOption, printerPort -> {
                    // Each found device restarts the 15 s timer, so discovery continues as long as
                    // devices keep arriving.
                    discoveredPorts.add(printerPort);
                    LogManager.logWithPrefix("Epson printer", "Discovered: [name=%s], [ip=%s], [target=%s]", printerPort.getDeviceName(), printerPort.getIpAddress(), printerPort.getTarget());
                    restartTimeoutTimer();
                });
                mIsDiscoveryInProgress = true;
                restartTimeoutTimer();
            } catch (Exception | Error e) {
                LogManager.logWithPrefix("Epson printer", e);
                // On a start failure the timeout runnable runs at once: stopDiscovery does nothing
                // because the flag is still false, then the ports collected so far are reported
                // and discovery is marked finished.
                mTimeoutRunnable.run();
            }
        }

        @Override
        public synchronized void cancelDiscovery() {
            super.cancelDiscovery();
            // Stops the SDK search without reporting ports or finishing, unlike the timeout path.
            stopDiscovery();
        }

        private void stopDiscovery() {
            if (!mIsDiscoveryInProgress) {
                return;
            }
            // The flag is cleared before anything else so restartTimeoutTimer cannot post a new
            // timeout.
            mIsDiscoveryInProgress = false;
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            // Retries stop only while the SDK reports error status 6; success or any other error
            // ends the loop.
            while (true) {
                try {
                    Discovery.stop();
                    break;
                } catch (Exception | Error e) {
                    if (e instanceof Epos2Exception && ((Epos2Exception) e).getErrorStatus() == 6) {
                        // Keep trying to stop the device discovery while this error status is reported
                        LogManager.logWithPrefix("Epson printer", (Epos2Exception) e);
                    } else {
                        break;
                    }
                }
            }
        }

        private void onPortsDiscovered(List<DeviceInfo> printerPorts) {
            ArrayList<Printer> printers = new ArrayList<>();

            for (DeviceInfo deviceInfo : printerPorts) {
                // Devices without a target are skipped since the target becomes the printer
                // address.
                if (TextUtils.isEmpty(deviceInfo.getTarget())) {
                    continue;
                }
                Printer printer = new EpsonPrinter(getContext(), deviceInfo);
                // Duplicates by Printer.equals are dropped, keeping the first one found.
                if (ListHelper.firstOrDefault(printers, printer::equals) != null) {
                    continue;
                }
                printers.add(printer);
            }

            onPrintersDiscovered(printers);
        }
    }
}
