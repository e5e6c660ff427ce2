/*
 * Holds the shared search state for one brand's printer search. The state is a cancel flag and a
 * progress flag, both volatile, plus the thread doing the search. startDiscovery and
 * cancelDiscovery are synchronized and set the flags. The search thread reports through
 * onPrintersDiscovered and onDiscoveryFinished, and both post to the listener on the main thread.
 */
package com.velmeren.Devices.Printer;

import android.content.Context;

import com.velmeren.Helpers.ThreadsHelper;

import java.util.List;

/**
 * Looks for the printers of one brand. A brand's handler starts its search in startDiscovery
 * (usually on mDiscoveryThread) and reports through onPrintersDiscovered and onDiscoveryFinished,
 * which reach the listener on the main thread.
 */
public abstract class PrinterDiscoveryHandler {

    public interface DiscoveryListener {
        void onPrintersFound(Printer.Type printerType, List<Printer> printersFound);

        void onDiscoveryFinished(PrinterDiscoveryHandler handler);
    }

    public static class DiscoveryThread extends Thread {
        public DiscoveryThread() {
            super();
        }

        public DiscoveryThread(Runnable runnable) {
            super(runnable);
        }
    }

    private final Context mContext;
    private final DiscoveryListener mListener;
    /**
     * Read without a lock by onPrintersDiscovered on the search thread, so the volatile is what
     * makes a cancel visible there.
     */
    private volatile boolean mIsCancelled = false;
    private volatile boolean mIsInProgress = false;
    protected DiscoveryThread mDiscoveryThread;

    protected PrinterDiscoveryHandler(Context context, DiscoveryListener listener) {
        mContext = context;
        mListener = listener;
    }

    protected abstract Printer.Type getPrinterType();

    public Context getContext() {
        return mContext;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public boolean isInProgress() {
        return mIsInProgress;
    }

    public synchronized void startDiscovery() {
        // Clearing the flag lets a new search report printers again after an earlier cancel.
        mIsCancelled = false;
        mIsInProgress = true;
    }

    public synchronized void cancelDiscovery() {
        mIsCancelled = true;
        mIsInProgress = false;
        // The reference is nulled after the interrupt, so a second cancel leaves the old thread
        // alone.
        if (mDiscoveryThread != null) {
            mDiscoveryThread.interrupt();
            mDiscoveryThread = null;
        }
    }

    protected void onPrintersDiscovered(final List<Printer> printers) {
        // Printers that arrive after cancelDiscovery are dropped. The list itself is handed on
        // without a copy.
        if (mListener == null || mIsCancelled) {
            return;
        }
        ThreadsHelper.runOnUiThread(() -> mListener.onPrintersFound(getPrinterType(), printers));
    }

    protected void onDiscoveryFinished() {
        // The finish is reported even after a cancel, and progress is cleared before the listener
        // hears of it.
        mIsInProgress = false;
        if (mListener == null) {
            return;
        }
        ThreadsHelper.runOnUiThread(() -> mListener.onDiscoveryFinished(this));
    }
}
