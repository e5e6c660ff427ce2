// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter): no
// printer is driven. Discovery reports the addresses in the system property "seiko.printers"
// (comma-separated IPs; none by default). What a connected manager is sent is written where a run
// can read it, in the directory of the system property "velmeren.printer.dir" (else the app's
// files dir, "printer-output"): each data file is copied to seiko-<n>.png, and cuts and drawer
// pulses are appended to seiko.txt.
package com.seikoinstruments.sdk.thermalprinter;

import android.content.Context;

import com.seikoinstruments.sdk.thermalprinter.printerenum.CuttingMethod;
import com.seikoinstruments.sdk.thermalprinter.printerenum.DrawerNum;
import com.seikoinstruments.sdk.thermalprinter.printerenum.PulseWidth;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterManager {
    private static final AtomicInteger sFileCounter = new AtomicInteger();
    private static File sFilesDir;

    private boolean mIsConnected = false;
    private volatile boolean mIsDiscovering = false;
    private final List<PrinterInfo> mFoundPrinters = new ArrayList<>();

    public void connect(int deviceType, Context context) throws Exception {
        sFilesDir = context.getFilesDir();
        mIsConnected = true;
    }

    public void connect(int deviceType, String address) throws Exception {
        if (address == null || address.isEmpty()) {
            throw new Exception("No printer address");
        }
        mIsConnected = true;
    }

    public void disconnect() throws Exception {
        mIsConnected = false;
    }

    public void sendDataFile(String path) throws Exception {
        checkConnected();
        Files.copy(new File(path).toPath(), new File(getOutputDir(), "seiko-" + sFileCounter.incrementAndGet() + ".png").toPath());
    }

    public void cutPaper(CuttingMethod method) throws Exception {
        writeMarker("[cut]\n");
    }

    public void openDrawer(DrawerNum drawer, PulseWidth pulseWidth) throws Exception {
        writeMarker("[drawer " + drawer + "]\n");
    }

    public void startDiscoveryPrinter(final PrinterListener listener, int type, int timeoutMillis) throws Exception {
        mIsDiscovering = true;
        mFoundPrinters.clear();
        for (String address : System.getProperty("seiko.printers", "").split(",")) {
            if (!address.trim().isEmpty()) {
                mFoundPrinters.add(new PrinterInfo("RP-E10", address.trim(), ""));
            }
        }
        new Thread(() -> listener.finishEvent(new PrinterEvent(mIsDiscovering ? 1 : 2))).start();
    }

    public void cancelDiscoveryPrinter() throws Exception {
        mIsDiscovering = false;
    }

    public List<PrinterInfo> getFoundPrinter() {
        return new ArrayList<>(mFoundPrinters);
    }

    private void checkConnected() throws Exception {
        if (!mIsConnected) {
            throw new Exception("Printer not connected");
        }
    }

    private void writeMarker(String marker) throws Exception {
        checkConnected();
        try (FileOutputStream out = new FileOutputStream(new File(getOutputDir(), "seiko.txt"), true)) {
            out.write(marker.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File getOutputDir() {
        String path = System.getProperty("velmeren.printer.dir");
        File dir = path != null ? new File(path) : new File(sFilesDir != null ? sFilesDir : new File(System.getProperty("java.io.tmpdir")), "printer-output");
        dir.mkdirs();
        return dir;
    }
}
