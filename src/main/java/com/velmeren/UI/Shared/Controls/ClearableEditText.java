/*
 * Edit text that shows a clear icon in the right compound-drawable slot while it holds text, and
 * erases the text when that icon is tapped. The view registers itself with the superclass as
 * touch, focus and text listener. Its public touch and focus setters only store outside listeners,
 * which its own handlers then call on. Visibility is tracked in mClearIconVisible and applied by
 * swapping the right drawable in or out, and an optional left icon comes from the cedIcon
 * attribute.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.velmeren.isskit.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * Outside listeners are kept here because init gives the real listener slots to this view.
     */
    private View.OnTouchListener mOnTouchListener;
    private View.OnFocusChangeListener mOnFocusListener;

    private Drawable mClearIconDrawable;
    /**
     * When true the icon may show without focus; otherwise losing focus hides it.
     */
    private boolean mShowClearIconWhenNotInFocus = false;
    private boolean mClearIconVisible;
    private Listener mListener;

    /**
     * Clear icon edge in pixels, CLEAR_ICON_SIZE dp times density; 40 at density 2.0.
     */
    int margin;

    public static final int CLEAR_ICON_SIZE = 20;
    public static final int ICON_SIZE = 24;

    /**
     * Drawables as they stood right after inflation, reused by setIconString for the top, right
     * and bottom slots.
     */
    private Drawable[] compoundDrawables;

    public ClearableEditText(Context context) {
        super(context);
        init(null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public Drawable getClearIconDrawable() {
        return mClearIconDrawable;
    }

    public void setClearIconDrawable(Drawable clearIconDrawable) {
        mClearIconDrawable = clearIconDrawable;
    }

    public void setShowClearIconWhenNotInFocus(boolean showClearIconWhenNotInFocus) {
        mShowClearIconWhenNotInFocus = showClearIconWhenNotInFocus;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusListener) {
        mOnFocusListener = onFocusListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;

        // Taps only count while the clear icon is actually in the right slot.
        Drawable x = getCompoundDrawables()[2];

        if (x != null) {
            int clearIconWidth = 0;
            if (getClearIconDrawable() != null) {
                clearIconWidth = getClearIconDrawable().getIntrinsicWidth();
            }
            // The hit area is an icon-wide strip inside the right padding; with width 400, right
            // padding 10 and a 40 px icon, any x above 350 hits.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIconWidth);

            if (tappedX) {
                // Only finger-up clears, but down and move events in the strip are consumed too,
                // so the outside listener never gets part of that gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Clearing fires onTextChanged, which hides the icon when the field is focused
                    // or the flag allows.
                    setText("");

                    if (!isFocused()) {
                        requestFocus();
                    }

                    if (mListener != null) {
                        mListener.didClearText();
                    }
                }

                consumed = true;
            }
        }

        // Continue passing the touch event to other listeners.
        if (!consumed && mOnTouchListener != null) {
            consumed = mOnTouchListener.onTouch(view, event);
        }
        return consumed;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The icon shows only when the field is enabled, non-empty and either focused or allowed
        // to show unfocused.
        setClearIconVisible(isEnabled() &&
                (hasFocus || mShowClearIconWhenNotInFocus) &&
                !TextUtils.isEmpty(getText()));

        if (mOnFocusListener != null)
            mOnFocusListener.onFocusChange(view, hasFocus);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        // When unfocused without the flag, text changes leave visibility alone and onFocusChange
        // decides it instead.
        if (isEnabled() && (isFocused() || mShowClearIconWhenNotInFocus)) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void init(AttributeSet attrs) {
        float scale = getResources().getDisplayMetrics().density;
        margin = (int)(CLEAR_ICON_SIZE * scale);

        compoundDrawables = getCompoundDrawables();

        // A right drawable set in XML becomes the clear icon; otherwise a times-circle glyph in
        // the text colour is made below.
        setClearIconDrawable(compoundDrawables[2]);

        // In the layout editor no icons or listeners are set up.
        if (!isInEditMode()) {
            if (getClearIconDrawable() == null) {
                setClearIconDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_times_circle)
                        .color(getCurrentTextColor()).sizeDp(CLEAR_ICON_SIZE));
            }

            if (getClearIconDrawable() != null)
                getClearIconDrawable().setBounds(0, 0, margin, margin);

            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);
            String iconString = a.getString(R.styleable.ClearableEditText_cedIcon);
            a.recycle();

            setIconString(iconString);

            // Calling super bypasses the overrides above, so this view holds the real listener
            // slots.
            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
            addTextChangedListener(this);
        }
    }

    public void setIconString(String iconString){
        if (iconString != null){
            // Names in the ic_ form map to md_ constants; valueOf throws IllegalArgumentException
            // when no MaterialIcons constant matches.
            String iconName = iconString.replace("ic_", "md_");
            MaterialIcons materialIcon = MaterialIcons.valueOf(iconName);
            Drawable icon = new IconDrawable(getContext(), materialIcon).color(getCurrentTextColor()).sizeDp(ICON_SIZE);
            // The left icon is twice as wide as tall, 80 by 40 px at density 2.0.
            icon.setBounds(0, 0, margin * 2, margin);
            setCompoundDrawables(icon, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
        // Runs even with no icon string, which removes an XML right drawable because
        // mClearIconVisible starts false.
        updateClearIconVisibilityIfNeeded();
    }

    protected void setClearIconVisible(boolean visible) {
        // Nothing is done when the requested state is already recorded.
        if (mClearIconVisible == visible) {
            return;
        }
        mClearIconVisible = visible;
        updateClearIconVisibilityIfNeeded();
    }

    private void updateClearIconVisibilityIfNeeded() {
        // Compares the wanted state with whether the right slot is really filled, so drawables are
        // replaced only when they differ.
        boolean wasVisible = getCompoundDrawables()[2] != null;
        if (mClearIconVisible != wasVisible) {
            Drawable icon = mClearIconVisible ? getClearIconDrawable() : null;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    icon,
                    getCompoundDrawables()[3]);
        }
    }

    public interface Listener {
        void didClearText();
    }
}
