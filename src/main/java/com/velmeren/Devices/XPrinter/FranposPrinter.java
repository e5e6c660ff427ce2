/*
 * Drives network receipt printers over a raw socket. Each job builds its whole ESC/POS byte stream
 * in memory, either as a raster image of the rendered receipt or as text lines from a receipt
 * builder, and sends it over one connection to port 9100 at the printer's address. All instances
 * share one single-thread executor, which is recreated on demand after onDestroy shuts it down.
 * Manually added printers are stored in settings as address strings under a key prefix and rebuilt
 * by scanning all preferences.
 */
package com.velmeren.Devices.XPrinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Devices.Printer.PrintJob;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptLineInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A network receipt printer (XPrinter and other ESC/POS printers) added by its IP address. The
 * app writes ESC/POS itself to the printer's raw port 9100; no vendor SDK is involved.
 */
public class FranposPrinter extends Printer {

    private static final int RAW_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * Shared by every instance; it is null before setup and after onDestroy.
     */
    private static ExecutorService sSharedPrintQueue;

    private FranposPrinter(Context context, String ipAddress) {
        super(context, "XP", "XPrinter");
        setAddress(ipAddress);
        setDisplayAddress(ipAddress);
        // The id includes the address, so printers at different IPs get different ids.
        setPrinterId(getExtendedDeviceId("XP:" + ipAddress));
    }

    // Network printers share one queue, so jobs go out one at a time.
    public static synchronized void setup() {
        if (sSharedPrintQueue == null || sSharedPrintQueue.isShutdown()) {
            sSharedPrintQueue = Executors.newSingleThreadExecutor();
        }
    }

    public static synchronized void onDestroy() {
        if (sSharedPrintQueue != null) {
            sSharedPrintQueue.shutdown();
            sSharedPrintQueue = null;
        }
    }

    @Override
    protected ExecutorService getPrintQueue() {
        // Calling setup here recreates the queue if onDestroy shut it down, so a job sent after
        // onDestroy gets a fresh executor.
        setup();
        return sSharedPrintQueue;
    }

    // The address is remembered under the key the printers page checks before deleting.
    public static Printer addManually(Context context, String ipAddress) {
        // A null or empty address yields null and nothing is stored; any other address is trimmed
        // before it is used and stored.
        if (TextUtils.isEmpty(ipAddress)) {
            return null;
        }
        FranposPrinter printer = new FranposPrinter(context, ipAddress.trim());
        Settings.putString(DeviceManager.getManuallyAddedPrinterKey(printer), printer.getAddress());
        return printer;
    }

