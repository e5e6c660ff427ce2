package com.velmeren.UI.Shared.Forms.Validation;

import java.util.Collection;

/**
 * Passes the value of a multi-selection item (a list of the selected objects) when at least one
 * real object is selected; the empty choice is held as null.
 */
public class NonEmptyMultiSelectValidator implements Validator<Object> {

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof Collection)) {
            return false;
        }
        for (Object item : (Collection<?>) value) {
            if (item != null) {
                return true;
            }
        }
        return false;
    }
}
