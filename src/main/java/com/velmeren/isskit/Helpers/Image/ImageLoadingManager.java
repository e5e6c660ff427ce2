package com.velmeren.isskit.Helpers.Image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.LruCache;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

/**
 * The app-wide image loader (Volley, with an in-memory cache of a few MB) and an HTML image
 * getter that loads the images of a text view's HTML through Glide.
 */
public class ImageLoadingManager extends ActivityManagerBase {

    private static final int CACHE_SIZE_BYTES = 8 * 1024 * 1024;

    private static ImageLoader sImageLoader;

    public static synchronized ImageLoader getImageLoader() {
        if (sImageLoader == null) {
            // Built as Volley.newRequestQueue builds it on API 9+, without the method that also names
            // the legacy Apache HTTP client (absent from the platform since API 28).
            RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            sImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return sImageLoader;
    }

    /** Each image starts empty and is shown (at most the view's width) once loaded; the text is then laid out again. */
    public static Html.ImageGetter buildHtmlImageGetter(final TextView textView) {
        return source -> {
            final LevelListDrawable placeholder = new LevelListDrawable();
            placeholder.setBounds(0, 0, 0, 0);
            Glide.with(textView).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    Drawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                    if (maxWidth > 0 && width > maxWidth) {
                        height = height * maxWidth / width;
                        width = maxWidth;
                    }
                    placeholder.addLevel(1, 1, drawable);
                    placeholder.setBounds(0, 0, width, height);
                    placeholder.setLevel(1);
                    textView.setText(textView.getText());
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });
            return placeholder;
        };
    }
}
