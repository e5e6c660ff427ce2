package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a string whose length is within [minLength, maxLength]. An empty value passes only when
 * the field is optional.
 */
public class StringLengthValidator extends NonEmptyStringValidator {

    private final boolean mIsRequired;
    private final int mMinLength;
    private final int mMaxLength;

    public StringLengthValidator(boolean isRequired, int minLength, int maxLength) {
        mIsRequired = isRequired;
        mMinLength = minLength;
        mMaxLength = maxLength;
    }

    @Override
    public boolean validate(String value) {
        if (!super.validate(value)) {
            return !mIsRequired;
        }
        int length = value.length();
        return length >= mMinLength && length <= mMaxLength;
    }
}
