/*
 * A GlyphButton variant whose three constructors pass their arguments straight through and whose
 * getTypeFaceName reports the Material icon font.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialGlyphButton extends GlyphButton {

    public MaterialGlyphButton(Context context) {
        super(context);
    }

    public MaterialGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialGlyphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }
}
