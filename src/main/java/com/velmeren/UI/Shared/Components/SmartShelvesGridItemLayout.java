package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Both settings are static, so they apply to every instance at once and take effect on the next
 * measure pass.
 */
public class SmartShelvesGridItemLayout extends RelativeLayout {
    private static boolean sFixedWidthEnabled;
    private static int sCustomNumberOfColumns = 0;

    public static void setFixedWidthEnabled(boolean enabled) {
        sFixedWidthEnabled = enabled;
    }

    public static void setCustomNumberOfColumns(int numberOfColumns) {
        sCustomNumberOfColumns = numberOfColumns;
    }

    public SmartShelvesGridItemLayout(Context context) {
        super(context);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive custom column count keeps normal RelativeLayout measuring; zero or negative
        // falls through to the square rule.
        if (sCustomNumberOfColumns > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Without a custom column count the item is measured as a square
        int newSpec;

        // With fixed width, the width spec is reused for both sides; otherwise the spec of the
        // smaller side is used. A side left unspecified (as in a scrolling grid) sets no limit.
        if (sFixedWidthEnabled) {
            newSpec = widthMeasureSpec;
        } else {
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
            newSpec = (width <= height) ? widthMeasureSpec : heightMeasureSpec;
        }

        super.onMeasure(newSpec, newSpec);
    }
}
