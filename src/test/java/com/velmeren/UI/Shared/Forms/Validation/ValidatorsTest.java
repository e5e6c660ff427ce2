package com.velmeren.UI.Shared.Forms.Validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The validators' rules as FormItem.validateValue applies them to an item's value.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void emptyValuesFailRequiredFieldsAndPassOptionalOnes() {
        assertFalse(new NonEmptyStringValidator().validate("   "));
        assertFalse(new NonEmptyObjectValidator().validate(null));
        assertFalse(new NonEmptyObjectValidator().validate(" "));
        assertTrue(new NonEmptyObjectValidator().validate(0));
        assertFalse(new NonEmptyMultiSelectValidator().validate(Collections.singletonList(null)));
        assertTrue(new NonEmptyMultiSelectValidator().validate(Arrays.asList(null, "Anna")));

        assertFalse(new EmailValidator().validate(""));
        assertTrue(new EmailValidator(false).validate(""));
        assertTrue(new ZipCodeValidator(false).validate(null));
        assertTrue(new StringLengthValidator(false, 3, 5).validate(""));
        assertFalse(new StringLengthValidator(true, 0, 5).validate(""));
    }

    @Test
    public void numbersMustLieInTheRangeAndNotBeZero() {
        NumberValidator quantity = new NumberValidator(0.5, 3d);
        assertTrue(quantity.validate(0.5));
        assertTrue(quantity.validate(3));
        assertFalse(quantity.validate(3.01));
        assertFalse(quantity.validate(null));
        assertFalse(quantity.validate(Double.NaN));

        assertFalse(new NonZeroValidator().validate(0.0));
        assertTrue(new NonZeroValidator().validate(-2));

        assertTrue(new TCPPortValidator().validate(9100));
        assertFalse(new TCPPortValidator().validate(0));
        assertFalse(new TCPPortValidator().validate(65536));
        assertFalse(new TCPPortValidator().validate(80.5));
    }

    @Test
    public void textFormatsOfAddressesAndCodes() {
        assertTrue(new EmailValidator().validate(" anna.lee@example.com "));
        assertFalse(new EmailValidator().validate("anna.lee@"));

        assertTrue(new ZipCodeValidator().validate("02134"));
        assertTrue(new ZipCodeValidator().validate("02134-1234"));
        assertFalse(new ZipCodeValidator().validate("2134"));

        assertTrue(new IPv4AddressValidator().validate("192.168.1.20"));
        assertFalse(new IPv4AddressValidator().validate("192.168.1.256"));
        assertFalse(new IPv4AddressValidator().validate("192.168.1"));

        assertTrue(new MacAddressValidator().validate("00:11:22:aa:BB:cc"));
        assertFalse(new MacAddressValidator().validate("00:11:22-aa:bb:cc"));

        assertTrue(new PhoneLengthValidator(true, 10, 15).validate("(617) 555-0123"));
        assertFalse(new PhoneLengthValidator(true, 10, 15).validate("555-0123"));
        assertFalse(new PhoneLengthValidator(true, 10, 15).validate("617 555 01x3"));

        assertTrue(new StringLengthValidator(true, 0, 20).validate("MEMBER-0042"));
        assertFalse(new StringLengthValidator(true, 0, 20).validate("MEMBER-000000000000042"));
    }

    @Test
    public void weekDayValidatorAllowsOnlyTheEnabledDaysInUtc() {
        Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        monday.clear();
        monday.set(2026, Calendar.DECEMBER, 14);
        WeekDayValidator weekDays = new WeekDayValidator(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY));

        assertTrue(weekDays.isValid(monday.getTimeInMillis()));
        monday.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(weekDays.isValid(monday.getTimeInMillis()));
    }
}
