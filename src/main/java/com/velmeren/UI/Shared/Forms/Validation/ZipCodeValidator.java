package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a US ZIP code: five digits, optionally followed by a dash and four digits (ZIP+4). An
 * empty value passes only when the field is optional (required by default).
 */
public class ZipCodeValidator extends NonEmptyStringValidator {

    private static final String ZIP_PATTERN = "^\\d{5}(-\\d{4})?$";

    private final boolean mIsRequired;

    public ZipCodeValidator() {
        this(true);
    }

    public ZipCodeValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(String value) {
        if (!super.validate(value)) {
            return !mIsRequired;
        }
        return value.trim().matches(ZIP_PATTERN);
    }
}
