/*
 * Fills a horizontal LinearLayout with a customer's tags. The row is cleared, the tags are looked
 * up in the cached custom icons by customer id, and each tag becomes either a rounded coloured
 * text chip or an ImageView loaded through Glide. Sizes are the icon size in sp times the scaled
 * density, so they follow the user's font scale. An optional callback learns when each image
 * arrives, and whether it arrived while the view was still being built.
 */
package com.velmeren.Helpers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.function.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomer;

import java.util.List;

/**
 * Shows a customer's tags (custom icons) in a row: a tag with an image shows the image, any other
 * a chip of its colour with its name (its first letter when compact).
 */
public class CustomIconHelper {

    /**
     * Default text size; chips and images are drawn 1.5 times this tall.
     */
    private static final float DEFAULT_ICON_SIZE_SP = 14f;

    public static boolean setupIconsLayout(LinearLayout layout, DBCustomer customer) {
        // Default variant: full names and no image callback.
        return setupIconsLayout(layout, customer, false, null);
    }

    /**
     * Fills the layout with the customer's tags.
     *
     * @param compact       chips show the first letter of the name only
     * @param onImageLoaded told when a tag image arrives: true when it was ready at once
     * @return true when the customer has tags to show
     */
    public static boolean setupIconsLayout(LinearLayout layout, DBCustomer customer, boolean compact,
                                           @Nullable Consumer<Boolean> onImageLoaded) {
        // The row is cleared before the lookup, so a null customer or one without tags leaves it
        // empty rather than showing a previous customer's tags.
        layout.removeAllViews();
        List<DBCustomIcon> icons = customer == null ? null : DBCustomIcon.getCacheCustomIcons().get(customer.id);
        if (icons == null || icons.isEmpty()) {
            return false;
        }
        fill(layout, icons, DEFAULT_ICON_SIZE_SP, compact, onImageLoaded);
        return true;
    }

    public static void setupCustomIconsLayout(LinearLayout layout, List<DBCustomIcon> icons, float iconSizeSp, boolean compact) {
        layout.removeAllViews();
        fill(layout, icons, iconSizeSp, compact, null);
    }

    /**
     * @param showNames true to show each chip's whole name even when compact
     */
    public static void setupCustomIconsLayout(LinearLayout layout, List<DBCustomIcon> icons, float iconSizeSp,
                                              boolean compact, boolean showNames) {
        // showNames overrides compact: compact true with showNames true passes false.
        setupCustomIconsLayout(layout, icons, iconSizeSp, compact && !showNames);
    }

    private static void fill(LinearLayout layout, List<DBCustomIcon> icons, float iconSizeSp, boolean compact,
                             @Nullable Consumer<Boolean> onImageLoaded) {
        // A null list leaves the cleared row empty.
        if (icons == null) {
            return;
        }
        float density = layout.getResources().getDisplayMetrics().scaledDensity;
        // At 14 sp and a scaled density of 2, views are 42 px tall, with 4 px margins on each
        // side.
        int sizePx = (int) (iconSizeSp * density * 1.5f);
        int margin = (int) (2 * density);
        for (DBCustomIcon icon : icons) {
            View view = TextUtils.isEmpty(icon.imageUrl)
                    ? createChip(layout, icon, iconSizeSp, compact)
                    : createImage(layout, icon, onImageLoaded);
            // Chips wrap their text in width at that height; images get a square of that size.
            LinearLayout.LayoutParams params = TextUtils.isEmpty(icon.imageUrl)
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, sizePx)
                    : new LinearLayout.LayoutParams(sizePx, sizePx);
            params.setMargins(margin, 0, margin, 0);
            layout.addView(view, params);
        }
    }

    private static int parseColor(String color) {
        try {
            // A missing '#' is added, so "FF0000" and "#FF0000" give the same red; text that Color
            // cannot parse falls back to gray.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    private static View createChip(LinearLayout layout, DBCustomIcon icon, float iconSizeSp, boolean compact) {
        TextView chip = new TextView(layout.getContext());
        String name = icon.name != null ? icon.name : "";
        // Compact chips show only the first character, upper-cased; a null or empty name gives an
        // empty chip.
        chip.setText(compact && !name.isEmpty() ? name.substring(0, 1).toUpperCase() : name);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSizeSp * 0.8f);
        chip.setTextColor(Color.WHITE);
        chip.setGravity(android.view.Gravity.CENTER);
        // Padding uses plain density, not the scaled density used for sizes, so it does not grow
        // with the font scale.
        int padding = (int) (4 * layout.getResources().getDisplayMetrics().density);
        chip.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(icon.color != null ? parseColor(icon.color) : Color.GRAY);
        // A radius far above half the chip height rounds the ends fully into a pill.
        background.setCornerRadius(100);
        chip.setBackground(background);
        return chip;
    }

    private static View createImage(LinearLayout layout, DBCustomIcon icon, @Nullable Consumer<Boolean> onImageLoaded) {
        ImageView imageView = new ImageView(layout.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // True only while into() runs, so an image delivered within that call makes the callback
        // get true, and a later delivery makes it get false.
        final boolean[] isBinding = {true};
        Glide.with(layout.getContext()).load(icon.imageUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide; the callback is not told of
                // failures.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target,
                                           @NonNull DataSource dataSource, boolean isFirstResource) {
                if (onImageLoaded != null) {
                    onImageLoaded.accept(isBinding[0]);
                }
                // Returning false lets Glide put the image into the view itself.
                return false;
            }
        }).into(imageView);
        isBinding[0] = false;
        return imageView;
    }
}
