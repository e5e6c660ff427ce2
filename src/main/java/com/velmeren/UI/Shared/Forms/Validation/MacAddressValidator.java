package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a MAC address of six hexadecimal pairs joined by colons or by dashes, e.g.
 * 00:11:22:AA:BB:CC.
 */
public class MacAddressValidator extends NonEmptyStringValidator {

    private static final String MAC_PATTERN = "^[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$";

    @Override
    public boolean validate(String value) {
        return super.validate(value) && value.trim().matches(MAC_PATTERN);
    }
}
