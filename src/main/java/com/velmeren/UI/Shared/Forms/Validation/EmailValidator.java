package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Passes an e-mail address (LocalizationManager.validateEmail). Surrounding white space is
 * ignored. An empty value passes only when the field is optional (required by default).
 */
public class EmailValidator extends NonEmptyStringValidator {

    private final boolean mIsRequired;

    public EmailValidator() {
        this(true);
    }

    public EmailValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(String value) {
        if (!super.validate(value)) {
            return !mIsRequired;
        }
        return LocalizationManager.validateEmail(value.trim());
    }
}
