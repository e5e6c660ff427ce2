/*
 * Checks for a dotted IPv4 address made of four parts, each one to three digits and at most 255.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a dotted IPv4 address: four decimal parts from 0 to 255, e.g. 192.168.1.20.
 */
public class IPv4AddressValidator extends NonEmptyStringValidator {

    @Override
    public boolean validate(String value) {
        if (!super.validate(value)) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails
        // instead of passing as four.
        String[] parts = value.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The digit match comes first, so parseInt only ever sees one to three digits; "256"
            // and "a1" fail, while "010" passes.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
