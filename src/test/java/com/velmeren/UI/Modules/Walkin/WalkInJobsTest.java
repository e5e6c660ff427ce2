package com.velmeren.UI.Modules.Walkin;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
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
        SignedInApp.idleUntil(() -> checkIn("customerId = ?", 161) != null && checkIn("customerId = ?", 161).id != null);

        // a number no customer has: checked in with the number
        phone.setText("5550999999");
        kiosk.getView().findViewById(R.id.walk_in_search_button).performClick();
        SignedInApp.idleUntil(() -> checkIn("walkInCustomerCellPhone = ?", "5550999999") != null);

        // the register's walk-in tab lists them by the number
        mApp.activity().getSupportFragmentManager().beginTransaction().remove(kiosk).commitNow();
        mApp.open(Module.Type.REGISTER);
        TabLayout tabs = mApp.activity().findViewById(R.id.sectionTabLayout);
        tabs.getTabAt(RegisterSubPageFragment.SubPage.getAllAvailable().indexOf(RegisterSubPageFragment.SubPage.WalkIn)).select();
        ListView list = mApp.find(WalkInRegisterSubpage.class).getView().findViewById(R.id.list_view);
        SignedInApp.idleUntil(() -> list.getChildCount() > 0);
        assertTrue(SignedInApp.texts(list).contains("5550999999"));
    }
}
