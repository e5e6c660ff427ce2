package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Text input for a phone number: the phone keypad, and the number formatted as it is typed, e.g.
 * "(617) 555-0123".
 */
public class PhoneInputFormItem extends TextInputFormItem {

    public PhoneInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }
}
