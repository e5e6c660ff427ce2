package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.UI.Shared.Forms.FormItem;

/**
 * Validates a form item's value against the current value of another item of the same form;
 * subclasses say how the two values compare.
 */
public abstract class FormItemComparisonValidator implements Validator<Object> {

    private final FormItem mFormItemToCompare;

    public FormItemComparisonValidator(FormItem formItemToCompare) {
        mFormItemToCompare = formItemToCompare;
    }

    /**
     * @param originalValue  the value to validate
     * @param valueToCompare the current value of the other form item
     * @return true if the comparison holds
     */
    protected abstract boolean compareValues(Object originalValue, Object valueToCompare);

    @Override
    public boolean validate(Object value) {
        return mFormItemToCompare != null && compareValues(value, mFormItemToCompare.getValue());
    }
}
