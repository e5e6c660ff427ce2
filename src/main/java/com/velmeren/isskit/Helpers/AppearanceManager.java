package com.velmeren.isskit.Helpers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Colours and drawables of the current theme (the current activity's, else the application's),
 * with theme colours cached until clearThemeCache.
 */
public class AppearanceManager extends ActivityManagerBase {

    private static final SparseIntArray sThemeColorCache = new SparseIntArray();

    private static Context themedContext() {
        Context activity = getActivity();
        return activity != null ? activity : getApplicationContext();
    }

    public static void clearThemeCache() {
        synchronized (sThemeColorCache) {
            sThemeColorCache.clear();
        }
    }

    /** The colour the current theme gives the attribute (cached). */
    public static int colorFromCurrentTheme(int attrId) {
        synchronized (sThemeColorCache) {
            int index = sThemeColorCache.indexOfKey(attrId);
            if (index >= 0) {
                return sThemeColorCache.valueAt(index);
            }
            int color = colorFromCurrentTheme(themedContext(), attrId);
            sThemeColorCache.put(attrId, color);
            return color;
        }
    }

    /** The colour the context's theme gives the attribute (a colour or a colour resource); 0 if unset. */
    public static int colorFromCurrentTheme(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    public static ColorStateList colorStateListFromCurrentTheme(int colorResId) {
        return ContextCompat.getColorStateList(themedContext(), colorResId);
    }

    public static Drawable drawableFromCurrentTheme(int attrId) {
        Context context = themedContext();
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true) || value.resourceId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    /** "#RRGGBB" of the colour resource. */
    public static String hexColorFromResource(int colorResId) {
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(getApplicationContext(), colorResId));
    }

    /** True when white text reads better than black on the colour (perceived brightness below half). */
    public static boolean isDarkColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    /** Lets a long text wrap after a slash (a zero-width space follows each "/"), which TextView does not do. */
    public static String stringAdaptedForClumsyAndroidRendering(String text) {
        return text != null ? text.replace("/", "/\u200B") : null;
    }

    /** Sets the device wallpaper to the drawable resource, drawn at the screen's size. */
    public static void setWallPaper(int drawableResId) {
        Context context = getApplicationContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        setWallPaper(bitmap);
    }

    /** Sets the device wallpaper to the bitmap; a refusal (no permission, no wallpaper service on the host) is logged. */
    public static void setWallPaper(Bitmap bitmap) {
        try {
            WallpaperManager.getInstance(getApplicationContext()).setBitmap(bitmap);
        } catch (IOException | RuntimeException | LinkageError e) {
            LogManager.log(e);
        }
    }
}
