package com.velmeren.UI.Shared.Forms.Validation;

/**
 * A rule a form item value must pass. FormItem.validateValue runs each registered validator on
 * the item's current value.
 */
public interface Validator<T> {

    /**
     * @param value the value to check (may be null)
     * @return true if the value passes the rule
     */
    boolean validate(T value);
}
