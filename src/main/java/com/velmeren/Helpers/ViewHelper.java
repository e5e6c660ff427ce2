/*
 * Static layout and text helpers: setting view margins given in dp, converting dp and sp to pixels
 * with densities from ICDevice, scaling text across a view tree and parsing color strings with a
 * fallback.
 */
package com.velmeren.Helpers;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.isskit.Helpers.LogManager;

public class ViewHelper {

    /**
     * Null arguments leave that margin unchanged, and views whose params are neither FrameLayout
     * nor LinearLayout params are not touched; the two are separate MarginLayoutParams subclasses,
     * so at most one branch runs.
     */
    public static void setMargin(View view, Integer topDp, Integer bottomDp, Integer startDp, Integer endDp) {
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            setMarginForFrameLayout(view, topDp, bottomDp, startDp, endDp);
        }

        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setMarginForLinerLayout(view, topDp, bottomDp, startDp, endDp);
        }
    }

    private static void setMarginForLinerLayout(View view, Integer topDp, Integer bottomDp, Integer startDp, Integer endDp) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (topDp != null) {
            params.topMargin = dpToPx(topDp);
        }

        if (bottomDp != null) {
            params.bottomMargin = dpToPx(bottomDp);
        }

        if (startDp != null) {
            params.setMarginStart(dpToPx(startDp));
        }

        if (endDp != null) {
            params.setMarginEnd(dpToPx(endDp));
        }

        // Setting the params again makes the view request a new layout so the margins take effect.
        view.setLayoutParams(params);
    }

    private static void setMarginForFrameLayout(View view, Integer topDp, Integer bottomDp, Integer startDp, Integer endDp) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (topDp != null) {
            params.topMargin = dpToPx(topDp);
        }

        if (bottomDp != null) {
            params.bottomMargin = dpToPx(bottomDp);
        }

        if (startDp != null) {
            params.setMarginStart(dpToPx(startDp));
        }

        if (endDp != null) {
            params.setMarginEnd(dpToPx(endDp));
        }

        view.setLayoutParams(params);
    }



    /**
     * Truncates toward zero, e.g. 3 dp at density 2.75 is 8.25 and becomes 8 px.
     */
    public static int dpToPx(int dp)
    {
        float density = ICDevice.getScreenDensity();
        return (int) (dp * density);
    }

    /**
     * Adds 0.5 but keeps the fraction, e.g. 14 sp at scaled density 2.0 returns 28.5.
     */
    public static float spToPx(int sp)
    {
        float scaledDensity = ICDevice.getDisplayMetrics().scaledDensity;
        return sp * scaledDensity + 0.5f;
    }

    /**
     * Walks the tree depth first and changes every TextView, including subclasses such as Button;
     * calling it twice multiplies the size twice.
     */
    public static void adjustTextViewStyle(View root, float textSizeMultiplier, int typeFace)
    {
        if (root instanceof TextView)
        {
            TextView textView = (TextView) root;
            float currentSize = textView.getTextSize();
            float newSize = currentSize * textSizeMultiplier;
            // getTextSize is in pixels, so the new size is set in pixels too; another unit would
            // scale it again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            textView.setTypeface(textView.getTypeface(), typeFace);
        }
        else if (root instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup)root;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View child = viewGroup.getChildAt(i);
                adjustTextViewStyle(child, textSizeMultiplier, typeFace);
            }
        }
    }

    public static int parseColorOrDefault(String value, int defaultValue)
    {
        try
        {
            // Null or empty input returns the default silently; an unparsable string logs and also
            // returns the default.
            if (!TextUtils.isEmpty(value))
            {
                return Color.parseColor(value);
            }
        }
        catch (IllegalArgumentException e)
        {
            LogManager.log("Failed to parse color: " + value);
        }

        return defaultValue;
    }
}
