package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Concrete GlyphButton that can be inflated from XML or built in code. It uses the inherited
 * FONT_AWESOME typeface.
 */
public class FontAwesomeGlyphButton extends GlyphButton {

    public FontAwesomeGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeGlyphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
