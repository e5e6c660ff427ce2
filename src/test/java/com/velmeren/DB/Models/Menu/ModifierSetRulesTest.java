/*
 * Checks DBMenuModifierSet.ModifierSetItem in two ways. The first two tests build items through
 * the set helper, which fills only the required and multi-select flags and the two limits, so they
 * need no database. The last test rebuilds items from order item modifiers against company
 * database 0, which holds one saved set, and disposes ActiveAndroid in a finally block so the
 * connection does not outlive the test even when an assertion fails.
 */
package com.velmeren.DB.Models.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;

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
        // A minimum of 1 makes the set required even with the flag off, and with no minimum it is
        // not required. A maximum of 1 means single choice only while the multi-select flag is
        // off. A maximum of 2, or no maximum at all, allows several choices.
        assertTrue(set(false, false, 1, 1).isRequired());
        assertFalse(set(false, false, null, 1).isRequired());
        assertFalse(set(false, false, null, 1).isMultiSelectAllowed());
        assertTrue(set(false, false, 2, 2).isMultiSelectAllowed());
        assertTrue(set(false, false, null, null).isMultiSelectAllowed());
        assertTrue(set(false, true, null, 1).isMultiSelectAllowed());
    }

    @Test
    public void theSetsDetailsNameTheMinimumOnlyWhenRequiredAndAskedForAndTheMaximumWhenSet() {
        // Passing true adds "Required" and the minimum, but only for a required set, and a missing
        // minimum shows as 0. The maximum appears whenever it is set, and with nothing to show the
        // result is an empty string.
        assertEquals("(Required, Min - 1, Max - 3)", set(true, true, 1, 3).getDetails(true));
        assertEquals("(Max - 3)", set(true, true, 1, 3).getDetails(false));
        assertEquals("(Required, Min - 0)", set(true, false, null, null).getDetails(true));
        assertEquals("", set(false, false, null, null).getDetails(true));
    }

    // An order's saved modifiers rebuilt into their sets, as DBOrderItem.getMenuModifiersItems
    // does: one set still on the menu (required, min 1), one no longer found.
    @Test
    public void setsRebuiltFromAnOrdersModifiersAreOptionalForNoOrderTypeAndGiveTheirDetails() {
        DBManager.connectToCompanyDB(0);
        try {
            DBMenuModifierSet doneness = new DBMenuModifierSet();
            doneness.id = 7;
            doneness.modifierSetName = "Doneness";
            doneness.isRequired = true;
            doneness.minNumberOfModifierSelected = 1;
            // The order modifier below carries only the set's id and name, so the required flag
            // and minimum it reports can only come from this saved set.
            doneness.save();
            DBOrderItemMenuModifier medium = new DBOrderItemMenuModifier();
            medium.modifierSetId = 7;
            medium.modifierSetName = "Doneness";
            DBOrderItemMenuModifier ketchup = new DBOrderItemMenuModifier();
            ketchup.modifierSetId = 8;
            ketchup.modifierSetName = "Sauces";

            DBMenuModifierSet.ModifierSetItem onTheMenu = new DBMenuModifierSet.ModifierSetItem(medium);
            DBMenuModifierSet.ModifierSetItem gone = new DBMenuModifierSet.ModifierSetItem(ketchup);

            // Neither item counts as optional when no order type is given, whether or not its set
            // was found.
            assertFalse(onTheMenu.isOptionalForOrderType(null));
            assertEquals("Doneness (Required, Min - 1)", onTheMenu.getNameWithDetails());
            assertFalse(gone.isOptionalForOrderType(null));
            // Set 8 was never saved, so its name is followed only by a trailing space and no
            // details.
            assertEquals("Sauces ", gone.getNameWithDetails());
        } finally {
            ActiveAndroid.dispose();
        }
    }
}
