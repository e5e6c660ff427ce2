package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Image view for Glide-loaded slides that can draw its image blurred (Android 12 and later; on
 * older systems the image stays sharp).
 */
public class BlurredGlideImageView extends AppCompatImageView {

    private final float mBlurRadius;
    private boolean mBlurred;

    public BlurredGlideImageView(Context context, float blurRadius) {
        super(context);
        mBlurRadius = blurRadius;
    }

    public void setBlurred(boolean blurred) {
        if (mBlurred == blurred) {
            return;
        }
        mBlurred = blurred;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setRenderEffect(blurred ? RenderEffect.createBlurEffect(mBlurRadius, mBlurRadius, Shader.TileMode.CLAMP) : null);
        }
    }

    /**
     * Cancels a pending load and frees the image when the slide is removed.
     */
    public void dispose() {
        Glide.with(getContext().getApplicationContext()).clear(this);
        setImageDrawable(null);
    }
}
