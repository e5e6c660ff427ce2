/*
 * Validates phone input: input the inherited check rejects passes only for optional fields, and
 * other input is matched against a caller-supplied regex or, by default, checked by ICPhoneNumber.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.isskit.Helpers.ICPhoneNumber;

public class PhoneNumberValidator extends NonEmptyStringValidator {

    /**
     * Ten digits with a first digit of 2 to 9. It is stored as the default pattern but acts as a
     * marker that sends validation to ICPhoneNumber instead of being matched.
     */
    private static final String USA_PHONE_PATTERN = "^([2-9]\\d{9})$";

    private final String mRegexPattern;
    private final boolean mIsRequired;

    public PhoneNumberValidator() {
        this(true);
    }

    public PhoneNumberValidator(boolean isRequired) {
        mIsRequired = isRequired;
        mRegexPattern = USA_PHONE_PATTERN;
    }

    public PhoneNumberValidator(boolean isRequired, String regexPattern) {
        mIsRequired = isRequired;
        mRegexPattern = regexPattern;
    }

    @Override
    public boolean validate(String value) {
        // Empty input passes only when the field is optional. Non-empty input must match the
        // custom pattern when one was given, otherwise satisfy ICPhoneNumber.isValid().
        if (super.validate(value)) {
            // A null pattern, or one equal to the default, also falls through to ICPhoneNumber;
            // String.matches requires the whole value to match.
            if (mRegexPattern != null && !USA_PHONE_PATTERN.equals(mRegexPattern)) {
                return value.matches(mRegexPattern);
            }
            ICPhoneNumber mPhoneNumber = new ICPhoneNumber(value, null);
            return mPhoneNumber.isValid();
        } else {
            return !mIsRequired;
        }
    }
}
