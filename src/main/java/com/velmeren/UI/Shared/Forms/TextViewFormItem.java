/*
 * Shows a form item's String value in a TextView beside the inherited title, with an optional
 * glyph icon. The value view is found after the base class inflates the layout and is refreshed
 * from the stored value on every invalidateView.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;

public class TextViewFormItem extends TitleValueFormItem<String> {

    private TextView mValueTextView;
    private MaterialGlyphView mValueIcon;

    private int mValueIconResId;

    public TextViewFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_view;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, com.velmeren.isskit.R.styleable.TextViewFormItem, 0, 0);
        String value = a.getString(com.velmeren.isskit.R.styleable.TextViewFormItem_textViewItemValue);
        // -1 stands for no style attribute, in which case the layout's own text appearance is
        // kept.
        int textValueStyleId = a.getResourceId(com.velmeren.isskit.R.styleable.TextViewFormItem_textValueStyle, -1);

        mValueTextView = (TextView) findViewById(R.id.textViewItemValue);
        mValueIcon = (MaterialGlyphView) findViewById(R.id.valueIcon);

        // Gives the value view a freshly generated id in place of the layout's id; subclasses can
        // override this.
        adjustViewIds();

        if (textValueStyleId != -1) {
            mValueTextView.setTextAppearance(getContext(), textValueStyleId);
        }

        // The value is set only after the views are found, since invalidateView writes it into
        // mValueTextView.
        setValue(value);
        a.recycle();
    }

    protected void adjustViewIds() {
        mValueTextView.setId(generateViewId());
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public void setValueIcon(int resId) {
        mValueIconResId = resId;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            mValueTextView.setText(getValue());
            mValueTextView.setEnabled(isInEditableState());
        }

        // The icon is shown only for a non-zero resource id.
        if (mValueIcon != null && mValueIconResId != 0) {
            mValueIcon.setVisibility(View.VISIBLE);
            mValueIcon.setText(mValueIconResId);
        }
    }
}
