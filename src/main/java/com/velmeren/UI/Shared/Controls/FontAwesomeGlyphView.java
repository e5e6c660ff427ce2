/*
 * Public concrete GlyphView usable from layout XML, keeping the default Font Awesome typeface.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

public class FontAwesomeGlyphView extends GlyphView {

	public FontAwesomeGlyphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
