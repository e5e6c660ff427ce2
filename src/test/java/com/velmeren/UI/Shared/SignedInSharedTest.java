package com.velmeren.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared pieces as the signed-in store (the manager) has them: amounts in the store's
 * currency format, customers' full names, and the back office in the full-screen web dialog.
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

    @Test
    public void theBackOfficeOpensAtTheServersSignInPageInTheWebDialog() {
        Module module = Module.getModuleByType(Module.Type.BACK_OFFICE);
        module.showModuleFragmentInRootActivity(mApp.activity(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mApp.activity().getSupportFragmentManager().findFragmentByTag("fullscreenModuleDialog") instanceof WebViewBasedDialog);
        String url = shadowOf((WebView) module.getModulePageFragment().getView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(mApp.server.getApiUrl().replace("/api", "/backoffice/account/signin?sessionId=")));
    }
}
