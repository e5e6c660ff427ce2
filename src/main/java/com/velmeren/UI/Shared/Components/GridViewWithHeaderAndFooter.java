package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that takes header and footer views spanning its width (the tickets grid's load-more
 * footer): in.srain.cube's GridViewWithHeaderAndFooter under the app's own name. Its adapter is
 * then a HeaderViewGridAdapter wrapping the one set.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
