// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): the built-in
// printer. No printer is driven; each page of output (up to a cut) is written where a run can read
// it, in the directory of the system property "velmeren.printer.dir" (else the app's files dir,
// "printer-output"): text to t625-<n>.txt, images to t625-<n>-<i>.png. Format, font and spacing
// settings are accepted and not rendered; drawer pulses are written as text markers.
package com.norvator.api.tseries;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvator.api.tseries.base.BasePosPeripheral;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NorvaTor extends BasePosPeripheral {
    private static final AtomicInteger sPageCounter = new AtomicInteger();

    private final Context mContext;
    private final StringBuilder mText = new StringBuilder();
    private final List<Bitmap> mImages = new ArrayList<>();

    public NorvaTor(Context context) {
        super("printer", 0);
        mContext = context;
    }

    public synchronized void printText(String text) {
        mText.append(text);
    }

    public synchronized void printImage(Bitmap bitmap) {
        mImages.add(bitmap);
        mText.append("[image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
    }

    public synchronized void startPage(int x, int y, int rotation, int width, int height) {
        mText.append("[page ").append(width).append('x').append(height).append("]\n");
    }

    public void printPage() {
    }

    public void stopPage() {
    }

    public synchronized void openCashDrawer() {
        mText.append("[drawer]\n");
    }

    public void setPrintFont(int font) {
    }

    public void setPrintFormat(int format) {
    }

    public void setPrintCharacterScale(int width, int height) {
    }

    public void setPrintCharacterSpacing(int spacing) {
    }

    public void setPrintLineSpacing(int spacing) {
    }

    public synchronized void cutPaper() {
        mText.append("[cut]\n");
        String path = System.getProperty("velmeren.printer.dir");
        File dir = path != null ? new File(path) : new File(mContext.getFilesDir(), "printer-output");
        dir.mkdirs();
        String name = "t625-" + sPageCounter.incrementAndGet();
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
            throw new IllegalStateException("Printer output failed", e);
        }
        mText.setLength(0);
        mImages.clear();
    }
}
