package com.velmeren.UI.Shared;

import static org.junit.Assert.assertEquals;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared pieces as the signed-in store (the manager) has them: amounts in the store's
 * currency format and customers' full names.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInSharedTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn();
    }

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void amountsAndNamesOfTheStore() {
        assertEquals("$1234.50", Money.formatCurrency(1234.5));
        assertEquals("($2.00)", Money.formatCurrency(-2.0));
        assertEquals("Anna Lee", NameFormatter.formatMaskedFullName("Anna", "Lee"));
    }
}
