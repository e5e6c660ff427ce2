package com.velmeren.Helpers.Input;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class ValueInputFilter implements InputFilter {
    private final Pattern forbiddenPattern;

    /**
     * A null or empty set compiles an empty pattern. It matches only zero-width positions, so
     * replaceAll("") removes nothing and every character passes.
     */
    public ValueInputFilter(String gsmCharsSet) {
        String patternString = "";
        if (gsmCharsSet != null && !gsmCharsSet.isEmpty()) {
            patternString = "[^" + gsmCharsSet + "]";
        }
        forbiddenPattern = Pattern.compile(patternString);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null tells the EditText to keep the inserted text as is. A returned string
        // replaces the range start..end.
        if (source == null) {
            return null;
        }
        //hint: source represents the new text which is added to the dest (the original EditText input)
        source = source.subSequence(start, end);

        String inputValue = source.toString();
        String sanitizedInputValue = forbiddenPattern.matcher(inputValue).replaceAll("");
        if (inputValue.equals(sanitizedInputValue)) {
            //if inputValue and sanitizedInputValue are equal, no forbidden characters were found and the input is kept as is
            return null;
        }
        return sanitizedInputValue;
    }

    public String validateValue(String value) {
        if (value == null) {
            return null;
        }
        return forbiddenPattern.matcher(value).replaceAll("");
    }
}
