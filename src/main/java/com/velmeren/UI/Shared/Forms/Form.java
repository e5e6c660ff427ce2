package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.UI.Shared.Components.CustomerInfoSection;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collection of FormItem objects. Form simplifies
 * listing and validating data common to sets of FormItem objects.
 */
public class Form extends LinearLayout implements FormItem.EventListener {
    /**
     * Optional mReadOnly state override for form items. If mReadOnly value is null, setReadOnly will not be called
     * on form items, otherwise all form items will apply this value.
     */
    private Boolean mReadOnly;

    /**
     * Optional: used to display mReadOnly info message, e.g. "You do not have permission to edit"
     */
    private String mReadOnlyMessage;
    /**
     * Inflated on demand at index 0, above all items. It exists only while a message is set and
     * read-only is not explicitly false.
     */
    private TextView mReadOnlyMessageTextView;

    /**
     * Collection of controls held by this form.
     * Visible items also appear in mVisibleItems and may have different indices there.
     */
    private final List<FormItem> mItems = new ArrayList<>();

    /**
     * Collection of controls that are not hidden
     */
    private final List<FormItem> mVisibleItems = new ArrayList<>();

    /**
     * Indicates whether dividers should be shown between items in this form
     */
    private boolean mShowDividers = true;

    /**
     * Indicates whether this form was modified
     */
    private boolean mDirty;

    private EventListener mListener;

