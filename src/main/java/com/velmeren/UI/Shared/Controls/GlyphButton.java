/*
 * Button that draws icon glyphs: every constructor sets the FontCache typeface named by
 * getTypeFaceName, and setIcon just sets the glyph text.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.UI.Shared.FontCache;

public abstract class GlyphButton extends AppCompatButton {

	/**
	 * Called from the constructor, so an override must not rely on subclass fields, which aren't
	 * initialized yet.
	 */
	public FontCache.TypeFaceName getTypeFaceName() {
		return FontCache.TypeFaceName.FONT_AWESOME;
	}

	public GlyphButton(Context context) {
		super(context);
		instanceInitialize(context, null);
	}

	public GlyphButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		instanceInitialize(context, attrs);
	}

	public GlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		instanceInitialize(context, attrs);
	}

	protected void instanceInitialize(Context context, AttributeSet attrs) {
		setTypeface(FontCache.getInstance().getTypeFace(context, getTypeFaceName()));
	}

	public void setIcon(int iconResID) {
		setText(iconResID);
	}

	public void setIcon(String icon) {
		setText(icon);
	}
}
