package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class GraphicsHelper {
    public static int dpToPx(Context context, float dp) {
        return dpToPx(context.getResources().getDisplayMetrics(), dp);
    }

    public static int dpToPx(DisplayMetrics displayMetrics, float dp) {
        // The cast truncates. At density 1.5, 3 dp is 4.5 px, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // No rounding is applied, so the result can be fractional.
        float dp = px / (displayMetrics.density);
        return dp;
    }

    /**
     * Returns the size of the rectangle in case it would be rotated
     * @param angle angle of rotation
     * @param size rectangle's size
     * @return new size of the rectangle
     */
    public static PointF sizeAfterRotation(float angle, PointF size) {
        double rotationAngle = Math.toRadians(angle);
        // Absolute values keep the bounding box positive in every quadrant. A 100x50 size at 90
        // degrees becomes 50x100.
        double sin = Math.abs(Math.sin(rotationAngle));
        double cos = Math.abs(Math.cos(rotationAngle));

        // Each side is truncated to a whole number before being stored as float.
        int newW = (int) (size.x * cos + size.y * sin);
        int newH = (int) (size.x * sin + size.y * cos);

        return new PointF(newW, newH);
    }
}
