/*
 * Covers the walk-in kiosk and the check-in editor in the seed store, with each test signing in
 * for itself and the @After stopping the app. The first test adds WalkInModuleFragment straight
 * onto the activity's content view and searches twice by phone, waiting for matching
 * DBWalkInCustomer rows. It then removes the kiosk and opens the register's walk-in tab to find
 * the new number listed. The second test saves a check-in for customer 161 and passes it through
 * EditCheckInDialog with only the status shown. It then checks the saved status and that no
 * service start was set.
 */
package com.velmeren.UI.Modules.Walkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Register.RegisterOrderEditingTest;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditCheckInDialog;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditCheckInFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The walk-in kiosk (the "walkin" config) started on the store's register, signed in to the seed store. */
@RunWith(RobolectricTestRunner.class)
public class WalkInJobsTest {
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    /**
     * Returns the single check-in matching a one-argument where clause, or null if none matches.
     */
    private static DBWalkInCustomer checkIn(String where, Object value) {
        return new Select().from(DBWalkInCustomer.class).where(where, value).executeSingle();
    }

    @Test
    public void aWalkInLooksUpTheirPhoneAndIsCheckedIn() throws Exception {
        mApp = SignedInApp.signIn();
        WalkInModuleFragment kiosk = new WalkInModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        EditText phone = kiosk.getView().findViewById(R.id.walk_in_phone_edit_text);

        // Alice's cell phone: one customer, checked in and uploaded
        phone.setText("5550200001");
        kiosk.getView().findViewById(R.id.walk_in_search_button).performClick();
        // The lookup runs twice per poll: first for the row to exist, then for it to have a server
        // id.
        SignedInApp.idleUntil(() -> checkIn("customerId = ?", 161) != null && checkIn("customerId = ?", 161).id != null);

        // a number no customer has: checked in with the number
        phone.setText("5550999999");
        kiosk.getView().findViewById(R.id.walk_in_search_button).performClick();
        // A number with no matching customer still produces a check-in, stored under the cell
        // phone number.
        SignedInApp.idleUntil(() -> checkIn("walkInCustomerCellPhone = ?", "5550999999") != null);

        // the register's walk-in tab lists them by the number
        mApp.activity().getSupportFragmentManager().beginTransaction().remove(kiosk).commitNow();
        mApp.open(Module.Type.REGISTER);
        TabLayout tabs = mApp.activity().findViewById(R.id.sectionTabLayout);
        // The tab index is the walk-in subpage's position among the available subpages, so it
        // follows whichever tabs are enabled.
        tabs.getTabAt(RegisterSubPageFragment.SubPage.getAllAvailable().indexOf(RegisterSubPageFragment.SubPage.WalkIn)).select();
        ListView list = mApp.find(WalkInRegisterSubpage.class).getView().findViewById(R.id.list_view);
        // Waits until the list has drawn rows before reading their texts.
        SignedInApp.idleUntil(() -> list.getChildCount() > 0);
        assertTrue(SignedInApp.texts(list).contains("5550999999"));
    }

    @Test
    public void aCheckInEditedWithItsStatusLeftCheckedInHasNoServiceStart() throws Exception {
        mApp = SignedInApp.signIn();
        DBWalkInCustomer checkIn = new DBWalkInCustomer();
        checkIn.setCustomer(DBCustomer.findById(DBCustomer.class, 161));
        checkIn.saveAndNotifyChanges();

        // the check-in's editor with its status, saved as it is
        EditCheckInDialog dialog = new EditCheckInDialog();
        dialog.setWalkInCustomer(checkIn);
        dialog.setProvidersVisible(false);
        dialog.setServicesVisible(false);
        // Only the status field is visible in the editor.
        dialog.setStatusVisible(true);
        // The success callback saves the check-in again.
        dialog.setSuccessRunnable(checkIn::saveAndNotifyChanges);
        dialog.show(mApp.activity().getSupportFragmentManager(), EditCheckInDialog.class.getName());
        SignedInApp.idleUntil(() -> mApp.find(EditCheckInFragment.class) != null);
        RegisterOrderEditingTest.done(mApp, EditCheckInFragment.class);

        // Re-reads the row by mobileId so the assertions check what was stored.
        DBWalkInCustomer saved = DBWalkInCustomer.findByMobileId(DBWalkInCustomer.class, checkIn.mobileId);
        assertEquals(DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId(), (int) saved.status);
        assertNull("the service did not start", saved.serviceStartDate);
    }
}
