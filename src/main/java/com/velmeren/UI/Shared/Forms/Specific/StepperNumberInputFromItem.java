/*
 * A numeric form item with plus and minus buttons that step the value by a fixed amount. Every
 * change goes through setValue, which clamps to the min and max (±100000 when unset) and shows the
 * failed-validation state when it has to clamp. Numpad entries are clamped the same way before the
 * base class handles them. The buttons are enabled only while the item is editable, and an
 * optional hint label can be shown or hidden.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class StepperNumberInputFromItem extends NumberInputFormItem {
    protected Button mPlusButton;
    protected Button mMinusButton;
    protected View mMainContainer;
    protected TextView mHintTextView;

    /**
     * Step size for each button press; always at least 1.
     */
    private int mValueModifier;
    private Integer mMaxValue;
    private Integer mMinValue;

    public static final int DEFAULT_VALUE_MODIFIER = 1;

    public StepperNumberInputFromItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // The plus and minus buttons get listeners without null checks, so the layout must contain
        // both, while the container and hint are optional.
        mPlusButton = findViewById(R.id.plusButton);
        mMinusButton = findViewById(R.id.minusButton);
        mMainContainer = findViewById(R.id.main_container);
        mHintTextView = findViewById(R.id.hintTextView);
        mValueModifier = DEFAULT_VALUE_MODIFIER;

        mPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseValue();
            }
        });

        mMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseValue();
            }
        });

        if (mMainContainer != null) {
            // The whole container acts as a click target, handled by this item's own onClick.
            mMainContainer.setOnClickListener(this);
        }
    }

    public void setValueModifier(int valueModifier) {
        // Zero or negative steps become 1, so a press always moves the value.
        mValueModifier = Math.max(1, valueModifier);
    }

    public Integer getMaxValue() {
        return (mMaxValue == null)
                ? 100000
                : mMaxValue;
    }

    public Integer getMinValue() {
        return (mMinValue == null)
                ? -100000
                : mMinValue;
    }

    public void setMaxValue(Integer maxValue) {
        mMaxValue = maxValue;
    }

    public void setMinValue(Integer minValue) {
        mMinValue = minValue;
    }

    @Override
    public void setValue(Number value) {
        // Compared as an int, so fractional parts are dropped in the check. Example: with min 0, a
        // step of 5 from 1 gives -4, which is set to 0 and flagged.
        if (value.intValue() < getMinValue()) {
            value = getMinValue();
            showFailedValidationState();
        }

        // Runs after the min check, so if min exceeds max the max wins: min 10, max 5, input 0
        // becomes 10 and then 5.
        if (value.intValue() > getMaxValue()) {
            value = getMaxValue();
            showFailedValidationState();
        }

        super.setValue(value);
    }

    public void setHint(int hintResId) {
        setHint(LocalizationManager.getString(hintResId), null);
    }

    public void setHint(String hintName) {
        setHint(hintName, null);
    }

    public void setHint(int hintResId, int hintColorResId) {
        setHint(LocalizationManager.getString(hintResId), hintColorResId);
    }

    public void setHint(String hintName, Integer hintColorResId) {
        if (mHintTextView == null) return;

        // A null hint hides the label and skips the text and colour update.
        mHintTextView.setVisibility(hintName != null ? View.VISIBLE : View.GONE);
        if (hintName == null) return;

        mHintTextView.setText(hintName);
        // The colour changes only when a resource is given; otherwise the previous colour stays.
        if (hintColorResId != null) {
            mHintTextView.setTextColor(getResources().getColor(hintColorResId));
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mPlusButton != null) {
            mPlusButton.setEnabled(isInEditableState());
        }

        if (mMinusButton != null) {
            mMinusButton.setEnabled(isInEditableState());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_number_input_stepper;
    }

    private void increaseValue() {
        // The sum is not clamped here; setValue applies the limits.
        Number newValue = getValue().intValue() + mValueModifier;
        setValue(newValue);
    }

    private void decreaseValue() {
        Number newValue = getValue().intValue() - mValueModifier;
        setValue(newValue);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // Clamps the numpad value before the base class handles the enter press.
        setValue(fragment.getValue());
        super.onNumpadDidPressEnter(fragment);
    }
}
