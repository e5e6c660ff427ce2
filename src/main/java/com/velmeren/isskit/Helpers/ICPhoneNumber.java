package com.velmeren.isskit.Helpers;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A phone number parsed by libphonenumber: with a leading "+" its country comes from the number,
 * else from the given two-letter country code, else from the device's country.
 */
public class ICPhoneNumber {

    private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();

    private final String mText;
    private final String mRegion;
    private Phonenumber.PhoneNumber mNumber;

    public ICPhoneNumber(String number, String countryCode) {
        mText = number != null ? number.trim() : "";
        mRegion = TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry() : countryCode.toUpperCase(Locale.US);
        try {
            mNumber = sUtil.parse(mText, mRegion);
        } catch (NumberParseException e) {
            mNumber = null;
        }
    }

    public boolean isValid() {
        return mNumber != null && sUtil.isValidNumber(mNumber);
    }

    /** The number without its country calling code (digits only); the text itself when it can't be parsed. */
    public String getNationalNumber() {
        return mNumber != null ? sUtil.getNationalSignificantNumber(mNumber) : mText;
    }

    /** The number's country (two letters), or null when it can't be told. */
    public String getCountryTwoLetterISOCode() {
        return mNumber != null ? sUtil.getRegionCodeForNumber(mNumber) : null;
    }

    /** National format within the number's own country, international format else; the text itself when unparsable. */
    public String toDisplayString() {
        if (mNumber == null) {
            return mText;
        }
        boolean isLocal = mRegion.equals(sUtil.getRegionCodeForNumber(mNumber));
        return sUtil.format(mNumber, isLocal ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }
}
