/*
 * Text-view counterpart of GlyphButton: every constructor applies the FontCache typeface named by
 * getTypeFaceName, and setIcon sets the glyph text.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velmeren.UI.Shared.FontCache;

/**
 * GlyphView
 *
 * Text view that draws font icon glyphs using the typeface from FontCache.
 */
abstract class GlyphView extends AppCompatTextView {

	public FontCache.TypeFaceName getTypeFaceName() {
		return FontCache.TypeFaceName.FONT_AWESOME;
	}

	public void setIcon(int iconResID) {
		setText(iconResID);
	}

	/**
	 * Switches to another typeface before setting the glyph; in the layout editor the typeface is
	 * left as it is.
	 */
	public void setIcon(int iconResID, FontCache.TypeFaceName typeFaceName) {
		if (!isInEditMode()) {
			setTypeface(FontCache.getInstance().getTypeFace(getContext(), typeFaceName));
		}
		setIcon(iconResID);
	}

	public void setIcon(String icon) {
		setText(icon);
	}

	public GlyphView(Context context) {
		super(context);
		instanceInitialize(context, null);
	}

	public GlyphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instanceInitialize(context, attrs);
	}

	public GlyphView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		instanceInitialize(context, attrs);
	}

	/**
	 * Runs during construction, so getTypeFaceName overrides are called before subclass fields are
	 * set.
	 */
	protected void instanceInitialize(Context context, AttributeSet attrs) {
		setTypeface(FontCache.getInstance().getTypeFace(context, getTypeFaceName()));
	}
}
