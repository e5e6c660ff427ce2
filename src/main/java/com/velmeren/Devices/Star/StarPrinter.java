/*
 * Drives Star receipt printers: it discovers them over USB, TCP and Bluetooth, builds each
 * printer's identity and paper width from the port info, and sends print jobs as Star command
 * bytes. A job is either a whole receipt bitmap or a list of receipt lines (text, tables,
 * separators, codes, cuts). Both kinds are turned into one command buffer by an ICommandBuilder
 * and passed to sendCommandsToPrinter. That method opens a port, waits, optionally checks status
 * around the write, then releases the port. The open port is kept in mCurrentPort so that
 * checkStatus, closePort and disconnect, running on other threads, can reach it.
 */
package com.velmeren.Devices.Star;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.PrintJob;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptLineInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A printer is created from a PortInfo, either at discovery or from the PortInfo saved as recovery
 * data. Each job opens and releases its own port.
 */
public class StarPrinter extends Printer {
    private static final String DEFAULT_STAR_PRINTER_NAME = "Star Series";
    private static final String DEFAULT_STAR_PRINTER_ID = "TSP";
    /**
     * Used in place of the base default start-up delay for printers that are not on Bluetooth.
     */
    private static final long FAST_INIT_PRINTING_TIME_MILLIS = 100; // 0.1 second
    // Delay after a drawer pulse before the port is released
    private static final long DRAWER_PULSE_SETTLE_MILLIS = 250;

    /**
     * Emulation used for bitmap jobs and drawer pulses. It switches to StarGraphic in the
     * constructor when the name or address contains "TSP". Line-based receipts always use
     * StarPRNT.
     */
    private StarIoExt.Emulation mEmulationMode = StarIoExt.Emulation.StarPRNT;
    /**
     * The port in use, shared between job threads and closePort. It is read and written only
     * through the synchronized accessors or disconnect.
     */
    private StarIOPort mCurrentPort = null;

    /**
     * The name becomes the reported model name, and the address becomes the port name.
     */
    private StarPrinter(Context context, PortInfo portInfo) {
        super(context, DEFAULT_STAR_PRINTER_ID, DEFAULT_STAR_PRINTER_NAME);

        String modelName = portInfo.getModelName();
        String portName = portInfo.getPortName();

        this.setName(modelName);
        this.setAddress(portName);

        // A printer that only reports the generic series name gets its port name appended, so
        // several such printers can be told apart.
        if (DEFAULT_STAR_PRINTER_NAME.equals(this.getName())) {
            this.setName(DEFAULT_STAR_PRINTER_NAME + " " + portName);
        }

        // The device id prefers the MAC address, then the USB serial number. If both are empty, it
        // falls back to "TSP:" plus the interface type name, so printers without a hardware id on
        // the same interface share one id.
        String deviceId;
        if (!TextUtils.isEmpty(portInfo.getMacAddress())) {
            deviceId = portInfo.getMacAddress();
        } else {
            deviceId = portInfo.getUSBSerialNumber();
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DEFAULT_STAR_PRINTER_ID + ":" + this.getInterfaceType().name();
        }
        this.setPrinterId(this.getExtendedDeviceId(deviceId));

        String name = this.getName().toUpperCase();
        String address = this.getAddress().toUpperCase();

        // Stores the PortInfo so that restoreInstance can rebuild this printer later.
        this.getProperties().setRecoveryData(portInfo);

        // The check is case-insensitive because both name and address are upper-cased. For
        // example, a name containing "tsp" selects StarGraphic.
        if (name.contains(DEFAULT_STAR_PRINTER_ID) || address.contains(DEFAULT_STAR_PRINTER_ID)) {
            mEmulationMode = StarIoExt.Emulation.StarGraphic;
        }
    }

    @Override
    protected boolean restoreSavedProperties() {
        // If nothing is saved under the normal id, it retries with the extended id built from an
        // empty device id.
        if (super.restoreSavedProperties()) {
            return true;
        }
        return restoreSavedProperties(this.getExtendedDeviceId(""));
    }

