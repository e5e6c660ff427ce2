/*
 * Rounds and formats money values with BigDecimal HALF_UP at a fixed scale: 2 places for cents and
 * 4 for quantities. NaN and infinite inputs count as zero. The arithmetic methods round their
 * operands to the target scale before combining them, then round the result. Currency text comes
 * from a shared DecimalFormat inserted into the current company's currency template. roundToEven
 * splits an amount into equal cent shares.
 */
package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBCompany;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Money {
    private static final String CUSTOM_CURRENCY_FORMAT_PLACEHOLDER = "0.00";
    private static final String DEFAULT_NUMBER_FORMAT = "#.##";
    public static final RoundingMode HALF_UP = RoundingMode.HALF_UP;

    /**
     * Shared static instances, and DecimalFormat is not synchronized, so format from one thread at
     * a time.
     */
    private static DecimalFormat sDecimalFormat = new DecimalFormat("#.##");
    private static DecimalFormat sDecimalMoneyFormat = new DecimalFormat(DEFAULT_NUMBER_FORMAT);
    static {
        // Use dot as a decimal point separator
        DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
        // Forces a dot decimal point in every locale. The grouping separator still comes from the
        // default locale.
        decimalSymbol.setDecimalSeparator('.');

        sDecimalFormat.setRoundingMode(RoundingMode.CEILING);
        sDecimalFormat.setMaximumFractionDigits(2);
        sDecimalFormat.setMinimumFractionDigits(2);
        sDecimalFormat.setDecimalFormatSymbols(decimalSymbol);

        sDecimalMoneyFormat.setRoundingMode(RoundingMode.CEILING);
        sDecimalMoneyFormat.setMaximumFractionDigits(2);
        sDecimalMoneyFormat.setMinimumFractionDigits(2);
        sDecimalMoneyFormat.setGroupingUsed(true);
        sDecimalMoneyFormat.setGroupingSize(3);
        sDecimalMoneyFormat.setDecimalFormatSymbols(decimalSymbol);
    }

    public static double roundToCents(Number number) {
        // A null Number counts as 0.
        double value = number != null ? number.doubleValue() : 0;
        return roundToCents(value);
    }

    public static double roundToCents(double number) {
        return round(number, 2);
    }

    public static BigDecimal getRoundedDecimal(double value) {
        return getRoundedDecimal(2, value);
    }

    public static double roundDecimalQuantity(Number number) {
        double value = number != null ? number.doubleValue() : 0;
        return roundDecimalQuantity(value);
    }

    public static double roundDecimalQuantity(double number) {
        return round(number, 4);
    }

    public static double round(double value, int numberOfDecimals) {
        return getRoundedDecimal(numberOfDecimals, value).doubleValue();
    }

    private static BigDecimal getRoundedDecimal(int numberOfDecimals, double value) {
        // BigDecimal.valueOf throws NumberFormatException for NaN or infinity, so these are turned
        // into 0.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0d;
        }
        // valueOf goes through Double.toString, so 2.345 becomes "2.345" and rounds to 2.35.
        // Building the BigDecimal from the raw binary double would give 2.3449... and round to
        // 2.34.
        return BigDecimal.valueOf(value).setScale(numberOfDecimals, HALF_UP);
    }

    /**
     * Each operand is rounded before adding, so add(0.005, 0.005, 2) is 0.01 + 0.01 = 0.02, while
     * add(0.004, 0.004, 2) is 0.00.
     */
    public static double add(double augend, double addend, int numberOfDecimals) {
        BigDecimal augendDecimal = getRoundedDecimal(numberOfDecimals, augend);
        BigDecimal addendDecimal = getRoundedDecimal(numberOfDecimals, addend);
        return augendDecimal.add(addendDecimal).setScale(numberOfDecimals, HALF_UP).doubleValue();
    }

    /**
     * Only the multiplier is rounded first. For example, multiply(1.005, 3, 2) is 1.01 × 3 = 3.03.
     */
    public static double multiply(double multiplier, double multiplicand, int numberOfDecimals) {
        BigDecimal multiplierDecimal = getRoundedDecimal(numberOfDecimals, multiplier);
        return multiplierDecimal.multiply(BigDecimal.valueOf(multiplicand)).setScale(numberOfDecimals, HALF_UP).doubleValue();
    }

    public static double add(double augend, double addend) {
        return add(augend, addend, 2);
    }

    /**
     * Accumulates left to right, rounding to cents at each step. An empty call returns 0.
     */
    public static double add(double... addends) {
        double result = 0;
        for (double value : addends) {
            result = add(result, value);
        }
        return result;
    }

    public static double subtract(double minuend, double subtrahend) {
        final int numberOfDecimals = 2;
        BigDecimal minuendDecimal = getRoundedDecimal(numberOfDecimals, minuend);
        BigDecimal subtrahendDecimal = getRoundedDecimal(numberOfDecimals, subtrahend);
        return minuendDecimal.subtract(subtrahendDecimal).setScale(numberOfDecimals, HALF_UP).doubleValue();
    }

    public static double multiply(double multiplier, double multiplicand) {
        return multiply(multiplier, multiplicand, 2);
    }

    public static double divide(double dividend, double divisor) {
        final int numberOfDecimals = 2;
        BigDecimal dividendDecimal = getRoundedDecimal(numberOfDecimals, dividend);
        BigDecimal divisorDecimal = BigDecimal.valueOf(divisor);
        // The divisor is used unrounded. A zero divisor makes BigDecimal.divide throw
        // ArithmeticException. For example, divide(10, 3) gives 3.33.
        return dividendDecimal.divide(divisorDecimal, numberOfDecimals, HALF_UP).setScale(numberOfDecimals, HALF_UP).doubleValue();
    }

    public static String formatDecimal(double value) {
        return sDecimalFormat.format(roundToCents(value));
    }

    /**
     * Negative values are shown in parentheses rather than with a minus sign, and the sign is
     * taken from the unrounded input. With template "$0.00", -1234.5 gives "($1234.50)" and -0.004
     * gives "($0.00)". Without a company or currency it returns the plain double text, such as
     * "5.0" for -5, with no parentheses.
     */
    public static String formatCurrency(double value, DecimalFormat numberFormatter) {
        boolean isValueNegative = value < 0;

        double absValue = Math.abs(roundToCents(value));
        String result = String.valueOf(absValue);

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || currentCompany.getCurrency() == null) {
            return result;
        }

        result = numberFormatter.format(absValue);

        String customFormatting = currentCompany.getCurrency().customFormatting;

        // Only the literal "0.00" in the template is replaced. A template without it comes back
        // unchanged.
        result = customFormatting.replace(CUSTOM_CURRENCY_FORMAT_PLACEHOLDER, result);

        if (isValueNegative) {
            return String.format("(%s)", result);
        } else {
            return result;
        }
    }

    public static String formatCurrency(double value) {
        return formatCurrency(value, sDecimalFormat);
    }

    public static String formatCurrency(Double value) {
        if (value == null) {
            value = 0.0;
        }
        return formatCurrency(value, sDecimalFormat);
    }

    /**
     * Returns one share of amount split into totalCount parts. With ensureSumIsCorrect, the
     * rounding remainder is added to that share. For example, 10 over 3 gives 3.33, the sum 9.99
     * leaves 0.01, and 3.33 + 0.01 is returned. A count of 1 or less returns the amount unrounded.
     */
    public static double roundToEven(double amount, int totalCount, boolean ensureSumIsCorrect) {
        if (totalCount <= 1) {
            return amount;
        }

        double roundedAmount = roundToCents(amount / totalCount);

        if (ensureSumIsCorrect) {
            double roundedSum = roundToCents(roundedAmount * totalCount);
            if (amount != roundedSum) {
                double extraPennies = amount - roundedSum;
                roundedAmount += roundToCents(extraPennies);
            }
        }

        return roundedAmount;
    }
}
