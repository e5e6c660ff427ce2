/*
 * Loads typefaces from the app's assets once and keeps them in a static map keyed by asset file
 * name, so repeated requests return the same Typeface object. TypeFaceName lists the asset files.
 * Its three entries with a prefix and an index let icon names or stored numbers choose among those
 * fonts, falling back to FONT_AWESOME6_SOLID. overrideFont separately replaces a static Typeface
 * field, through reflection, with a font loaded from assets.
 */
package com.velmeren.UI.Shared;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Objects;

public class FontCache {
    /**
     * Created lazily by getInstance. The map is static, so every instance shares one cache.
     */
    public static FontCache sInstance = null;
    private static HashMap<String, Typeface> sTypefaceHashMap = new HashMap<>();

    public static synchronized FontCache getInstance() {
        if (sInstance == null) {
            sInstance = new FontCache();
        }
        return sInstance;
    }

    public Typeface getTypeFace(Context context, TypeFaceName typeFaceName) {
        String fontName = typeFaceName.name;
        // The first request for a file reads it from assets and stores it; later requests for the
        // same file return the stored Typeface. createFromAsset throws for a missing asset, and
        // nothing is cached in that case.
        Typeface tf = sTypefaceHashMap.get(fontName);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), fontName);
            sTypefaceHashMap.put(fontName, tf);
        }
        return tf;
    }

    public enum TypeFaceName {
        FONT_AWESOME("fontawesome-webfont.ttf"),
        FONT_AWESOME_BRANDS("fontawesome-brands.ttf"),
        FONT_AWESOME_SOLID("fontaweosome-solid.ttf"),
        FONT_AWESOME6_REGULAR("fa-regular-400.ttf", "far", 0),
        FONT_AWESOME6_SOLID("fa-solid-900.ttf", "fas", 1),
        FONT_AWESOME6_BRANDS("fa-brands-400.ttf", "fab", 2),
        FONT_MATERIAL("material-icons.ttf"),
        FONT_MATERIAL_EXTENDED("materialdesignicons-webfont.ttf"),
        FONT_ROBOTO_MEDIUM("roboto-medium-font.ttf"),
        FONT_NUNITO_REGULAR("nunitoregular.ttf"),
        FONT_NUNITO_BOLD("nunitobold.ttf");

        public final String name;
        public final String prefix;
        public final Integer index;

        /**
         * Entries built from only a file name get an empty prefix and a null index, so fromPrefix
         * and fromIndex never select them.
         */
        TypeFaceName(String name) {
            this(name, "", null);
        }

        TypeFaceName(String name, String prefix, Integer index) {
            this.name = name;
            this.prefix = prefix;
            this.index = index;
        }

        public static TypeFaceName fromPrefix(String iconName) {
            // Only the first three characters are compared, ignoring case, so a name starting with
            // "FAB" selects FONT_AWESOME6_BRANDS. Null, names shorter than three characters and
            // unknown prefixes all give FONT_AWESOME6_SOLID.
            if (iconName != null && iconName.length() >= 3) {
                String prefix = iconName.substring(0, 3);
                for (TypeFaceName typefaceName : TypeFaceName.values()) {
                    if (typefaceName.prefix.equalsIgnoreCase(prefix)) {
                        return typefaceName;
                    }
                }
                // default to SOLID if the prefix is not matched
                return FONT_AWESOME6_SOLID;
            } else {
                // default to SOLID if the prefix is not matched
                return FONT_AWESOME6_SOLID;
            }
        }

        /**
         * Indexes 0, 1 and 2 select regular, solid and brands. Null or any other number gives
         * solid.
         */
        public static TypeFaceName fromIndex(Integer index) {
            if (index == null) {
                return FONT_AWESOME6_SOLID;
            }
            for (TypeFaceName typefaceName : TypeFaceName.values()) {
                if (Objects.equals(typefaceName.index, index)) {
                    return typefaceName;
                }
            }
            return FONT_AWESOME6_SOLID;
        }
    }

    /**
     * Sets the named static field of Typeface, such as MONOSPACE, to the loaded font, so later
     * readers of that field get the custom font. Failures such as an unknown field or a missing
     * asset are only logged.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.v("", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }
}
