package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a phone number holding between minDigits and maxDigits digits; separators such as
 * spaces, dashes, dots and brackets are not counted, any other character fails. An empty value
 * passes only when the field is optional.
 */
public class PhoneLengthValidator extends NonEmptyStringValidator {

    private final boolean mIsRequired;
    private final int mMinDigits;
    private final int mMaxDigits;

    public PhoneLengthValidator(boolean isRequired, int minDigits, int maxDigits) {
        mIsRequired = isRequired;
        mMinDigits = minDigits;
        mMaxDigits = maxDigits;
    }

    @Override
    public boolean validate(String value) {
        if (!super.validate(value)) {
            return !mIsRequired;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("+")) {
            trimmed = trimmed.substring(1);
        }
        if (!trimmed.matches("[0-9 ().\\-]+")) {
            return false;
        }
        int digits = trimmed.replaceAll("[^0-9]", "").length();
        return digits >= mMinDigits && digits <= mMaxDigits;
    }
}
