package com.velmeren.UI.Modules.Walkin;

import android.widget.EditText;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.SignedInApp;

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
    }
}
