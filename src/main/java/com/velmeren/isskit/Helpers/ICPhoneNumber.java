package com.velmeren.isskit.Helpers;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A phone number with an optional two-letter country code, checked and formatted by the
 * platform's PhoneNumberUtils.
 */
public class ICPhoneNumber {

    private final String mNumber;
    private final String mCountryCode;

    public ICPhoneNumber(String number, String countryCode) {
        mNumber = number != null ? number.trim() : "";
        mCountryCode = TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry() : countryCode.toUpperCase(Locale.US);
    }

    /** 7 to 15 digits, written only with dial characters, spaces, dots, dashes and brackets. */
    public boolean isValid() {
        String digits = mNumber.replaceAll("[^0-9]", "");
        return digits.length() >= 7 && digits.length() <= 15 && mNumber.matches("\\+?[0-9 ().\\-]+");
    }

    public String toDisplayString() {
        String formatted = PhoneNumberUtils.formatNumber(mNumber, mCountryCode);
        return formatted != null ? formatted : mNumber;
    }
}
