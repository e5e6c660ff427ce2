/*
 * Sets the typeface of a GlyphView. The constructors only pass through to GlyphView, and the
 * single override makes it draw with the solid Font Awesome 6 face.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

/**
 * A GlyphView drawing Font Awesome 6 glyphs; getTypeFaceName returns FONT_AWESOME6_SOLID.
 */
public class FA6GlyphView extends GlyphView {

    public FA6GlyphView(Context context) {
        super(context);
    }

    public FA6GlyphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FA6GlyphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_AWESOME6_SOLID;
    }
}
