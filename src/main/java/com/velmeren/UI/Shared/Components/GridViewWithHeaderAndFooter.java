package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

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

    /**
     * The tickets grid adds its footer after its cursor adapter is set (the library refuses that):
     * the adapter is then set again, wrapped with the footer.
     */
    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || adapter instanceof WrapperListAdapter) {
            super.addFooterView(v, data, isSelectable);
            return;
        }
        super.setAdapter((ListAdapter) null);
        super.addFooterView(v, data, isSelectable);
        setAdapter(adapter);
    }
}
