package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A clickable label (with the icon set as a compound drawable or glyph text in the layout), such
 * as the booking calendar's previous/next employee links.
 */
public class IconLabelView extends AppCompatTextView {

    public IconLabelView(Context context) {
        super(context);
    }

    public IconLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