    /**
     * Returns null when no PortInfo was saved, so callers must handle a missing printer.
     */
    public static Printer restoreInstance(Context context, PrinterProperties properties) {
        PortInfo recoveryData = properties.getRecoveryData(PortInfo.class);
        if (recoveryData == null) {
            return null;
        }

        return new StarPrinter(context, recoveryData);
    }

    @Override
    public boolean usesInitPrintingTime() {
        return true;
    }

    @Override
    public long getInitPrintingTimeMillis() {
        // Only the unchanged base default is shortened, to 100 ms, and only for non-Bluetooth
        // printers. A configured custom value is kept, and a "BT:" address keeps the default.
        long initPrintingTimeMillis = super.getInitPrintingTimeMillis();

        boolean isBluetooth = this.getAddress().toUpperCase().startsWith("BT:");
        if (!isBluetooth && (initPrintingTimeMillis == DEFAULT_INIT_PRINTING_TIME_MILLIS)) {
            initPrintingTimeMillis = FAST_INIT_PRINTING_TIME_MILLIS;
        }
        return initPrintingTimeMillis;
    }

    // Models that print on 4-inch (832-pixel) paper
    private static List<String> sFourInchPaperModelsWith = Arrays.asList("SM-S4",
                                                                         "SM-T4");
    // Models that print on 2-inch (384-pixel) paper
    private static List<String> sTwoInchPaperModels = Arrays.asList("MPOP",
                                                                    "PRINT2",
                                                                    "SM-S2",
                                                                    "SM-L2",
                                                                    "SK1-2");

    /**
     * Returns the auto-detected printable width based on the printer name or address.
     * If the model is in the static list of 4-inch printers, returns 832;
     * if it is in the static list of 2-inch printers, returns 384.
     * Otherwise falls back to the default width from the base class.
     */
    @Override
    protected Integer getDefaultPrintableWidth() {
        // For example, a name containing "SM-S2" skips the 4-inch loop and returns 384 in the
        // second loop. A name matching neither list uses the base width.
        String name = this.getName().toUpperCase();
        String normalizedAddress = this.getAddress().toUpperCase();
        for (String v : sFourInchPaperModelsWith) {
            if (name.contains(v) || normalizedAddress.contains(v)) return 832;
        }
        for (String v : sTwoInchPaperModels) {
            if (name.contains(v) || normalizedAddress.contains(v)) return 384;
        }
        return super.getDefaultPrintableWidth();
    }

    // Unsupported model name patterns; each '*' stands for a digit
    private static final List<String> DISABLED_MODELS = Arrays.asList(
        "sp7**",
        "sp_7**",
        "sp-7**",
        "star7**",
        "s7**",
        "s-7**",
        "s_7**"
    );

    private static final int STAR_VID = 1305;
    @Override
    protected Integer getVendorId() {
        return STAR_VID;
    }

    @Override
    public Printer.Type getType() {
        return Printer.Type.Star;
    }

    /**
     * For a USB address containing '/', the last two path parts become "USB:<second-last>-<last>".
     * For example, ".../5/1305" becomes "USB:5-1305". A non-numeric part makes Integer.valueOf
     * throw NumberFormatException. All other addresses are returned unchanged.
     */
    private String getPortAddress() {
        String portAddress = super.getAddress();
        if (this.getInterfaceType() == InterfaceType.USB && portAddress.contains("/")) {
            String[] components = portAddress.split("/");
            if (components.length >= 2) {
                int productId = Integer.valueOf(components[components.length - 2]);
                int vendorId = Integer.valueOf(components[components.length - 1]);

                portAddress = "USB:" + productId + "-" + vendorId;
            }
        }
        return portAddress;
    }

