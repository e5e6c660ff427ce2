package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a string holding at least one character that is not white space.
 */
public class NonEmptyStringValidator implements Validator<String> {

    @Override
    public boolean validate(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
