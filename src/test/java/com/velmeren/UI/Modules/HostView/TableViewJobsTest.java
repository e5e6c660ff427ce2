package com.velmeren.UI.Modules.HostView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The table view of the seed bistro (company 2), signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class TableViewJobsTest {
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void theFloorShowsTheRoomsTablesAndATapOnAFreeTableOpensTheRestaurant() throws Exception {
        mApp = SignedInApp.signIn(SignedInApp.MANAGER, "manager123", 2);
        mApp.syncNow();
        HostViewFragment page = (HostViewFragment) mApp.open(Module.Type.TABLE_VIEW);

        ViewGroup tabs = page.getView().findViewById(R.id.rooms_tabs_layout);
        SignedInApp.idleUntil(() -> tabs.getChildCount() > 0);
        assertEquals("Main room", ((TextView) tabs.getChildAt(0)).getText().toString());
        ViewGroup floor = page.getView().findViewById(R.id.floor_layout);
        SignedInApp.idleUntil(() -> floor.getChildCount() > 1 && SignedInApp.firstSyncEnded());
        ViewGroup t1 = (ViewGroup) floor.getChildAt(0);
        assertEquals("T1 (4)", ((TextView) t1.getChildAt(1)).getText().toString());

        t1.performClick();
        RestaurantFragment restaurant = (RestaurantFragment) Module.getModuleByType(Module.Type.RESTAURANT).getModulePageFragment();
        SignedInApp.idleUntil(restaurant::isResumed);
        assertTrue(restaurant.isVisible());
    }
}