    /**
     * This is synchronized so that a job thread and closePort see the same port reference.
     */
    private synchronized void setCurrentPort(StarIOPort currentPort) {
        mCurrentPort = currentPort;
    }

    private synchronized StarIOPort getCurrentPort() {
        return mCurrentPort;
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        return new StarPrinter.StarDiscoveryHandler(context, discoveryListener);
    }

    /**
     * Line mode is offered only while kitchen text mode is on.
     */
    @Override
    public boolean isLineModeSupported() {
        return this.isKitchenTextMode();
    }

    @Override
    public boolean isKitchenTextModeSupported() {
        return true;
    }

    /**
     * The port is opened, checked and released on a background thread, and the result is reported
     * through the callback: onSuccess(null) or onError.
     */
    @Override
    public void checkStatus(Callback<Object> callback) {
        ThreadsHelper.runOnBackground("StarPrinter:checkStatus", () -> {
            StarIOPort port = null;

            try {
                // The timeout is 10000 ms. The port is published before the null check so that
                // closePort can release it during the start-up sleep.
                port = StarIOPort.getPort(this.getPortAddress(), "", 10000, this.getContext());
                this.setCurrentPort(port);

                // The start-up delay runs even when getPort returned null, so a failure is
                // reported only after the wait.
                Thread.sleep(this.getInitPrintingTimeMillis());

                if (port == null) {
                    throw new StarIOPortException("Failed to open port");
                }

                StarPrinterStatus status;

                // start StarPrinterStatus checking
                status = port.beginCheckedBlock();

                // Paper still present counts as an error here, because checkPaper is true before
                // anything is sent.
                this.validateStatus(status, true);

                // end StarPrinterStatus checking. After 30 seconds, it regards it as a timeout.
                port.setEndCheckedBlockTimeoutMillis(30000);

                status = port.endCheckedBlock();

                this.validateStatus(status, false);
                callback.onSuccess(null);

            } catch (Exception e) {
                callback.onError(e);

            } finally {
                // This runs on success and on failure, so the port is always released and
                // mCurrentPort is cleared.
                disconnect(port);
            }
        });
    }

    /**
     * A null status passes without an error. Only the first matching condition is reported, in
     * this order: cover open, paper empty, offline, paper present (only when checkPaper), cutter
     * error, then unrecoverable error mapped to Unknown. The chosen status message becomes a
     * StarIOPortException.
     */
    private void validateStatus(StarPrinterStatus starPrinterStatus, boolean checkPaper) throws StarIOPortException {
        if (starPrinterStatus == null) {
            return;
        }

        Status printerStatus = null;

        if (starPrinterStatus.coverOpen) {
            printerStatus = Status.CoverOpen;

        } else if (starPrinterStatus.receiptPaperEmpty) {
            printerStatus = Status.PaperEmpty;

        } else if (starPrinterStatus.offline) {
            printerStatus = Status.Disconnected;

        } else if (starPrinterStatus.paperPresent && checkPaper) {
            printerStatus = Status.WaitRemoval;

        } else if (starPrinterStatus.cutterError) {
            printerStatus = Status.CutterError;

        } else if (starPrinterStatus.unrecoverableError) {
            printerStatus = Status.Unknown;
        }

        if (printerStatus != null) {
            throw new StarIOPortException(printerStatus.getMessage());
        }
    }

    /**
     * This is synchronized with closePort, so the port is released once at a time. mCurrentPort is
     * cleared only if releasePort does not throw. Failures are logged, not rethrown, so cleanup
     * never hides the job's own result.
     */
    synchronized protected void disconnect(StarIOPort port) {
        if (port == null) {
            return;
        }

        try {
            StarIOPort.releasePort(port);
            this.setCurrentPort(null);

        } catch (Throwable e) {
            LogManager.logWithPrefix("Printer Log", e);
        }
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        return new StarPrintJob(this, task);
    }

