/*
 * Turns the read-only text form item into an editable one. The inherited value view is used as an
 * EditText, and typed text only becomes the item's value when the field loses focus or endEditing
 * runs, with empty text stored as null. Setters keep hint, input type, filter pattern, length-hint
 * and action-view settings in fields and call invalidateView, which pushes them onto the EditText,
 * helper text and action container. A text watcher refreshes the length hint and passes each
 * change to an optional listener, while focus changes report the start and end of editing.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.Helpers.Input.InputFilterHelper;
import com.velmeren.Helpers.Input.MessageInputHelper;
import com.velmeren.Helpers.Input.ValueInputFilter;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.R;

public class TextInputFormItem extends TextViewFormItem {

    /**
     * Receives the EditText's full text after each change, including text written by setText
     * during invalidateView, not only the committed value.
     */
    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    private String mHint;
    private int mInputType;
    private boolean mShowActionView;
    private String mValueFilterPattern;
    private boolean mEnableLengthHint;
    private int mHintMaxLength;
    private TextView mHelperTextView;
    private FrameLayout mActionContainer;
    private View mActionView;
    private OnTextChangedListener mOnTextChangedListener;

    public TextInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        // The base initializer inflates the layout and already runs invalidateView before the
        // views below are looked up, which is why invalidateView checks for null views.
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextInputFormItem, 0, 0);
        String hint = a.getString(R.styleable.TextInputFormItem_textInputItemHint);
        // Defaults to plain text when the attribute is absent; setInputType later adds the
        // no-suggestions flag.
        int inputType = a.getInteger(R.styleable.TextInputFormItem_android_inputType, InputType.TYPE_CLASS_TEXT);
        int lines = a.getInteger(R.styleable.TextInputFormItem_lines, 1);
        String cedIcon = a.getString(R.styleable.TextInputFormItem_cedIcon);

        EditText editText = getEditText();
        mHelperTextView = (TextView) findViewById(com.velmeren.R.id.helperTextView);
        mActionContainer = (FrameLayout) findViewById(com.velmeren.R.id.actionContainer);

        if (editText instanceof ClearableEditText) {
            ((ClearableEditText) editText).setIconString(cedIcon);
        }

        editText.setLines(lines);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    notifyListenerOfStartEditing();
                } else {
                    // Losing focus commits the typed text as the value, so the value can lag
                    // behind the visible text while the field is focused.
                    endEditing();
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // Returning false leaves the touch to the EditText's own handling, so focusing and
                // cursor placement still happen.
                return false;
            }
        });

        // These run before the text watcher is added, so the setText inside their invalidateView
        // calls never reaches the text-changed listener.
        setHint(hint);
        setInputType(inputType);

        editText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateLengthHint(charSequence);
                if (mOnTextChangedListener != null) {
                    mOnTextChangedListener.onTextChanged(charSequence.toString());
                }
            }
        });

        a.recycle();
    }

    public void endEditing() {
        String text = getEditText().getText().toString();
        if (TextUtils.isEmpty(text)) {
            text = null;
        }
        // setValue first passes the text through InputFilterHelper.validateValue against the
        // EditText, so the stored value may differ from what was typed.
        setValue(text);
        notifyListenerOfEndEditing();
    }

    public EditText getEditText() {
        return (EditText) super.getValueTextView();
    }

    public void setHint(String hint) {
        mHint = hint;
        invalidateView();
    }

    public void setInputType(int type) {
        // The no-suggestions flag is always added, so setInputType(TYPE_CLASS_NUMBER) stores
        // TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        mInputType = type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        invalidateView();
    }

    public void setActionView(View view) {
        mActionView = view;
        showActionView(true);
    }

    public View getActionView() {
        return mActionView;
    }

    public void showActionView(boolean show) {
        mShowActionView = show;
        invalidateView();
    }

    public void setEnableLengthHint(boolean state) {
        // A max of 0 makes updateLengthHint use the InForm counter type instead of Counter.
        setEnableLengthHint(state, 0);
    }

    public void setEnableLengthHint(boolean state, int maxValue) {
        mEnableLengthHint = state;
        mHintMaxLength = maxValue;
        invalidateView();
    }

    private void updateLengthHint(CharSequence text) {
        MessageInputHelper.CounterType counterType;
        // For example, setEnableLengthHint(true, 140) gives Counter with 140, while
        // setEnableLengthHint(true) gives InForm with 0.
        if (mHintMaxLength > 0) {
            counterType = MessageInputHelper.CounterType.Counter;
        } else {
            counterType = MessageInputHelper.CounterType.InForm;
        }

        MessageInputHelper.setCounterValue(
                text,
                mHelperTextView,
                counterType,
                mHintMaxLength
        );
    }

    public void setValueFilterPattern(String pattern) {
        mValueFilterPattern = pattern;
        invalidateView();
    }

    @Override
    protected int getLayoutResourceId() {
        return com.velmeren.R.layout.form_item_text_input;
    }

    @Override
    protected void setFocus(Context ctx) {
        super.setFocus(ctx);

        // The keyboard is only requested when the EditText actually took focus.
        if (getEditText().requestFocus()) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void invalidateView() {
        // The super chain sets the EditText's text to the stored value, so calling any setter
        // replaces uncommitted typing with the last committed value.
        super.invalidateView();

        EditText editText = getEditText();
        if (editText == null) return;

        editText.setHint(mHint);
        editText.setInputType(mInputType);
        editText.setEnabled(isInEditableState());
        editText.setCursorVisible(isInEditableState());

        // A filter is only applied for a non-empty pattern.
        if (!TextUtils.isEmpty(mValueFilterPattern)) {
            InputFilterHelper.applyFilter(editText, new ValueInputFilter(mValueFilterPattern));
        }

        if (mHelperTextView != null) {
            mHelperTextView.setVisibility(mEnableLengthHint ? View.VISIBLE : View.GONE);
            // Refreshing here keeps the counter in step with the text just written by the super
            // call.
            updateLengthHint(editText.getText());
        }

        if (mActionContainer != null) {
            // Clearing first detaches the action view if it was added last time, so its parent is
            // null again and it can be re-added; a view attached elsewhere keeps its parent and is
            // not shown.
            mActionContainer.removeAllViews();
            View actionView = getActionView();
            boolean willShow = mShowActionView && actionView != null && actionView.getParent() == null;
            if (willShow) {
                mActionContainer.addView(actionView);
            }
            mActionContainer.setVisibility(willShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setValue(String value) {
        value = InputFilterHelper.validateValue(getEditText(), value);
        super.setValue(value);
    }

    @Override
    public void showFailedValidationState() {
        // The base class shakes the title and turns it red; the EditText gets the same treatment
        // here.
        super.showFailedValidationState();

        if (getEditText() == null) {
            return;
        }

        getEditText().startAnimation(AnimationUtils.loadAnimation(getContext(), com.velmeren.R.anim.default_shake));
        getEditText().setTextColor(Color.RED);
    }

    @Override
    public boolean validateValue() {
        if (getEditText() != null) {
            // Undoes the red text from showFailedValidationState, using the title color for the
            // input text as well.
            getEditText().setTextColor(getTitleColor());
        }

        return super.validateValue();
    }

    public void focusAndShowKeyboard() {
        ViewsKt.focusAndShowKeyboard(getEditText());
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.mOnTextChangedListener = listener;
    }
}
