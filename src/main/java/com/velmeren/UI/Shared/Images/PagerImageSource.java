package com.velmeren.UI.Shared.Images;

import android.graphics.Bitmap;

/**
 * One page of the image viewer: an image to load from a URL, or a bitmap already in memory (a
 * rendered PDF page).
 */
public class PagerImageSource {

    public final String url;
    public final Bitmap bitmap;

    private PagerImageSource(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public static PagerImageSource fromUrl(String url) {
        return new PagerImageSource(url, null);
    }

    public static PagerImageSource fromBitmap(Bitmap bitmap) {
        return new PagerImageSource(null, bitmap);
    }
}