    /**
     * An inner class that reads the outer printer's emulation, width, drawer option and port
     * through StarPrinter.this.
     */
    public class StarPrintJob extends PrintJob {
        StarPrintJob(Printer printer, DBPrintTask task) {
            super(printer ,task);
        }

        @Override
        protected void sendToPrinter(Bitmap image, boolean openDrawer) throws Exception {
            // The drawer command is appended before the bitmap, so the drawer opens before
            // printing starts. The image is scaled to the printable width, and the paper is fully
            // cut after a feed.
            ICommandBuilder builder = StarIoExt.createCommandBuilder(mEmulationMode);

            builder.beginDocument();

            if (openDrawer) {
                appendDrawerCommand(builder);
            }

            builder.appendBitmap(image, false, StarPrinter.this.getPrintableWidth(), true);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCutWithFeed);

            builder.endDocument();

            sendCommandsToPrinter(builder.getCommands());
        }

        /**
         * Sends only the peripheral pulse, with no text or cut.
         */
        @Override
        protected void pulseDrawer() throws Exception {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(mEmulationMode);
            builder.beginDocument();
            appendDrawerCommand(builder);
            builder.endDocument();
            sendCommandsToPrinter(builder.getCommands());
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder builder, final boolean openDrawer) throws Exception {
            // These checks report through onPrintJobError and return instead of throwing, so the
            // caller sees a failed job, not an exception.
            Printer printer = this.getPrinter();

            if (printer == null) {
                this.onPrintJobError(new PrintJobFailedException(R.string.printer_status_message_disconnected));
                return;
            }

            if (builder == null) {
                this.onPrintJobError(new PrintJobFailedException(R.string.printer_missing_print_job_message));
                return;
            }

            ArrayList<ReceiptLineInfo> receipt = builder.buildReceipt(printer);
            if (receipt.isEmpty()) {
                this.onPrintJobError(new PrintJobFailedException(R.string.printer_missing_data_to_print));
                return;
            }

            // StarPRNT is used here whatever mEmulationMode says, because line-based printing is
            // only offered in kitchen text mode.
            ICommandBuilder commandBuilder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
            commandBuilder.beginDocument();

            // Set encoding type
            Charset usAscii = StandardCharsets.US_ASCII;
            // Code page, international set and zero character spacing are set once, before any
            // line is added.
            commandBuilder.appendCodePage(ICommandBuilder.CodePageType.CP998);
            commandBuilder.appendInternational(ICommandBuilder.InternationalType.USA);
            commandBuilder.appendCharacterSpace(0);

            if (openDrawer) {
                appendDrawerCommand(commandBuilder);
            }

            for (ReceiptLineInfo lineObject : receipt) {
                ReceiptLineInfo.Type type = lineObject.getType();

                // Non-text lines such as separators, codes and cuts keep Left alignment and
                // REGULAR size.
                ICommandBuilder.AlignmentPosition alignment = ICommandBuilder.AlignmentPosition.Left;
                ReceiptLineInfo.FontSize fontSize = ReceiptLineInfo.FontSize.REGULAR;
                if (type.isRelatedToText()) {
                    boolean isTable = (type == ReceiptLineInfo.Type.TABLE);
                    // Table rows take their alignment from the first column when there is one, but
                    // their font size from the row itself.
                    ReceiptLineInfo line = isTable && !lineObject.getColumns().isEmpty() ? lineObject.getColumns().get(0) : lineObject;

                    alignment = this.fetchAlignment(line);
                    fontSize = lineObject.getFontSize();
                }

                // A line type not listed here adds nothing to the buffer.
                switch (lineObject.getType()) {
                    case TEXT:
                        appendTextCommand(lineObject.getText(), commandBuilder, usAscii, alignment, fontSize);
                        break;
                    case TABLE:
                        appendTableCommand(lineObject, commandBuilder, usAscii, alignment, fontSize);
                        break;
                    case SEPARATOR:
                        appendSeparatorCommand(commandBuilder, usAscii);
                        break;
                    case LINE_FEED:
                        commandBuilder.appendLineFeed();
                        break;
                    case LINE_CUT:
                        commandBuilder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCutWithFeed);
                        break;
                    case QRCODE:
                        // QR codes are always centered, using model 2, error level L and cell size
                        // 4, whatever alignment the line asks for.
                        commandBuilder.appendQrCodeWithAlignment(lineObject.getText().getBytes(usAscii),
                                ICommandBuilder.QrCodeModel.No2,
                                ICommandBuilder.QrCodeLevel.L,
                                4,
                                ICommandBuilder.AlignmentPosition.Center);
                        break;
                    case BARCODE:
                        // The "{B" prefix selects Code 128 code set B before the line's text. The
                        // bars are 40 dots high, in width mode 2, with no text below them.
                        commandBuilder.appendBarcodeWithAlignment(("{B" + lineObject.getText()).getBytes(usAscii),
                                ICommandBuilder.BarcodeSymbology.Code128,
                                ICommandBuilder.BarcodeWidth.Mode2,
                                40,
                                false,
                                ICommandBuilder.AlignmentPosition.Center
                        );
                        break;
                }
            }

