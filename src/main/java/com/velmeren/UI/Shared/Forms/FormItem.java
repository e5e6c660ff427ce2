package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Validation.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for custom form controls.
 */
public abstract class FormItem<T> extends LinearLayout {

    public interface EventListener {
        abstract void onFormItemStartEditing(FormItem component);

        abstract void onFormItemEndEditing(FormItem component);

        abstract void onFormItemValueChanged(FormItem component, Object newValue);

        abstract void onFormItemVisibilityChanged(FormItem component, boolean isVisible);

        public static abstract class BaseEventListener implements EventListener {

            @Override
            public void onFormItemStartEditing(FormItem component) {
                // should be implemented if needed
            }

            @Override
            public void onFormItemValueChanged(FormItem component, Object newValue) {
                // should be implemented if needed
            }

            @Override
            public void onFormItemEndEditing(FormItem component) {
                // should be implemented if needed
            }

            @Override
            public void onFormItemVisibilityChanged(FormItem component, boolean isVisible) {
                // should be implemented if needed
            }
        }
    }

    /**
     * Subclasses only have to implement onFormItemValueChanged.
     */
    public abstract static class SimpleListener implements EventListener {
        @Override
        public void onFormItemStartEditing(FormItem component) {

        }

        @Override
        public void onFormItemEndEditing(FormItem component) {

        }

        @Override
        public void onFormItemVisibilityChanged(FormItem component, boolean isVisible) {

        }
    }

    private final List<Validator> mValidators = new ArrayList<>();
    private EventListener mListener;
    private boolean mReadOnly;
    private boolean mInEditableState = true;
    private T mValue;

    public FormItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.standard_form_item_height));

        // Both calls run inside this constructor, before subclass field initializers and
        // constructor bodies. Overrides must therefore cope with subclass fields that are not yet
        // set.
        instanceInitialize(attrs);

        invalidateView();
    }

    /**
     * Refreshes the visual representation of the current value
     */
    protected abstract void invalidateView();

    /**
     * Marks the item as holding a value that failed validation
     */
    public abstract void showFailedValidationState();

    protected abstract void instanceInitialize(AttributeSet attrs);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams() != null && getLayoutParams().width == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // A match-parent item takes exactly the full available width.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gets current form item value
     * @return form item value of a given type
     */
    public T getValue() {
        return mValue;
    }

    /**
     * Sets a new form item value
     * @param value form item value of a given type
     */
    public void setValue(T value) {
        setValue(value, true, true, true);
    }

    /**
     * Updates current form item value
     * @param value form item value of a given type
     * @param withEqualityCheck check that current value differs from old
     * @param invalidateView specifies if the visual representation should be refreshed
     * @param withEvent notify subscribers about value change
     */
    public void setValue(T value, boolean withEqualityCheck, boolean invalidateView, boolean withEvent) {
        if (withEqualityCheck) {
            // The reference check covers two nulls. A null new value against a non-null old one
            // fails equals and is stored.
            if (mValue == value) {
                return;
            }
            if (mValue != null && mValue.equals(value)) {
                return;
            }
        }

        // The value is stored before the view is refreshed, and the listener is notified last, so
        // both see the new value.
        mValue = value;
        if (invalidateView) {
            invalidateView();
        }
        if (withEvent) {
            notifyListenerOfValueChanged(value);
        }
    }

    /**
     * Updates current form item value. Unlike setValue, this method does not
     * perform equality check or notify subscribers.
     *
     * @param value form item value of a given type
     */
    public void invalidateValue(T value) {
        setValue(value, false, true, false);
    }

    /**
     * Updates current form item value and notifies subscribers even if value hasn't changed internally.
     * Unlike setValue, this method does not perform equality check.
     *
     * @param value form item value of a given type
     */
    public void invalidateValueAndNotify(T value) {
        setValue(value, false, true, true);
    }

    /**
     * Sets a listener receiving events about changed item state
     * @param listener listener
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public List<Validator> getValidators() {
        return mValidators;
    }

    /**
     * Registers a form item validator
     * @param validator validator to add
     */
    public void addValidator(Validator validator) {
        mValidators.add(validator);
    }

    /**
     * Unregisters a form item validator
     * @param validator validator to remove
     */
    public void removeValidator(Validator validator) {
        mValidators.remove(validator);
    }

    /**
     * Removes all registered form item validators
     */
    public void resetValidators() {
        mValidators.clear();
    }

    /**
     * Performs validation for all registered form item validators
     * @return true if all validators performed successfully
     */
    public boolean validateValue() {
        if (getValidators().isEmpty()) {
            return true;
        }

        // Validators run in registration order and stop at the first failure. They receive
        // getValue(), including any subclass override of it.
        for (Validator validator: mValidators) {
            if (!validator.validate(getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Current editing state of form item
     * @return true if form item is currently editable
     */
    public boolean isInEditableState() {
        // Read-only always overrides the editable flag.
        return mInEditableState && !isReadOnly();
    }

    /**
     * Sets read only state for a form item
     * @param isReadOnly true if item should be read-only
     */
    public void setReadOnly(boolean isReadOnly) {
        // The view is refreshed only on an actual change.
        boolean readOnlyChanged = mReadOnly != isReadOnly;

        mReadOnly = isReadOnly;

        if (readOnlyChanged) {
            invalidateView();
        }
    }

    /**
     * Never null, since it boxes a primitive.
     */
    public Boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Specifies if current form item should be editable.
     */
    public void setInEditableState(boolean inEditableState) {
        // Compares against the effective state. So while read-only, passing true still counts as a
        // change and refreshes the view.
        boolean stateChanged = isInEditableState() != inEditableState;

        mInEditableState = inEditableState;

        if (stateChanged) {
            invalidateView();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE is reported as visible. INVISIBLE is reported as not visible, yet isHidden
        // stays false, so the item remains among the form's visible items.
        notifyListenerOfVisibilityChanged(visibility == VISIBLE);
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }

    public boolean isVisible() {
        return !isHidden();
    }

    public void setVisible(boolean isVisible) {
        setHidden(!isVisible);
    }

    public void setHidden(boolean hidden){
        setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Subclasses that can take focus override this. Form calls it on its first visible item.
     */
    protected void setFocus(Context context) {
        // Base class does not support focus
    }

    protected void notifyListenerOfValueChanged(T newValue) {
        if (mListener != null) {
            mListener.onFormItemValueChanged(FormItem.this, newValue);
        }
    }

    protected void notifyListenerOfStartEditing() {
        if (mListener != null) {
            mListener.onFormItemStartEditing(FormItem.this);
        }
    }

    protected void notifyListenerOfEndEditing() {
        if (mListener != null) {
            mListener.onFormItemEndEditing(FormItem.this);
        }
    }

    protected void notifyListenerOfVisibilityChanged(boolean visible) {
        if (mListener != null) {
            mListener.onFormItemVisibilityChanged(FormItem.this, visible);
        }
    }
}
