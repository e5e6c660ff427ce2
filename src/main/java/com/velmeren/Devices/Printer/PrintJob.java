/*
 * Runs one piece of printer work as a Runnable: an image, a text receipt or a drawer pulse. A
 * package setter picks the Type and stores its data, then run() dispatches on that Type to the
 * brand subclass's sendToPrinter or pulseDrawer. Any exception closes the port if it is open and
 * then goes to onPrintJobError. Both success and error write back to the DBPrintTask when one was
 * given: the task is marked completed or gets the error message, and is then saved.
 */
package com.velmeren.Devices.Printer;

import android.graphics.Bitmap;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * One thing sent to a printer: a receipt image, the text lines of a receipt, or a drawer pulse.
 * A job runs on its printer's queue; the brand's subclass talks to the SDK and reports the result
 * through onPrintJobSuccess / onPrintJobError.
 */
public abstract class PrintJob implements Runnable {

    public enum Type {
        Image,
        Text,
        DrawerPulse
    }

    private final Printer mPrinter;
    private final DBPrintTask mPrintTask;
    /**
     * Text until a setter changes it; the last setter called decides which branch run() takes.
     */
    private Type mType = Type.Text;
    private Bitmap mImage;
    /**
     * Only setImage fills this, so text and drawer jobs log a null order.
     */
    private Long mOrderReference;
    private boolean mOpenDrawer;
    private ReceiptBuilder mReceiptBuilder;
    /**
     * Subclasses set this through setPortOpen; run() reads it to decide whether a failed job must
     * close the port.
     */
    private boolean mIsPortOpen;

    protected PrintJob(Printer printer, DBPrintTask printTask) {
        mPrinter = printer;
        mPrintTask = printTask;
    }

    protected abstract void sendToPrinter(Bitmap bitmap, boolean openDrawer) throws Exception;

    // Printers without a line mode print only images.
    protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
        // The failure is reported here instead of thrown, so run() never reaches its catch and the
        // port is not closed for this case.
        onPrintJobError(new Printer.PrintJobFailedException(R.string.printer_missing_print_job_message));
    }

    protected abstract void pulseDrawer() throws Exception;

    protected abstract void closePort();

    public Printer getPrinter() {
        return mPrinter;
    }

    public Type getType() {
        return mType;
    }

    void setImage(Long orderReference, Bitmap image, boolean openDrawer) {
        mType = Type.Image;
        mOrderReference = orderReference;
        mImage = image;
        mOpenDrawer = openDrawer;
    }

    /**
     * Leaves mOpenDrawer untouched, so a text job passes false unless setImage ran on the same job
     * earlier.
     */
    void setReceiptBuilder(ReceiptBuilder receiptBuilder) {
        mType = Type.Text;
        mReceiptBuilder = receiptBuilder;
    }

    void setDrawerPulse() {
        mType = Type.DrawerPulse;
    }

    protected synchronized void setPortOpen(boolean isPortOpen) {
        mIsPortOpen = isPortOpen;
    }

    public synchronized boolean isPortOpen() {
        return mIsPortOpen;
    }

    @Override
    public void run() {
        logMessage("Start");
        try {
            switch (mType) {
                case Image:
                    sendToPrinter(mImage, mOpenDrawer);
                    break;
                case Text:
                    sendToPrinter(mReceiptBuilder, mOpenDrawer);
                    break;
                case DrawerPulse:
                    pulseDrawer();
                    break;
            }
        } catch (Exception e) {
            // The port is closed before the error is reported, so a failed job does not leave it
            // held for the next job on the queue.
            if (isPortOpen()) {
                closePort();
            }
            onPrintJobError(e);
        }
    }

    /**
     * run() never calls this; the subclass calls it once its SDK reports the print as done.
     */
    protected void onPrintJobSuccess() {
        logMessage("Done");
        if (mPrintTask != null) {
            mPrintTask.isCompleted = true;
            PrinterTaskManager.saveTask(mPrintTask);
        }
    }

    // A queued job that failed stays in the print queue with its error.
    protected void onPrintJobError(Exception e) {
        LogManager.logWithPrefix("Printer Log", e, String.format("Print job failed [printer=%s, type=%s]", mPrinter.getName(), mType));
        if (mPrintTask != null) {
            mPrintTask.errorMessage = e.getMessage();
            PrinterTaskManager.saveTask(mPrintTask);
        }
    }

    /**
     * Unlike run()'s catch, this closes the port without checking whether it is open.
     */
    protected void onPrintJobInterruption(InterruptedException e) {
        closePort();
        onPrintJobError(e);
    }

    protected void logMessage(String message) {
        LogManager.logWithPrefix("Printer Log", "%s [job=%s, order=%s, printer=%s]", message, mType, mOrderReference, mPrinter.getName());
    }
}
