/*
 * An Integer form row backed by a seek bar. Drags by the user become the row's value after being
 * clamped to optional left and right limits. invalidateView pushes the stored value back into the
 * bar and enables it only while the row is editable.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.velmeren.R;

public class SeekBarFormItem extends TitleValueFormItem<Integer> implements SeekBar.OnSeekBarChangeListener {
    private AppCompatSeekBar mSeekBar;

    private int mMaxValue;
    /**
     * A limit of zero means no limit on that side, so zero itself cannot act as a bound.
     */
    private int mLeftLimit;
    private int mRightLimit;

    public SeekBarFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mSeekBar = findViewById(R.id.seek_bar);

        mSeekBar.setOnSeekBarChangeListener(this);

        setValue(0);
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;

        // The bar may not exist yet if this is called before instanceInitialize; the stored
        // maximum is then kept but not applied.
        if (mSeekBar != null) {
            mSeekBar.setMax(maxValue);
        }
    }

    public void setLeftLimit(int leftLimit) {
        mLeftLimit = leftLimit;
    }

    public void setRightLimit(int rightLimit) {
        mRightLimit = rightLimit;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mSeekBar != null) {
            mSeekBar.setProgress(getValue());

            mSeekBar.setEnabled(isInEditableState());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_seekbar;
    }

    //
    // SeekBar.OnSeekBarChangeListener implementation
    //
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, such as in invalidateView or by the clamping below, is ignored
        // here, so only user drags change the value.
        if (!fromUser) {
            return;
        }

        int value = progress;

        // With left 10 and right 80, a drag to 3 snaps the bar and the value to 10, and a drag to
        // 95 snaps them to 80.
        if (mLeftLimit != 0 && value < mLeftLimit) {
            value = mLeftLimit;
            mSeekBar.setProgress(value);
        }

        if (mRightLimit != 0 && value > mRightLimit) {
            value = mRightLimit;
            mSeekBar.setProgress(value);
        }

        setValue(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
