package com.velmeren.DB.Models.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a menu item's modifier set that the restaurant's attributes popup follows. */
@RunWith(RobolectricTestRunner.class)
public class ModifierSetRulesTest {

    private static DBMenuModifierSet.ModifierSetItem set(boolean required, boolean multiSelect, Integer min, Integer max) {
        DBMenuModifierSet.ModifierSetItem set = new DBMenuModifierSet.ModifierSetItem();
        set.isRequired = required;
        set.allowMultiSelect = multiSelect;
        set.minNumberOfModifierSelected = min;
        set.maxNumberOfModifierSelected = max;
        return set;
    }

    @Test
    public void aMinimumMakesASetRequiredAndOnlyAMaximumOfOneMakesItSingleChoice() {
        assertTrue(set(false, false, 1, 1).isRequired());
        assertFalse(set(false, false, null, 1).isRequired());
        assertFalse(set(false, false, null, 1).isMultiSelectAllowed());
        assertTrue(set(false, false, 2, 2).isMultiSelectAllowed());
        assertTrue(set(false, false, null, null).isMultiSelectAllowed());
        assertTrue(set(false, true, null, 1).isMultiSelectAllowed());
    }

    @Test
    public void theSetsDetailsNameTheMinimumOnlyWhenRequiredAndAskedForAndTheMaximumWhenSet() {
        assertEquals("(Required, Min - 1, Max - 3)", set(true, true, 1, 3).getDetails(true));
        assertEquals("(Max - 3)", set(true, true, 1, 3).getDetails(false));
        assertEquals("(Required, Min - 0)", set(true, false, null, null).getDetails(true));
        assertEquals("", set(false, false, null, null).getDetails(true));
    }
}
