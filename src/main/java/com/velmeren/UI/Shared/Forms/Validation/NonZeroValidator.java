package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a number other than zero; a missing value fails.
 */
public class NonZeroValidator implements Validator<Number> {

    @Override
    public boolean validate(Number value) {
        return value != null && value.doubleValue() != 0;
    }
}
