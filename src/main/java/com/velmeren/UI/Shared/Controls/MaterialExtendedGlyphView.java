/*
 * A GlyphView variant whose getTypeFaceName override reports the extended Material font.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialExtendedGlyphView extends GlyphView {

    public MaterialExtendedGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
    }
}
