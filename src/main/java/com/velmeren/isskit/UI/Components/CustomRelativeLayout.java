/*
 * A RelativeLayout subclass with no behaviour of its own; its three constructors pass the context,
 * attributes and default style straight to RelativeLayout, so it can be built in code or inflated
 * from layout XML.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The RelativeLayout of the navigation and bottom bars.
 */
public class CustomRelativeLayout extends RelativeLayout {

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
