/*
 * Stacks a centred text view under a NetworkImageView, both filling the frame, and switches the
 * text's visibility from the image view's own calls. A non-null bitmap hides the text, while a
 * null bitmap or an empty URL shows it. Callers load images through getImageView and set the text
 * with setPlaceholderText.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * An image from a URL with a text (such as initials) shown in its place while there is no image.
 */
public class ImageTextPlaceholderView extends FrameLayout {

    private final TextView mPlaceholderTextView;
    private final NetworkImageView mImageView;

    public ImageTextPlaceholderView(Context context) {
        this(context, null);
    }

    public ImageTextPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlaceholderTextView = new TextView(context);
        mPlaceholderTextView.setGravity(Gravity.CENTER);
        // The text is added first so that it is drawn below the image view added afterwards.
        addView(mPlaceholderTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView = new NetworkImageView(context) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                // Only this callback hides the text, so it stays visible until a real bitmap
                // arrives.
                mPlaceholderTextView.setVisibility(bitmap != null ? INVISIBLE : VISIBLE);
            }

            @Override
            public void setImageUrl(String url, ImageLoader imageLoader) {
                super.setImageUrl(url, imageLoader);
                // An empty URL brings no bitmap, so the text is shown here directly.
                if (TextUtils.isEmpty(url)) {
                    mPlaceholderTextView.setVisibility(VISIBLE);
                }
            }
        };
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public NetworkImageView getImageView() {
        return mImageView;
    }

    public void setPlaceholderText(String text) {
        mPlaceholderTextView.setText(text);
    }
}
