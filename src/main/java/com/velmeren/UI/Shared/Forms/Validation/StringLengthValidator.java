package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a string whose length is within [minLength, maxLength] (a null bound is no bound). An
 * empty value passes only when the field is optional.
 */
public class StringLengthValidator extends NonEmptyStringValidator {

    private final boolean mIsRequired;
    private final Integer mMinLength;
    private final Integer mMaxLength;

    public StringLengthValidator(boolean isRequired, Integer minLength, Integer maxLength) {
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
        return (mMinLength == null || length >= mMinLength) && (mMaxLength == null || length <= mMaxLength);
    }
}
