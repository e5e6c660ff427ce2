package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that tells its adapter whether a measure pass is running. While the grid measures,
 * getView for position 0 is asked only to size the cells, so an adapter may return a recycled
 * view instead of binding a new one.
 */
public class ICGridView extends GridView {

    private boolean mIsMeasuring;

    public ICGridView(Context context) {
        super(context);
    }

    public ICGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mIsMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            mIsMeasuring = false;
        }
    }

    /**
     * @return false while the grid is inside a measure pass
     */
    public boolean isMeasured() {
        return !mIsMeasuring;
    }
}