            commandBuilder.endDocument();

            // All lines go to the printer as one buffer, so a port failure means nothing from this
            // receipt is printed.
            this.sendCommandsToPrinter(commandBuilder.getCommands());
        }

        /**
         * Any alignment other than right or center, including left, falls to Left.
         */
        private ICommandBuilder.AlignmentPosition fetchAlignment(ReceiptLineInfo line) {
            switch (line.getFontAlignment()) {
                case ALIGNMENT_RIGHT:
                    return ICommandBuilder.AlignmentPosition.Right;
                case ALIGNMENT_CENTER:
                    return ICommandBuilder.AlignmentPosition.Center;
                default:
                    return ICommandBuilder.AlignmentPosition.Left;
            }
        }

        private void appendSeparatorCommand(ICommandBuilder commandBuilder, Charset usAscii) {
            // Number of dashes per line, derived from the printable width
            int printerCharPerLine = (int) Math.ceil(StarPrinter.this.getPrintableWidth() / 11.2) - 8;

            String dashes = TransactionReceiptData.maskedString("-", "-", 1, printerCharPerLine) + "\n";

            // The dashes are centered and alignment is reset to Left, so the next line does not
            // inherit the centering.
            commandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            commandBuilder.append(dashes.getBytes(usAscii));
            commandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        }

        private void appendTableCommand(ReceiptLineInfo lineObject,
                                        ICommandBuilder builder,
                                        Charset charset,
                                        ICommandBuilder.AlignmentPosition alignmentPosition,
                                        ReceiptLineInfo.FontSize fontSize
        ) {
            // Alignment is set before the empty check, so a table with no columns still changes
            // the alignment and prints nothing.
            builder.appendAlignment(alignmentPosition);
            List<ReceiptLineInfo> columns = lineObject.getColumns();

            if (columns.isEmpty()) return;

            // The columns are joined with ten spaces, with no padding to the paper width. For
            // example, "Total" and "12.00" become "Total          12.00".
            String separator = "          ";
            String line = ListHelper.join(ListHelper.map(columns, ReceiptLineInfo::getText), separator);

            this.appendTextCommand(line, builder, charset, alignmentPosition, fontSize);
        }

        private void appendTextCommand(String line,
                                       ICommandBuilder builder,
                                       Charset charset,
                                       ICommandBuilder.AlignmentPosition alignmentPosition,
                                       ReceiptLineInfo.FontSize fontSize
        ) {
            builder.appendAlignment(alignmentPosition);
            // The trailing newline ends the line. Width and height multipliers come from the font
            // size, and alignment is reset to Left afterwards.
            builder.appendMultiple(
                    (line + "\n").getBytes(charset),
                    fontSize.getFontWidth(),
                    fontSize.getFontHeight()
            );
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        }

        private void appendDrawerCommand(ICommandBuilder commandBuilder) {
            // Any cash drawer option other than Drawer1 uses peripheral channel 2.
            ICommandBuilder.PeripheralChannel peripheralChannel = StarPrinter.this.getCashDrawerOption() == CashDrawerOption.Drawer1 ? ICommandBuilder.PeripheralChannel.No1 : ICommandBuilder.PeripheralChannel.No2;
            commandBuilder.appendPeripheral(peripheralChannel);
        }

        private void sendCommandsToPrinter(byte[] commands) throws Exception {
            StarIOPort port = null;
            Printer printer = getPrinter();
            // Falls back to a 500 ms start-up delay when the job has no printer.
            long initPrintingTimeMillis = printer != null ? printer.getInitPrintingTimeMillis() : 500;
            boolean isDrawerPulse = this.getType() == Type.DrawerPulse;
            // Drawer-only jobs must not be blocked by paper/cover status
            boolean checkStatus = printer != null && printer.isPrintQueueEnabled() && !isDrawerPulse;

            try {
                long openDuration = System.currentTimeMillis();
                // The open time is measured and logged to help tell a slow connection apart from
                // the start-up delay.
                port = StarIOPort.getPort(StarPrinter.this.getPortAddress(), "", 10000, StarPrinter.this.getContext());
                openDuration = System.currentTimeMillis() - openDuration;
                LogManager.logWithPrefix("Printer Log", "Port opened in %d ms, init delay %d ms [printer=%s]", openDuration, initPrintingTimeMillis, StarPrinter.this.getAddress());
                // The port-open flag and mCurrentPort are set before sleeping, so closePort can
                // cut the wait short by releasing the port.
                this.setPortOpen(port != null);
                StarPrinter.this.setCurrentPort(port);
                Thread.sleep(initPrintingTimeMillis);

                if (port == null) {
                    throw new StarIOPortException("Failed to open port");
                }

                StarPrinterStatus status = null;

                if (checkStatus) {
                    // start StarPrinterStatus checking
                    status = port.beginCheckedBlock();
                    // A blocking status, such as an open cover or paper not removed, throws before
                    // any bytes are written, so the job fails without printing.
                    StarPrinter.this.validateStatus(status, true);

                    // end StarPrinterStatus checking. After 30 seconds, it regards it as a timeout.
                    port.setEndCheckedBlockTimeoutMillis(30000);
                }

                long writeDuration = System.currentTimeMillis();
                port.writePort(commands, 0, commands.length);
                writeDuration = System.currentTimeMillis() - writeDuration;
                LogManager.logWithPrefix("Printer Log", "%d bytes written in %d ms [printer=%s]", commands.length, writeDuration, StarPrinter.this.getAddress());

                // A drawer pulse waits 250 ms. Other jobs wait the printer's receipt printing time
                // before the end-of-block check and the release.
                long sleepDurationMillis = isDrawerPulse ? DRAWER_PULSE_SETTLE_MILLIS : StarPrinter.this.getReceiptPrintingTimeMillis();
                Thread.sleep(sleepDurationMillis);

                if (checkStatus) {
                    try {
                        status = port.endCheckedBlock();
                        StarPrinter.this.validateStatus(status, false);
                    } catch (StarIOPortException e) {
                        // The commands were already sent, so a post-write status failure is only logged
                        LogManager.logWithPrefix("Printer Log", "Post-write status check failed, skipping retry: " + e.getMessage());
                    }
                }

                // Success is reported even if the post-write status check failed.
                this.onPrintJobSuccess();

            } catch (StarIOPortException e) {
                // Only StarIOPortException becomes a job error. Other exceptions, such as an
                // interrupt during sleep or a failed getPort, still propagate to the caller after
                // cleanup.
                this.onPrintJobError(e);

            } finally {
                // This always runs, so the port is released and the flag is cleared on every path.
                this.setPortOpen(false);
                StarPrinter.this.disconnect(port);
            }
        }

        @Override
        synchronized protected void closePort() {
            this.setPortOpen(false);
            StarPrinter.this.disconnect(StarPrinter.this.getCurrentPort());
        }
    }

    /**
     * Finds Star printers and reports them as StarPrinter instances to the discovery listener.
     */
    public static class StarDiscoveryHandler extends PrinterDiscoveryHandler {

        StarDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        protected Printer.Type getPrinterType() {
            return Printer.Type.Star;
        }

        @Override
        synchronized public void startDiscovery() {
            // The base setup runs first, then a new search thread is stored in mDiscoveryThread
            // and started.
            super.startDiscovery();

            mDiscoveryThread = new DiscoveryThread();
            mDiscoveryThread.start();
        }

        private class DiscoveryThread extends PrinterDiscoveryHandler.DiscoveryThread {

            private DiscoveryThread() {
                super();
            }

            @Override
            public void run() {
                // USB, TCP and Bluetooth are searched one after another. A failure in one
                // interface is ignored, so the others are still searched. Cancellation is checked
                // between searches, and a cancelled search reports nothing, not even partial
                // results.
                List<PortInfo> printerPorts = new ArrayList<>();

                try {
                    printerPorts.addAll(StarIOPort.searchPrinter("USB:", getContext()));
                } catch (Exception | Error ignored) {
                }

                if (isCancelled()) {
                    return;
                }

                try {
                    printerPorts.addAll(StarIOPort.searchPrinter("TCP:", getContext()));
                } catch (Exception | Error ignored) {
                }

                if (isCancelled()) {
                    return;
                }

                try {
                    printerPorts.addAll(StarIOPort.searchPrinter("BT:", getContext()));
                } catch (Exception | Error ignored) {
                }

                if (isCancelled()) {
                    return;
                }

                // Results are reported before the finished signal.
                onPortsDiscovered(printerPorts);
                onDiscoveryFinished();
            }
        }

        /**
         * An empty or null model name counts as supported. The regex is rebuilt on every call and
         * matched anywhere in the lower-cased name, so a disabled pattern found inside a longer
         * name also rejects it.
         */
        private boolean isSupportedModel(String modelName) {
            if (TextUtils.isEmpty(modelName)) {
                return true;
            }

            String regex = ListHelper.join(StarPrinter.DISABLED_MODELS, "|", s -> {
                int count = 0;
                for (int i = 0; i < s.length(); ++i) {
                    if ('*' == s.charAt(i)) {
                        count++;
                    }
                }
                // Each '*' adds one digit to the count. For example, "s-7**" becomes "s-7\d{2}".
                // An entry without '*' is used as a literal pattern.
                return count > 0
                    ? String.format("%s\\d{%s}", s.replace("*", ""), count)
                    : s;
            });
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(modelName.toLowerCase());
            return !matcher.find();
        }

        /**
         * Ports with empty names and unsupported models are skipped. TCP and USB ports are kept,
         * and Bluetooth ports are kept only if their upper-cased name contains "STAR". Any other
         * prefix is dropped.
         */
        private void onPortsDiscovered(List<PortInfo> ports) {
            ArrayList<Printer> discoveredPrinters = new ArrayList<>();

            for (PortInfo portInfo : ports) {
                String portName = portInfo.getPortName();

                if (TextUtils.isEmpty(portName)) {
                    continue;
                }

                portName = portName.toUpperCase();

                if (!this.isSupportedModel(portInfo.getModelName()))
                    continue;

                if (portName.startsWith("TCP:")
                        || portName.startsWith("USB:")
                        || (portName.startsWith("BT:") && portName.contains("STAR"))) {
                    discoveredPrinters.add(new StarPrinter(this.getContext(), portInfo));
                }
            }

            // The filtered list is always reported, even when it is empty.
            this.onPrintersDiscovered(discoveredPrinters);
        }
    }
}
