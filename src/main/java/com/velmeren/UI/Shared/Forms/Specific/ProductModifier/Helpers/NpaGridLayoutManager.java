package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager without predictive item animations (they break when the data changes under
 * a running animation). Given a column width and no column count, it fits as many columns of
 * that width as the grid's width holds, at least one.
 */
public class NpaGridLayoutManager extends GridLayoutManager {

    private final int mColumnWidth;

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, Math.max(1, spanCount));
        mColumnWidth = 0;
    }

    /**
     * @param numberOfColumns a fixed column count, or 0 or less to fit columns of columnWidth
     */
    public NpaGridLayoutManager(Context context, int columnWidth, int numberOfColumns) {
        super(context, Math.max(1, numberOfColumns));
        mColumnWidth = numberOfColumns > 0 ? 0 : columnWidth;
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (mColumnWidth > 0 && width > 0) {
            setSpanCount(Math.max(1, width / mColumnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
