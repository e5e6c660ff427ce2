/*
 * Shows a pager of either remote images or the pages of one PDF, with left and right glyph buttons
 * that step through pages. Callers set images, start index, PDF URL and error callback before the
 * view is created; onCreateView reads them once and takes the PDF path whenever a URL is set. The
 * PDF path downloads to a temporary cache file on a background thread, renders a capped number of
 * pages into bitmaps, deletes the file, and posts the bitmaps or a failure back to the main
 * thread. Both paths end in setupPager, and imageIndex is kept in step with the pager by the
 * buttons and the page-change listener.
 */
package com.velmeren.UI.Shared.Images;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velmeren.Helpers.FileHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class ViewImagesFragment extends ICFragment {
    /**
     * Holds only non-empty paths; setImages always replaces it with a filtered copy rather than
     * keeping the caller's list.
     */
    private List<String> images = new ArrayList<>();
    private ViewPager viewPager;
    private MaterialGlyphView leftButton;
    private MaterialGlyphView rightButton;
    private TextView noImageView;
    /**
     * Number of pages in the current adapter; set only in setupPager and used as the upper bound
     * for the right arrow.
     */
    private int pageCount;
    private int imageIndex;
    private String pdfUrl;
    private Runnable onErrorListener;

    /**
     * Bound to the main looper so the background task can hand results to the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private static final int MAX_PAGE_BITMAP_WIDTH_PX = 2000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Pages past this count are not rendered; the user is warned with the document's total
     * instead.
     */
    private static final int MAX_RENDERED_PAGES = 20;

    /**
     * A null list leaves this empty, and null or empty entries are dropped, so positions after a
     * dropped entry move down by one.
     */
    public void setImages(List<String> images) {
        this.images = new ArrayList<>();

        if (images == null) {
            return;
        }

        for (int idx = 0; idx < images.size(); idx++) {
            String imagePath = images.get(idx);
            if (!TextUtils.isEmpty(imagePath)) {
                this.images.add(imagePath);
            }
        }
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Sets the URL of a PDF file to download and render page-by-page via the PdfRenderer API.
     * When a URL is set, images are ignored and the pager shows PDF pages as bitmaps.
     */
    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    /**
     * Callback invoked when the image/PDF cannot be displayed (e.g. download/render failure).
     * Allows the parent dialog to close itself since the error message is already shown.
     */
    public void setOnErrorListener(Runnable onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_images_fragment, container, false);
        leftButton = (MaterialGlyphView) view.findViewById(R.id.accessoryViewLeft);
        rightButton = (MaterialGlyphView) view.findViewById(R.id.accessoryViewRight);
        noImageView = (TextView) view.findViewById(R.id.noImageView);
        viewPager = (ViewPager) view.findViewById(R.id.imagePager);

        leftButton.setOnClickListener(v -> {
            // Stops at the first page. The pre-decrement updates imageIndex before the pager
            // moves, and onPageSelected then sets the same value.
            if (imageIndex == 0) {
                return;
            }
            viewPager.setCurrentItem(--imageIndex);
            setNavigationForImages();
        });
        rightButton.setOnClickListener(v -> {
            // Stops at the last page, as counted by the most recent setupPager call.
            if (imageIndex == pageCount - 1) {
                return;
            }
            viewPager.setCurrentItem(++imageIndex);
            setNavigationForImages();
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes arrive here too, so imageIndex tracks the pager whichever way the page
                // changed.
                imageIndex = position;
                setNavigationForImages();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A non-empty PDF URL wins even when images are set; the pager is then built only after
        // the background render finishes.
        if (!TextUtils.isEmpty(pdfUrl)) {
            loadAndRenderPdf();
        } else {
            List<PagerImageSource> sources = new ArrayList<>();
            for (String url : this.images) {
                sources.add(PagerImageSource.fromUrl(url));
            }
            setupPager(sources);
        }

        return view;
    }

    private void setupPager(List<PagerImageSource> sources) {
        pageCount = sources.size();
        viewPager.setAdapter(new ImagePagerAdapter(getActivity(), sources));
        // Applies the caller's start index after the adapter is set, since the pager has no pages
        // before that.
        viewPager.setCurrentItem(imageIndex);

        noImageView.setVisibility(sources.isEmpty() ? View.VISIBLE : View.GONE);
        setNavigationForImages();
    }

    private void setNavigationForImages() {
        // The left arrow hides on the first page and the right arrow on the last; both hide when
        // there are no pages. With 3 pages and index 2, only the left arrow shows.
        leftButton.setVisibility((pageCount == 0 || imageIndex == 0) ? View.GONE : View.VISIBLE);
        rightButton.setVisibility((pageCount == 0 || imageIndex == pageCount - 1) ? View.GONE : View.VISIBLE);
    }

    /**
     * Carries the rendered bitmaps together with the document's full page count, which can exceed
     * the number of bitmaps.
     */
    private static class PdfPages {
        final List<Bitmap> pages;
        final int totalPageCount;

        PdfPages(List<Bitmap> pages, int totalPageCount) {
            this.pages = pages;
            this.totalPageCount = totalPageCount;
        }
    }

    private void loadAndRenderPdf() {
        ICProgressDialog.loading();

        // A fresh single-thread executor is used for each load; shutdown right after submit lets
        // the queued task run to completion and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                PdfPages result = downloadAndRenderPages();
                // Results are posted to the main looper because setupPager and the alerts touch
                // views.
                mUiHandler.post(() -> onPagesRendered(result));
            } catch (Exception e) {
                LogManager.log("Failed to download/render PDF %s: %s", pdfUrl, e);
                // Any exception from download or rendering ends here, including the cast failure
                // in downloadToFile for a non-HTTPS URL.
                mUiHandler.post(this::onRenderFailed);
            }
        });
        executor.shutdown();
    }

    // Runs on a background thread.
    private PdfPages downloadAndRenderPages() throws IOException {
        File pdfFile = File.createTempFile(UUID.randomUUID().toString(), ".pdf",
                new File(AssetManager.getCacheDir()));
        // The finally block deletes the file on success and failure alike, because the rendered
        // bitmaps no longer need it.
        try {
            downloadToFile(pdfUrl, pdfFile);
            return renderPages(pdfFile);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            pdfFile.delete();
        }
    }

    private void downloadToFile(String url, File destFile) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to download file, HTTP " + connection.getResponseCode());
            }
            // Both streams close before the outer finally disconnects the connection.
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(destFile)) {
                FileHelper.copyStream(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private PdfPages renderPages(File pdfFile) throws IOException {
        List<Bitmap> pages = new ArrayList<>();
        int totalPageCount;

        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {

            totalPageCount = renderer.getPageCount();
            // A 35-page document renders pages 0 to 19 and reports 35 as the total.
            int renderCount = Math.min(totalPageCount, MAX_RENDERED_PAGES);

            for (int i = 0; i < renderCount; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Width is clamped and height is scaled by the same ratio, multiplying first
                    // so integer division loses little. A 3000 by 1500 page becomes 2000 by 1000,
                    // while a 595 by 842 page keeps its size.
                    int width = Math.min(page.getWidth(), MAX_PAGE_BITMAP_WIDTH_PX);
                    int height = page.getHeight() * width / page.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap is transparent, so it is filled white before
                    // PdfRenderer draws the page content over it.
                    bitmap.eraseColor(Color.WHITE);
                    // With a null clip and transform, the whole page is scaled to fill the bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bitmap);
                }
            }
        }

        return new PdfPages(pages, totalPageCount);
    }

    // Runs on the UI thread once the background download/render completes.
    private void onPagesRendered(PdfPages result) {
        // Dismissed before the view check so the loading indicator is closed even when the
        // fragment has gone.
        ICProgressDialog.dismiss();
        // The fragment may have been removed while the download ran; its views are then gone, and
        // nothing is shown.
        if (getView() == null || !isAdded()) {
            return;
        }
        // A document with zero pages is treated as a failure.
        if (result.pages.isEmpty()) {
            onRenderFailed();
            return;
        }
        List<PagerImageSource> sources = new ArrayList<>();
        for (Bitmap page : result.pages) {
            sources.add(PagerImageSource.fromBitmap(page));
        }
        setupPager(sources);
        // The pager already shows the first pages; the warning names the total and the limit.
        if (result.totalPageCount > MAX_RENDERED_PAGES) {
            ICAlertDialog.warning(LocalizationManager.getString(
                    R.string.pdf_pages_truncated_warning, result.totalPageCount, MAX_RENDERED_PAGES));
        }
    }

    private void onRenderFailed() {
        ICProgressDialog.dismiss();
        if (getView() == null || !isAdded()) {
            return;
        }
        ICAlertDialog.error(getString(R.string.pdf_file_open_error));
        // The hosting dialog uses this to dismiss itself after the error alert.
        if (onErrorListener != null) {
            onErrorListener.run();
        }
    }
}
