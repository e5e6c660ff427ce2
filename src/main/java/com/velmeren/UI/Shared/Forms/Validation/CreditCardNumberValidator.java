/*
 * Accepts a card number only when the inherited check passes, its prefix and length fit one of the
 * card branches, and its digits pass the Luhn checksum. Input that the inherited check rejects is
 * accepted only when the field is optional. validate gates validateCreditCard, so the card rules
 * only see input the base class has already accepted.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;

import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates that the credit card number is correct and the text if not empty
 */
public class CreditCardNumberValidator extends NonEmptyStringValidator {

    /**
     * Decides the result only for input that the inherited check rejects; it does not relax the
     * card rules for input that passed.
     */
    private boolean mIsRequired;

    /**
     * Initializes a new instance of CreditCardNumberValidator.
     */
    public CreditCardNumberValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(String value) {
        Boolean comparisonResult = super.validate(value);
        if (comparisonResult) {
            return validateCreditCard(value);
        } else {
            // comparisonResult is always false on this branch, so the result reduces to
            // !mIsRequired.
            return comparisonResult || !mIsRequired;
        }
    }

    /**
     * Performs credit card validation
     * @param creditCardNumber a card number
     * @return true if card is valid
     */
    private boolean validateCreditCard(String creditCardNumber) {
        // Numbers shorter than 13 characters are rejected before the prefix checks, so no branch
        // below sees a shorter number.
        if (!(!TextUtils.isEmpty(creditCardNumber) && creditCardNumber.length() >= 13)) {
            return false;
        }

        // Branch order matters: the 34/37 and Diners prefixes are tested before the bare 3 branch,
        // which would otherwise claim them. For example, 371449635398431 hits the 15-character
        // branch, not the 16-character one.
        if (creditCardNumber.startsWith("5")) {// MasterCard
            if (creditCardNumber.length() != 16) {
                return false;
            }
        } else if (creditCardNumber.startsWith("4")) { // VISA
            if (creditCardNumber.length() != 16 && creditCardNumber.length() != 13) {
                return false;
            }
        } else if (creditCardNumber.startsWith("34") || creditCardNumber.startsWith("37")) { // AmericanExpress
            if (creditCardNumber.length() != 15) {
                return false;
            }
        } else if (creditCardNumber.startsWith("36") || creditCardNumber.startsWith("38") ||
                creditCardNumber.startsWith("300") || creditCardNumber.startsWith("301") ||
                creditCardNumber.startsWith("302") || creditCardNumber.startsWith("303") ||
                creditCardNumber.startsWith("304") || creditCardNumber.startsWith("305")) { //Diners
            if (creditCardNumber.length() != 14) {
                return false;
            }
        } else if (creditCardNumber.startsWith("6011")) { //Discover
            if (creditCardNumber.length() != 15 && creditCardNumber.length() != 16) {
                return false;
            }
        } else if (creditCardNumber.startsWith("3")) { //JCB
            if (creditCardNumber.length() != 16) {
                return false;
            }
        } else if (!creditCardNumber.startsWith("2131") && !creditCardNumber.startsWith("1800")) {
            // JCB
            return false;
        } else if (creditCardNumber.length() != 15) {
            return false;
        }

        try {
            Integer sum = 0;
            boolean alternate = false;
            java.util.ArrayList<Character> charArray = new java.util.ArrayList<>();
            for (char c : creditCardNumber.toCharArray()) {
                charArray.add(c);
            }
            // Each character is parsed as a digit; a space, dash or letter makes parseInt throw,
            // and the catch below turns that into false.
            List<Integer> integerList = ListHelper.select(charArray, new ListHelper.ItemDelegate<Character, Integer>() {
                @Override
                public Integer getItem(Character o) {
                    return Integer.parseInt(o.toString());
                }
            });

            // Walking from the rightmost digit, every second digit is doubled and reduced by 9
            // when above 9. For 4111111111111111, the eight undoubled 1s give 8, the doubled
            // leading 4 gives 8 and the seven doubled 1s give 14, so the sum of 30 passes.
            for (int i = creditCardNumber.length() - 1; i >= 0; i--) {
                if (alternate) {
                    integerList.set(i, integerList.get(i) * 2);
                    if (integerList.get(i) > 9) {
                        integerList.set(i, integerList.get(i) - 9);
                    }
                }
                sum += integerList.get(i);
                alternate = !alternate;
            }
            return (sum % 10 == 0);
        } catch (Exception ex) {
            return false;
        }
    }

}
