package com.velmeren.Devices.Printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns rendered receipt views into the bitmaps the printers take: a view laid out at the
 * printer's width, a list drawn row by row, a barcode or QR code.
 */
public class ReceiptPrinting {

    public interface ImageGenerationCompletion {
        void onCompletion(Bitmap image);
    }

    public static Bitmap createScreenshot(View view, Printer printer) {
        int width = printer.getPrintableWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return drawViews(width, java.util.Collections.singletonList(view));
    }

    // The view is drawn after the pending layout pass, so it shows what was just bound.
    public static void createScreenshotAsync(final View view, final Printer printer, final ImageGenerationCompletion completion) {
        view.post(() -> completion.onCompletion(createScreenshot(view, printer)));
    }

    // A form prints with its page: the form and the rows laid out beside it in its parent.
    public static void createScreenshotAsync(final Form form, final Printer printer, final ImageGenerationCompletion completion) {
        createScreenshotAsync((View) form.getParent(), printer, completion);
    }

    // Every row of the list, not just the visible ones; rows the adapter does not print are left out.
    public static void createScreenshotAsync(final ListView listView, final Printer printer, final ImageGenerationCompletion completion) {
        listView.post(() -> {
            ListAdapter adapter = listView.getAdapter();
            int headersCount = 0;
            ListAdapter rowsAdapter = adapter;
            if (adapter instanceof HeaderViewListAdapter) {
                headersCount = ((HeaderViewListAdapter) adapter).getHeadersCount();
                rowsAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            int width = printer.getPrintableWidth();
            List<View> rows = new ArrayList<>();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                int rowPosition = i - headersCount;
                boolean isItemRow = rowPosition >= 0 && rowsAdapter != null && rowPosition < rowsAdapter.getCount();
                if (isItemRow && rowsAdapter instanceof PrintableAdapter && !((PrintableAdapter) rowsAdapter).isItemPrintable(rowPosition, printer)) {
                    continue;
                }
                View row = adapter.getView(i, null, listView);
                if (row.getLayoutParams() == null) {
                    row.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                rows.add(row);
            }
            completion.onCompletion(drawViews(width, rows));
        });
    }

    private static Bitmap drawViews(int width, List<View> views) {
        int height = 0;
        for (View view : views) {
            height += view.getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View view : views) {
            view.draw(canvas);
            canvas.translate(0, view.getMeasuredHeight());
        }
        return bitmap;
    }

    // A QR code for the Qrcode state, otherwise a Code 128 bar code; null when it cannot be made.
    public static Bitmap createBarcodeBitmap(String data, DBReceiptDesignerSettings.BarcodeState state) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        boolean isQrCode = state == DBReceiptDesignerSettings.BarcodeState.Qrcode;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(data, isQrCode ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128,
                    isQrCode ? 300 : 500, isQrCode ? 300 : 120);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    // Pixels of the given colour become transparent.
    public static Bitmap eraseColor(Bitmap source, int color) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                if (result.getPixel(x, y) == color) {
                    result.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }
        return result;
    }

    // Horizontal strips; the last one takes the remainder. Fewer than one part keeps the image whole.
    public static ArrayList<Bitmap> splitImage(Bitmap image, int partsCount) {
        ArrayList<Bitmap> parts = new ArrayList<>();
        if (partsCount <= 1) {
            parts.add(image);
            return parts;
        }
        int partHeight = image.getHeight() / partsCount;
        for (int i = 0; i < partsCount; i++) {
            int top = i * partHeight;
            int height = i == partsCount - 1 ? image.getHeight() - top : partHeight;
            parts.add(Bitmap.createBitmap(image, 0, top, image.getWidth(), height));
        }
        return parts;
    }

    // A PNG in the cache directory, named after the device; null when it cannot be written.
    public static File getFileFromBitmap(Bitmap bitmap, String name) {
        File file = new File(ActivityManagerBase.getApplicationContext().getCacheDir(),
                name.replaceAll("[^A-Za-z0-9_-]", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }
}
