// Stand-in for PAX's POSLink SDK (com.pax.poslink.peripheries): the terminal's built-in scanner.
// No camera or laser is read: a started scan delivers the codes queued with scan(code), then
// finishes.
package com.pax.poslink.peripheries;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;

public class POSLinkScanner {
    public interface ScannerListener {
        void onRead(String barcode);

        void onFinish();
    }

    private static final Deque<String> sQueuedCodes = new ArrayDeque<>();
    private boolean mIsOpen = false;

    public static POSLinkScanner getPOSLinkScanner(Context context, String scannerType) {
        return new POSLinkScanner();
    }

    public static synchronized void scan(String code) {
        sQueuedCodes.add(code);
    }

    public ProcessResult open() {
        mIsOpen = true;
        return new ProcessResult("000000", "OK");
    }

    public void start(ScannerListener listener) {
        if (!mIsOpen) {
            listener.onFinish();
            return;
        }
        String code;
        while ((code = poll()) != null) {
            listener.onRead(code);
        }
        listener.onFinish();
    }

    private static synchronized String poll() {
        return sQueuedCodes.poll();
    }

    public void close() {
        mIsOpen = false;
    }
}
