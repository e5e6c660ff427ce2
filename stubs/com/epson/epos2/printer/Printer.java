// Stand-in for Epson's ePOS2 SDK (com.epson.epos2): no printer is driven. Commands are buffered and
// sendData writes the job where a run can read it: the text to <target>-<n>.txt and each image to
// <target>-<n>-<i>.png, in the directory of the system property "velmeren.printer.dir" (else the
// app's files dir, "printer-output"). Cuts, feeds and drawer pulses are written as text markers.
// The result comes back on another thread through ReceiveListener.onPtrReceive, code 0.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Printer {
    private static final AtomicInteger sJobCounter = new AtomicInteger();

    private final Context mContext;
    private String mTarget;
    private ReceiveListener mListener;
    private final StringBuilder mText = new StringBuilder();
    private final List<Bitmap> mImages = new ArrayList<>();

    /**
     * The series and lang arguments are ignored here. The SDK uses them to choose the printer
     * model and language.
     */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
        mContext = context;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.isEmpty()) {
            throw new Epos2Exception(1);
        }
        mTarget = target;
    }

    public void disconnect() throws Epos2Exception {
        mTarget = null;
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(mTarget != null);
    }

    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        mListener = listener;
    }

    public void clearCommandBuffer() {
        mText.setLength(0);
        mImages.clear();
    }

    public void addText(String text) throws Epos2Exception {
        mText.append(text);
    }

    /**
     * Size, style and alignment are dropped, so the job's text file shows none of them. The SDK
     * adds each one to the print job as a printer command.
     */
    public void addTextSize(int width, int height) throws Epos2Exception {
    }

    public void addTextStyle(int reverse, int underline, int bold, int color) throws Epos2Exception {
    }

    public void addTextAlign(int align) throws Epos2Exception {
    }

    public void addFeedLine(int lines) throws Epos2Exception {
        for (int i = 0; i < lines; i++) {
            mText.append('\n');
        }
    }

    public void addCut(int type) throws Epos2Exception {
        mText.append("[cut]\n");
    }

    public void addPulse(int drawer, int time) throws Epos2Exception {
        mText.append("[drawer ").append(drawer).append("]\n");
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) throws Epos2Exception {
        mImages.add(data);
        mText.append("[image ").append(width).append('x').append(height).append("]\n");
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (mTarget == null) {
            throw new Epos2Exception(1);
        }
        final int job = sJobCounter.incrementAndGet();
        File dir = getOutputDir();
        String name = mTarget.replaceAll("[^A-Za-z0-9]", "_") + "-" + job;
        try {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
                out.write(mText.toString().getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < mImages.size(); i++) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + "-" + i + ".png"))) {
                    mImages.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } catch (Exception e) {
            throw new Epos2Exception(255);
        }
        final ReceiveListener listener = mListener;
        final PrinterStatusInfo status = getStatus();
        if (listener != null) {
            new Thread(() -> listener.onPtrReceive(Printer.this, 0, status, String.valueOf(job))).start();
        }
    }

    private File getOutputDir() {
        String path = System.getProperty("velmeren.printer.dir");
        File dir = path != null ? new File(path) : new File(mContext.getFilesDir(), "printer-output");
        dir.mkdirs();
        return dir;
    }
}
