package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a number within [min, max], both ends included. A missing or NaN value fails.
 */
public class NumberValidator implements Validator<Number> {

    private final double mMin;
    private final double mMax;

    public NumberValidator(double min, double max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public boolean validate(Number value) {
        if (value == null || Double.isNaN(value.doubleValue())) {
            return false;
        }
        double number = value.doubleValue();
        return number >= mMin && number <= mMax;
    }
}
