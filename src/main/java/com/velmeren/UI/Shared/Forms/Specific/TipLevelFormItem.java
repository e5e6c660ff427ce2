/*
 * Edits a tip level as a number plus a type chosen from a segmented control listing every
 * DBTip.Level.Type. setTipLevel loads both fields, and getTipLevel writes the current inputs back
 * into that same object and returns it.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;

import java.util.Arrays;

public class TipLevelFormItem extends NumberInputFormItem {
    private SegmentedControlFormItem mTipTypeFormItem;
    private DBTip.Level mTipLevel;

    public DBTip.Level getTipLevel() {
        if (mTipLevel == null) {
            // Returns null until setTipLevel has been called.
            return null;
        }

        // Changes the stored object in place, so the caller's reference is also updated.
        mTipLevel.setValue(getValue().intValue());
        mTipLevel.setType((DBTip.Level.Type)mTipTypeFormItem.getValue());
        return mTipLevel;
    }

    public void setTipLevel(DBTip.Level tipLevel) {
        mTipLevel = tipLevel;

        // tipLevel must be non-null, and instanceInitialize must already have found the type
        // control.
        setValue(tipLevel.getValue());
        mTipTypeFormItem.setValue(tipLevel.getType());
    }

    public TipLevelFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mTipTypeFormItem = (SegmentedControlFormItem)findViewById(R.id.tip_type_form_item);
        // Choices follow the enum's declaration order.
        mTipTypeFormItem.setOptionsModels(Arrays.asList(DBTip.Level.Type.values()));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_tip_level;
    }
}
