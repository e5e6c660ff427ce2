/*
 * A Boolean form row with a switch and an optional tooltip button. Toggling the switch stores the
 * new state as the value. invalidateView syncs the switch's enabled and checked state and shows
 * the tooltip button only when there is tooltip text. Tapping that button shows the text in a
 * tooltip anchored to it.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.R;

public class SwitchFormItem extends TitleValueFormItem<Boolean> {

    private SwitchCompat mSwitch;
    private Button mTooltipButton;

    private String mTooltipText;

    public SwitchFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchCompat getSwitch() {
        return mSwitch;
    }

    @Override
    public String getTooltipText() {
        return mTooltipText;
    }

    public void setTooltipText(String mTooltipText) {
        this.mTooltipText = mTooltipText;
        invalidateView();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.SwitchFormItem, 0, 0);

        // Null when the XML attribute is absent, which leaves the tooltip button hidden.
        String tooltipText = a.getString(R.styleable.SwitchFormItem_tooltipTextRes);

        mSwitch = findViewById(com.velmeren.R.id.switch_control);
        mTooltipButton = findViewById(com.velmeren.R.id.info_button);

        // A generated id means several of these rows in one hierarchy do not share the layout's
        // switch id.
        mSwitch.setId(View.generateViewId());

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setValue(isChecked);
            }
        });

        if (mTooltipButton != null) {
            mTooltipButton.setOnClickListener(view -> {
                // mTooltipText is read at tap time, so later calls to setTooltipText are picked up
                // without rebinding.
                ICAlertDialog.showTooltip(mTooltipButton, mTooltipText, com.velmeren.R.style.ICToolTipStyle);
            });
        }

        // Gives the row a definite false before invalidateView unboxes the value in setChecked.
        setValue(false);
        setTooltipText(tooltipText);

        a.recycle();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mSwitch != null) {
            mSwitch.setEnabled(isInEditableState());
            // setChecked notifies the change listener only when the state actually changes, so
            // syncing an unchanged value does not call setValue again.
            mSwitch.setChecked(getValue());
        }
        if (mTooltipButton != null) {
            // Both null and empty text hide the button.
            mTooltipButton.setVisibility(TextUtils.isEmpty(getTooltipText()) ? GONE : VISIBLE);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return com.velmeren.R.layout.form_item_switch;
    }
}
