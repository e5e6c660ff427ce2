/*
 * A ListView subclass with no behaviour of its own; the constructors forward to ListView so it can
 * be created in code or inflated from XML.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the kit's screens.
 */
public class ICListView extends ListView {

    public ICListView(Context context) {
        super(context);
    }

    public ICListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
