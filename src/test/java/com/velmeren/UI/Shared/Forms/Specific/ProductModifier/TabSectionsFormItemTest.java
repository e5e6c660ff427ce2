/*
 * Runs the signed-in app end to end: a sync, the Register module, a menu item's attributes popup,
 * and the order that popup saves. Each step waits with SignedInApp.idleUntil for the state the
 * next step needs. The app is stopped in finally whatever the outcome.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesPopupFragment;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The modifier tabs of a menu item at the bistro (MenuProductModifiersTabSectionsFormItem in the
 * restaurant's attributes popup): a single-choice set keeps only the last modifier tapped, a
 * multi-choice one keeps each, a second tap takes one off.
 */
@RunWith(RobolectricTestRunner.class)
public class TabSectionsFormItemTest {

    @Test
    public void aSingleChoiceSetKeepsTheLastModifierAndAMultiChoiceOneKeepsEach() throws Exception {
        SignedInApp app = SignedInApp.signIn("server@velmeren.test", "server123", 2);
        try {
            // the bistro's menus come with the second sync (RestaurantJobsTest)
            app.activity().findViewById(R.id.syncButton).performClick();
            // Waiting first for the sync to start and then for it to go idle keeps the second wait
            // from passing before the click's sync has begun.
            SignedInApp.idleUntil(() -> SyncManager.getInstance().isInProgress());
            SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
            View screen = app.activity().getWindow().getDecorView();
            RestaurantJobsTest.openModule(app, "Register");
            SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(screen, "Steak frites") != null);

            RestaurantJobsTest.tap(screen, "Steak frites");
            SignedInApp.idleUntil(() -> app.find(AttributesPopupFragment.class) != null);
            // The popup is a dialog, so its views are searched in its own window, not the
            // activity's.
            View popup = app.find(AttributesPopupFragment.class).getDialog().getWindow().getDecorView();
            // Rare and then Medium fall in the single-choice set, so only Medium should remain.
            RestaurantJobsTest.tap(popup, "Rare");
            RestaurantJobsTest.tap(popup, "Medium");
            ((View) RestaurantJobsTest.findText(popup, "Add-ons").getParent()).performClick();   // the set's tab
            SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(popup, "Side salad") != null);
            // Extra bread is tapped twice and so is taken off again; Save closes the popup.
            for (String text : new String[] {"Side salad", "Extra bread", "Truffle oil", "Extra bread", "Save"}) {
                RestaurantJobsTest.tap(popup, text);
            }
            SignedInApp.idleUntil(() -> app.find(AttributesPopupFragment.class) == null);

            // The first order item carries the chosen modifiers; the string is passed as the
            // assert message so a failure shows what was saved.
            String modifiers = app.find(RestaurantFragment.class).getOrder().getItems().get(0).getMenuModifiersAsString();
            assertTrue(modifiers, modifiers.contains("Medium") && modifiers.contains("Side salad") && modifiers.contains("Truffle oil"));
            assertFalse(modifiers, modifiers.contains("Rare") || modifiers.contains("Extra bread"));
        } finally {
            app.stop();
        }
    }
}
