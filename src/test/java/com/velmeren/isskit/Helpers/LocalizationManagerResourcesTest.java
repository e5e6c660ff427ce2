/*
 * Checks LocalizationManager's formatting against the app's string and plural resources once
 * ActivityManagerBase.setup has given it the Robolectric application.
 */
package com.velmeren.isskit.Helpers;

import static org.junit.Assert.assertEquals;

import com.velmeren.isskit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerResourcesTest {
    @Before
    public void setUp() {
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
    }

    @Test
    public void durationUsesThePluralLabels() {
        // 86400000 ms is one day, 2 × 3600000 is two hours and 61000 is one minute and one second;
        // the second is dropped and each unit ends with a space.
        assertEquals("1 day 2 hours 1 minute ", LocalizationManager.formatDuration(86400000L + 2 * 3600000L + 61000L));
    }

    @Test
    public void formatStringsTakeTheCallersArguments() {
        // The count 3 picks the plural form and the trailing 3 fills its placeholder.
        assertEquals("3 items", LocalizationManager.getQuantityString(R.plurals.items_format, 3, 3));
        assertEquals("Jan 1 - Jan 2", LocalizationManager.getString(com.velmeren.R.string.orders_filter_date_range, "Jan 1", "Jan 2"));
        assertEquals("Only 4 left in stock", LocalizationManager.getString(com.velmeren.R.string.qoh_warning_message_with_quantity, 4));
    }
}
