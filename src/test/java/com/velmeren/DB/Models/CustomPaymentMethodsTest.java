/*
 * Builds a company database that holds only the custom payment method table and seeds rows through
 * the method helper. It then checks which rows getCurrentList and getAllBasedOnGiftCard return,
 * and when the cached list is read again from the table.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The company's own payment methods the register's payment grid and the gift card balance page
 * offer, as the sync stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPaymentMethodsTest {

    @Before
    public void setUp() {
        // Disposing first replaces any database an earlier test left open. Invalidating the list
        // stops a list cached by an earlier test from being returned.
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_12_v32.db")
                .addModelClasses(DBCustomPaymentMethod.class)
                .create(), false);
        DBCustomPaymentMethod.invalidateCurrentList();
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    /**
     * Each call saves one row with the given flags, and the id is set explicitly so the tests can
     * refer to it.
     */
    private static void method(int id, String name, boolean active, boolean giftCardBased, boolean deleted) {
        DBCustomPaymentMethod method = new DBCustomPaymentMethod();
        method.id = id;
        method.name = name;
        method.isActive = active;
        method.isGiftCardBased = giftCardBased;
        method.isDeleted = deleted;
        method.saveWithoutRelations();
    }

    @Test
    public void deletedMethodsAreLeftOutAndGiftCardSourcesAreTheActiveGiftCardBasedOnes() {
        method(1, "Voucher", true, false, false);
        method(2, "Store card", true, true, false);
        method(3, "Old card", false, true, false);
        method(4, "Removed", true, true, true);

        assertEquals(3, DBCustomPaymentMethod.getCurrentList().size());
        assertEquals(1, DBCustomPaymentMethod.getAllBasedOnGiftCard().size());
        assertEquals("Store card", DBCustomPaymentMethod.getAllBasedOnGiftCard().get(0).name);
    }

    @Test
    public void theListIsKeptUntilTheSyncInvalidatesIt() {
        method(1, "Voucher", true, false, false);
        assertEquals(1, DBCustomPaymentMethod.getCurrentList().size());

        // Row 2 is stored after the first read, so the list still has one entry until
        // invalidateCurrentList forces it to be rebuilt.
        method(2, "Store card", true, true, false);
        assertEquals(1, DBCustomPaymentMethod.getCurrentList().size());

        DBCustomPaymentMethod.invalidateCurrentList();
        assertEquals(2, DBCustomPaymentMethod.getCurrentList().size());
    }
}
