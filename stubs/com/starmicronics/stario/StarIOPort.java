// Stand-in for Star Micronics' StarIO SDK (com.starmicronics.stario): no port is opened. Search
// reports the ports named in the system property "star.printers" (comma-separated port names such
// as "TCP:192.168.1.30"; none by default). writePort writes what it is sent where a run can read it,
// in the directory of the system property "velmeren.printer.dir" (else the app's files dir,
// "printer-output"): text to <port>-<n>.txt, each image (ESC 'I', length, PNG, as the stand-in
// command builder writes them) to <port>-<n>-<i>.png.
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StarIOPort {
    private static final AtomicInteger sJobCounter = new AtomicInteger();

    private final String mPortName;
    private final Context mContext;

    private StarIOPort(String portName, Context context) {
        mPortName = portName;
        mContext = context;
    }

    public static List<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        List<PortInfo> ports = new ArrayList<>();
        for (String portName : System.getProperty("star.printers", "").split(",")) {
            portName = portName.trim();
            if (!portName.isEmpty() && portName.toUpperCase().startsWith(target.toUpperCase())) {
                ports.add(new PortInfo(portName, "TSP100", "", "SN" + Math.abs(portName.hashCode())));
            }
        }
        return ports;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        if (portName == null || portName.isEmpty()) {
            throw new StarIOPortException("Failed to open port");
        }
        return new StarIOPort(portName, context);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return new StarPrinterStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return new StarPrinterStatus();
    }

    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        String path = System.getProperty("velmeren.printer.dir");
        File dir = path != null ? new File(path) : new File(mContext.getFilesDir(), "printer-output");
        dir.mkdirs();
        String name = mPortName.replaceAll("[^A-Za-z0-9]", "_") + "-" + sJobCounter.incrementAndGet();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int images = 0;
        try {
            int i = offset;
            int end = offset + length;
            while (i < end) {
                if (data[i] == 0x1B && i + 5 < end && data[i + 1] == 'I') {
                    int size = ((data[i + 2] & 0xFF) << 24) | ((data[i + 3] & 0xFF) << 16) | ((data[i + 4] & 0xFF) << 8) | (data[i + 5] & 0xFF);
                    try (FileOutputStream out = new FileOutputStream(new File(dir, name + "-" + images++ + ".png"))) {
                        out.write(data, i + 6, size);
                    }
                    i += 6 + size;
                } else {
                    text.write(data[i++]);
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
                text.writeTo(out);
            }
        } catch (Exception e) {
            throw new StarIOPortException(e.getMessage());
        }
    }
}