    public Form(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadOnly(Boolean readOnly) {
        // null is a state of its own. Switching to null rebuilds the lists but leaves each item's
        // current read-only flag unchanged.
        boolean readOnlyChanged = mReadOnly != readOnly;

        mReadOnly = readOnly;
        if (readOnlyChanged) {
            invalidateItems();
            invalidateMessage();
        }
    }

    public boolean isShowDividers() {
        return mShowDividers;
    }

    public void setShowDividers(boolean showDividers) {
        mShowDividers = showDividers;
        if (showDividers) {
            Drawable dividerDrawable = null;
            // The theme lookup is skipped in the layout editor.
            if (!isInEditMode()) {
                dividerDrawable = ICAppearanceManager.drawableFromCurrentTheme(android.R.attr.listDivider);
            }
            setDividerDrawable(dividerDrawable);
            // This calls LinearLayout's int overload, not this method recursively.
            setShowDividers(SHOW_DIVIDER_MIDDLE | SHOW_DIVIDER_END);
        } else {
            setDividerDrawable(null);
            setShowDividers(SHOW_DIVIDER_NONE);
        }
    }

    public Boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnlyMessage(String readOnlyMessage) {
        boolean messageChanged = !Objects.equals(readOnlyMessage, mReadOnlyMessage);

        mReadOnlyMessage = readOnlyMessage;

        if (messageChanged) {
            invalidateMessage();
        }
    }

    public void setReadOnlyMessage(int readOnlyMessageId) {
        setReadOnlyMessage(LocalizationManager.getString(readOnlyMessageId));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the children are inflated, so the item lists can be collected from them.
        setShowDividers(mShowDividers);
        setOrientation(VERTICAL);

        invalidateItems();
    }

    public List<FormItem> getItems() {
        return mItems;
    }

    public List<FormItem> getVisibleItems() {
        return mVisibleItems;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Status indicating whether the form has been modified, specifically whether onFormItemValueChanged event has fired after last #setDirty(false) call.
     *
     * @return true if dirty
     */
    @Override
    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public void setFocus(Context context) {
        // Does nothing when no item is visible.
        if (getVisibleItems().isEmpty()) {
            return;
        }
        getVisibleItems().get(0).setFocus(context);
    }

    /**
     * Rebuilds the lists of child FormItem controls.
     */
    public void invalidateItems() {
        // Both lists are rebuilt from the current view tree, so items removed from the tree drop
        // out.
        mItems.clear();
        getVisibleItems().clear();
        TextInputFormItem lastVisibleTextInputFormItem = invalidateItems(this);
        if (lastVisibleTextInputFormItem != null) {
            lastVisibleTextInputFormItem.getEditText().setImeActionLabel(LocalizationManager.getString(com.velmeren.R.string.close_keyboard), EditorInfo.IME_ACTION_DONE);
            lastVisibleTextInputFormItem.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    private void invalidateMessage() {
        // The message is shown while read-only is true or null. It is removed when there is no
        // message or read-only is false.
        if (mReadOnlyMessage == null || mReadOnly == Boolean.FALSE) {
            if (mReadOnlyMessageTextView != null) {
                removeView(mReadOnlyMessageTextView);
                mReadOnlyMessageTextView = null;
            }

            return;
        }

        if (mReadOnlyMessageTextView == null) {
            mReadOnlyMessageTextView = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_form_read_only_message, this, false);

            addView(mReadOnlyMessageTextView, 0);
        }

        mReadOnlyMessageTextView.setText(mReadOnlyMessage);
    }

    /**
     * Walks the subtree depth-first in child order, registering each FormItem and returning the
     * last visible TextInputFormItem found. Containers that are not VISIBLE are skipped, except
     * CustomerInfoSection, which is always walked. A FormItem's own children are never searched,
     * because the FormItem branch is tested before the ViewGroup branch.
     */
    private TextInputFormItem invalidateItems(ViewGroup container) {
        TextInputFormItem lastVisibleTextInputFormItem = null;

        if (!(container instanceof CustomerInfoSection) &&  container.getVisibility() != VISIBLE)
            return lastVisibleTextInputFormItem;

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof FormItem) {
                FormItem item = (FormItem) child;
                item.setListener(this);
                if (isReadOnly() != null) {
                    item.setReadOnly(isReadOnly());
                }
                mItems.add(item);
                boolean isVisible = !item.isHidden();
                if (isVisible) {
                    getVisibleItems().add(item);
                }

                if (child instanceof TextInputFormItem) {
                    final TextInputFormItem textInputFormItem = (TextInputFormItem) child;
                    if (isVisible) {
                        lastVisibleTextInputFormItem = textInputFormItem;
                    }
                }
            } else if (child instanceof ViewGroup) {
                TextInputFormItem lastVisibleTextFormItem = invalidateItems((ViewGroup) child);
                if (lastVisibleTextFormItem != null) {
                    lastVisibleTextInputFormItem = lastVisibleTextFormItem;
                }
            } else if (child instanceof Button) {
                if (isReadOnly() != null) {
                    child.setEnabled(!isReadOnly());
                }
            }
        }

        return lastVisibleTextInputFormItem;
    }

    /**
     * Run data validation for each visible FormItem.
     * @return false if at least one validation has failed, true if all validations have passed
     */
    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    /**
     * Run data validation for each visible FormItem.
     * @param showFailedValidationState if true, FormItem#showFailedValidationState will be invoked for any FormItem that failed validation.
     * @return false if at least one validation has failed, true if all validations have passed
     */
    public boolean validateItemValues(boolean showFailedValidationState) {
        // Every visible item is validated even after a failure, so all invalid items can show
        // their state. Hidden items are never validated.
        boolean valid = true;

        FormItem firstInvalidItem = null;

        for (FormItem item : getVisibleItems()) {
            if (showFailedValidationState) {
                item.clearFocus();
            }
            if (!item.validateValue()) {
                if (showFailedValidationState) {
                    item.showFailedValidationState();
                }
                valid = false;
                if (firstInvalidItem == null) {
                    firstInvalidItem = item;
                }
            }
        }
        if (firstInvalidItem != null && showFailedValidationState) {
            // Focus goes to the first invalid item in visible-list order.
            requestChildFocus(firstInvalidItem, firstInvalidItem);
        }

        return valid;
    }

    @Override
    public void onFormItemValueChanged(FormItem component, Object newValue) {
        // Any reported value change marks the form dirty, even when no listener is set.
        setDirty(true);

        if (mListener != null) {
            mListener.onFormItemValueChanged(component, newValue);
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem component) {
        if (mListener != null) {
            mListener.onFormItemStartEditing(component);
        }
    }

    @Override
    public void onFormItemEndEditing(FormItem component) {
        // do nothing
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem component, boolean isVisible) {
        // Rebuilds both lists, which also re-registers listeners and reapplies the read-only
        // override.
        invalidateItems();
    }

    /**
     * Outer listeners receive only start-editing and value-changed events.
     */
    public interface EventListener {
        abstract void onFormItemStartEditing(FormItem component);

        abstract void onFormItemValueChanged(FormItem component, Object newValue);
    }
}
