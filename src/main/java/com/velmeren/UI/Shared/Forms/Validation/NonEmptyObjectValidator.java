package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes any value that is set. A string counts as set only when it holds something other than
 * white space.
 */
public class NonEmptyObjectValidator implements Validator<Object> {

    @Override
    public boolean validate(Object value) {
        if (value instanceof String) {
            return !((String) value).trim().isEmpty();
        }
        return value != null;
    }
}
