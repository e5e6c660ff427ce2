/*
 * A GlyphView variant, built only from layout attributes, whose getTypeFaceName reports the
 * Material icon font.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialGlyphView extends GlyphView {

    public MaterialGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }
}
