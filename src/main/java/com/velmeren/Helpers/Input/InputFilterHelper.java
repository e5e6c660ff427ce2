/*
 * Manages the `InputFilter` array of an `EditText`. `applyFilter` swaps in one filter per class.
 * `updateInputFilter` adds or removes a `ValueInputFilter` built from the allowed character set in
 * `MessageInputHelper`, and also strips text already typed. `validateValue` finds whichever
 * `ValueInputFilter` is attached and cleans a string the same way that filter cleans typed input.
 */
package com.velmeren.Helpers.Input;

import android.text.InputFilter;
import android.widget.EditText;

import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputFilterHelper {
    /**
     * `filter` must be non-null, because its class is read in the loop below; a null `editText` is
     * ignored.
     */
    public static <T extends InputFilter> void applyFilter(EditText editText, T filter) {
        if (editText == null) {
            return;
        }
        InputFilter[] existingFilters = editText.getFilters();
        List<InputFilter> filtersList = new ArrayList<>();
        //remove the old filters of the same type
        for (InputFilter existingFilter : existingFilters) {
            // `isInstance` also matches subclasses of the new filter's class, so they are dropped
            // too. For example, with [`LengthFilter`, X] and a new `LengthFilter`, the result is
            // [X, new `LengthFilter`]. The new filter always ends up last.
            if (!filter.getClass().isInstance(existingFilter)) {
                filtersList.add(existingFilter);
            }
        }
        //add provided one to the list of filter
        filtersList.add(filter);
        List<InputFilter> updatedFiltersList = filtersList;
        InputFilter[] updatedFilters = updatedFiltersList.toArray(new InputFilter[0]);
        //set new filter to the EditText object
        editText.setFilters(updatedFilters);
    }

    public static void updateInputFilter(EditText editText, boolean isUnicodeEnabled) {
        if (editText == null) {
            return;
        }
        // Every existing `ValueInputFilter` is removed first, so calling this repeatedly never
        // stacks them. When Unicode is enabled, nothing is added back.
        List<InputFilter> filtersList = ListHelper.filter(Arrays.asList(editText.getFilters()), filter -> !(filter instanceof ValueInputFilter));
        if (!isUnicodeEnabled) {
            filtersList.add(new ValueInputFilter(MessageInputHelper.GSM_CHARACTERS_SET));
        }
        editText.setFilters(filtersList.toArray(new InputFilter[0]));
        // Filters only act on newly entered text, so text already in the field when Unicode gets
        // disabled must be cleaned here.
        if (!isUnicodeEnabled) {
            sanitizeText(editText);
        }
    }

    private static void sanitizeText(EditText editText) {
        String originalMessage = editText.getText().toString();
        String sanitizedMessage = MessageInputHelper.FORBIDDEN_CHARS_PATTERN.matcher(originalMessage).replaceAll("");
        if (!originalMessage.equals(sanitizedMessage)) {
            editText.setText(sanitizedMessage);
            try {
                // Moves the caret to the end of the shortened text; a failure is logged instead of
                // propagating.
                editText.setSelection(sanitizedMessage.length());
            } catch (IndexOutOfBoundsException e) {
                LogManager.log(e);
            }
        }
    }

    public static String validateValue(EditText editText, String value) {
        // Takes the first attached `ValueInputFilter`; if none is found, the value is returned
        // unchanged.
        ValueInputFilter filter = (ValueInputFilter) ListHelper.firstOrDefault(Arrays.asList(editText.getFilters()), new ListHelper.ItemDelegate<InputFilter, Boolean>() {
            @Override
            public Boolean getItem(InputFilter filter) {
                return filter instanceof ValueInputFilter;
            }
        });
        if (filter != null) {
            return filter.validateValue(value);
        }
        return value;
    }
}
