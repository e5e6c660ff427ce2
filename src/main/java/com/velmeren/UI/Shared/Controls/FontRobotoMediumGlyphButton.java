package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

/**
 * A GlyphButton whose getTypeFaceName returns FONT_ROBOTO_MEDIUM: the text buttons (cancel, done,
 * apply) of the navigation bars and popups.
 */
public class FontRobotoMediumGlyphButton extends GlyphButton {

    public FontRobotoMediumGlyphButton(Context context) {
        super(context);
    }

    public FontRobotoMediumGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontRobotoMediumGlyphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_ROBOTO_MEDIUM;
    }
}
