/*
 * Lets the app print through Android's print framework. The printer is created disabled, with a
 * fixed address and id. Each print job renders its bitmap as a one-page PDF through a document
 * adapter and hands it to the system print dialog. There is no cash drawer and no print queue, so
 * drawer pulses and port closing only report success or do nothing. The adapter keeps the page
 * attributes from its layout callback, because the PDF it writes later is sized from them.
 */
package com.velmeren.Devices.Printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.Helpers.DeviceManager;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The app's own printer: Android's print framework, for invoices and documents on a regular
 * printer. Each image becomes a one-page PDF handed to the system print dialog. Off until the
 * user turns it on.
 */
public class SystemPrinter extends Printer {

    private static final String SYSTEM_PRINTER_ID = "SYSTEM";

    /**
     * Address and printer id both come from the fixed "SYSTEM" id, so every instance describes the
     * same single printer; it starts disabled and is not treated as a POS printer.
     */
    public SystemPrinter(Context context) {
        super(context, SYSTEM_PRINTER_ID, "System Printer");
        getProperties().enabled = false;
        getProperties().posPrinter = false;
        setAddress(SYSTEM_PRINTER_ID);
        setPrinterId(getExtendedDeviceId(SYSTEM_PRINTER_ID));
    }

    @Override
    public Type getType() {
        return Type.System;
    }

    @Override
    protected Integer getVendorId() {
        return null;
    }

    @Override
    public InterfaceType getInterfaceType() {
        return InterfaceType.BuiltIn;
    }

    @Override
    public boolean isPrintQueueSupported() {
        return false;
    }

    @Override
    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        return Collections.singletonList(CashDrawerOption.None);
    }

    @Override
    public CashDrawerOption getCashDrawerOption() {
        return CashDrawerOption.None;
    }

    @Override
    public PrintJob createPrintJob(DBPrintTask task) {
        return new SystemPrintJob(this, task);
    }

    private class SystemPrintJob extends PrintJob {
        SystemPrintJob(Printer printer, DBPrintTask task) {
            super(printer, task);
        }

        @Override
        protected void sendToPrinter(final Bitmap bitmap, boolean openDrawer) throws Exception {
            // The activity from DeviceManager is preferred as the context for the print service,
            // falling back to the printer's own context when there is none.
            Context context = DeviceManager.getActivity() != null ? DeviceManager.getActivity() : getContext();
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // Without a print service the job fails with the connect-failed message and nothing is
            // handed over.
            if (printManager == null) {
                onPrintJobError(new PrintJobFailedException(Status.ConnectFailed.getMessage()));
                return;
            }
            printManager.print(getName(), new BitmapDocumentAdapter(context, bitmap), null);
            // Success is reported once the document is handed to the system print dialog; what the
            // user then does in that dialog is not tracked here.
            onPrintJobSuccess();
        }

        @Override
        protected void pulseDrawer() {
            // With no drawer to open, a pulse request completes at once.
            onPrintJobSuccess();
        }

        @Override
        protected void closePort() {
        }
    }

    private static class BitmapDocumentAdapter extends PrintDocumentAdapter {
        private final Context mContext;
        private final Bitmap mBitmap;
        /**
         * Set in onLayout and read in onWrite; the framework lays out before it writes, so the PDF
         * page takes the size and margins chosen in the dialog.
         */
        private PrintAttributes mAttributes;

        BitmapDocumentAdapter(Context context, Bitmap bitmap) {
            mContext = context;
            mBitmap = bitmap;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            mAttributes = newAttributes;
            // The document always has one page; the true flag tells the framework the layout
            // changed, so it asks for the content to be written.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("receipt.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
        }

        // The image is scaled to the page width, keeping its proportions.
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            PrintedPdfDocument document = new PrintedPdfDocument(mContext, mAttributes);
            try {
                android.graphics.pdf.PdfDocument.Page page = document.startPage(0);
                Canvas canvas = page.getCanvas();
                Rect content = page.getInfo().getContentRect();
                // The scale is capped at 1, so images are only shrunk, never enlarged: a
                // 1080-pixel-wide image on a 540-wide content area gets 0.5, and 1080 by 2000 is
                // drawn as 540 by 1000, while a 400-wide image stays 400 wide.
                float scale = Math.min(1f, (float) content.width() / mBitmap.getWidth());
                canvas.drawBitmap(mBitmap, null, new Rect(content.left, content.top,
                        content.left + (int) (mBitmap.getWidth() * scale), content.top + (int) (mBitmap.getHeight() * scale)), null);
                document.finishPage(page);
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    document.writeTo(out);
                }
                // The requested page ranges are not consulted; the single page is reported as all
                // pages.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                // Any failure while drawing or writing goes back to the framework with the
                // exception's message, and the document is closed in every case.
                callback.onWriteFailed(e.getMessage());
            } finally {
                document.close();
            }
        }
    }
}