    public static List<Printer> getManuallyAddedPrinters(Context context) {
        List<Printer> printers = new ArrayList<>();
        String prefix = DeviceManager.MANUALLY_ADDED_PRINTER_KEY_PREFIX;
        for (Map.Entry<String, ?> entry : Settings.getSharedPreferences().getAll().entrySet()) {
            // Only non-empty string values under the prefix count; all other preferences are
            // skipped.
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String && !TextUtils.isEmpty((String) entry.getValue())) {
                printers.add(new FranposPrinter(context, (String) entry.getValue()));
            }
        }
        return printers;
    }

    @Override
    public Type getType() {
        return Type.XPrinter;
    }

    @Override
    protected Integer getVendorId() {
        return null;
    }

    @Override
    public InterfaceType getInterfaceType() {
        return InterfaceType.LAN;
    }

    @Override
    public boolean isLineModeSupported() {
        // Line mode is offered only with the default kitchen receipt layout.
        return getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default;
    }

    @Override
    public boolean isKitchenTextModeSupported() {
        return true;
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        return new FranposPrintJob(this, task);
    }

    private class FranposPrintJob extends PrintJob {
        FranposPrintJob(Printer printer, DBPrintTask task) {
            super(printer, task);
        }

        @Override
        protected void sendToPrinter(Bitmap bitmap, boolean openDrawer) throws Exception {
            ByteArrayOutputStream commands = new ByteArrayOutputStream();
            // ESC @ resets the printer first, so settings left by an earlier job do not carry into
            // this one.
            commands.write(new byte[]{0x1B, 0x40});
            if (openDrawer) {
                // The drawer pulse goes ahead of the image in the same stream.
                appendDrawerPulse(commands);
            }
            appendRasterImage(commands, bitmap);
            appendCut(commands);
            send(commands.toByteArray());
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
            ByteArrayOutputStream commands = new ByteArrayOutputStream();
            commands.write(new byte[]{0x1B, 0x40});
            if (openDrawer) {
                appendDrawerPulse(commands);
            }
            // A null builder is treated as an empty receipt. An empty receipt fails the job and
            // nothing is sent, even though the reset bytes are already buffered.
            List<ReceiptLineInfo> lines = receiptBuilder != null ? receiptBuilder.buildReceipt(getPrinter()) : new ArrayList<>();
            if (lines.isEmpty()) {
                onPrintJobError(new PrintJobFailedException(com.velmeren.R.string.printer_missing_data_to_print));
                return;
            }
            // Dashes per separator line: a printable width of 576 dots gives 48.
            int separatorLength = getPrintableWidth() / 12;
            for (ReceiptLineInfo line : lines) {
                switch (line.getType()) {
                    case TEXT:
                    case TABLE:
                        // ESC a takes the alignment enum's ordinal directly, so the order of that
                        // enum decides the printed alignment.
                        commands.write(new byte[]{0x1B, 0x61, (byte) line.getFontAlignment().ordinal()});
                        // GS ! packs width minus one into the high nibble and height minus one
                        // into the low nibble: a font 2 wide and 1 high gives 0x10, and 2 by 2
                        // gives 0x11.
                        int size = ((line.getFontSize().getFontWidth() - 1) << 4) | (line.getFontSize().getFontHeight() - 1);
                        commands.write(new byte[]{0x1D, 0x21, (byte) size});
                        // Text is encoded as US-ASCII, so characters outside it are replaced by
                        // the encoder's substitute byte.
                        commands.write((line.getText() + "\n").getBytes(StandardCharsets.US_ASCII));
                        break;
                    case SEPARATOR:
                        // Separators reset the size to normal, so the dash count fits the width
                        // whatever size the previous line used.
                        commands.write(new byte[]{0x1D, 0x21, 0});
                        commands.write((TextUtils.join("", java.util.Collections.nCopies(separatorLength, "-")) + "\n").getBytes(StandardCharsets.US_ASCII));
                        break;
                    case LINE_FEED:
                        commands.write('\n');
                        break;
                    case LINE_CUT:
                        // A cut is placed mid-stream; the whole stream is still sent in one piece
                        // at the end.
                        appendCut(commands);
                        break;
                    default:
                        break;
                }
            }
            send(commands.toByteArray());
        }

        @Override
        protected void pulseDrawer() throws Exception {
            ByteArrayOutputStream commands = new ByteArrayOutputStream();
            appendDrawerPulse(commands);
            send(commands.toByteArray());
        }

        @Override
        protected synchronized void closePort() {
            // Each send opens and closes its own socket, so closing only clears the open flag.
            setPortOpen(false);
        }

        private void appendDrawerPulse(ByteArrayOutputStream commands) {
            // Drawer1 uses pin 0 and any other option uses pin 1; the last two bytes are the pulse
            // timing.
            int pin = getCashDrawerOption() == CashDrawerOption.Drawer1 ? 0 : 1;
            commands.write(0x1B);
            commands.write(0x70);
            commands.write(pin);
            commands.write(50);
            commands.write(250);
        }

        private void appendCut(ByteArrayOutputStream commands) {
            commands.write(0x1D);
            commands.write(0x56);
            commands.write(66);
            commands.write(0);
        }

        // GS v 0: one bit per dot, dark pixels printed.
        private void appendRasterImage(ByteArrayOutputStream commands, Bitmap bitmap) {
            // Width is capped at the printable width and rounded up to whole bytes: 100 pixels
            // give 13 bytes per row, and the last 4 bits of each row stay blank.
            int width = Math.min(bitmap.getWidth(), getPrintableWidth());
            int bytesPerRow = (width + 7) / 8;
            int height = bitmap.getHeight();
            commands.write(0x1D);
            commands.write(0x76);
            commands.write(0x30);
            commands.write(0);
            // The bytes-per-row count and the height are written low byte first; a height of 300
            // goes out as 44, 1.
            commands.write(bytesPerRow & 0xFF);
            commands.write((bytesPerRow >> 8) & 0xFF);
            commands.write(height & 0xFF);
            commands.write((height >> 8) & 0xFF);
            for (int y = 0; y < height; y++) {
                for (int xByte = 0; xByte < bytesPerRow; xByte++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit;
                        if (x < width) {
                            int pixel = bitmap.getPixel(x, y);
                            // Weighted luminance runs from 0 to 255: pure red (255,0,0) gives 76
                            // and prints, white gives 255 and stays blank, and pixels with alpha
                            // of 127 or less never print.
                            int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                            if (Color.alpha(pixel) > 127 && luminance < 128) {
                                // The leftmost pixel goes into the most significant bit.
                                value |= 0x80 >> bit;
                            }
                        }
                    }
                    commands.write(value);
                }
            }
        }

        private void send(byte[] commands) throws Exception {
            try (Socket socket = new Socket()) {
                // The connect waits up to five seconds; the open flag is set only while connected
                // and is cleared in finally whatever happens.
                socket.connect(new InetSocketAddress(getAddress(), RAW_PORT), CONNECT_TIMEOUT_MILLIS);
                setPortOpen(true);
                OutputStream out = socket.getOutputStream();
                out.write(commands);
                out.flush();
            } catch (Exception e) {
                // Every failure here, whether connecting or writing, is reported with the same
                // connect-failed message.
                throw new PrintJobFailedException(Status.ConnectFailed.getMessage());
            } finally {
                setPortOpen(false);
            }
            // Success is reported only after the bytes were written and the socket closed without
            // error.
            onPrintJobSuccess();
        }
    }
}
