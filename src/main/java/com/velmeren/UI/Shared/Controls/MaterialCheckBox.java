/*
 * Turns a Material glyph button into a checkbox. Each click flips mChecked, and setChecked swaps
 * the shown glyph text between two string resources and reports the new state to the listener.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmeren.isskit.R;

public class MaterialCheckBox extends MaterialGlyphButton implements View.OnClickListener {

    private boolean mChecked;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MaterialCheckBox checkBox, boolean checked);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        // Sets the initial unchecked glyph; no listener is registered yet, so nothing is notified.
        setChecked(mChecked);

        setBackground(null);
        setBackgroundDrawable(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is not clickable the touch is declined, so no click toggles the state and
        // the parent can handle the event.
        if (isClickable()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        setChecked(!mChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        setText(mChecked ? R.string.ic_check_box : R.string.ic_check_box_outline_blank);

        // Fires on every call, even when the value does not change.
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }
}
