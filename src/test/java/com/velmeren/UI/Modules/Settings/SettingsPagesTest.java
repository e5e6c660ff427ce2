package com.velmeren.UI.Modules.Settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesSettingsSubPage;
import com.velmeren.UI.Modules.Settings.Master.SettingsMasterFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings module of the store's manager: each section of the master list and each page of
 * the peripheral devices opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SettingsPagesTest {
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    private <T> T page(Class<T> type) {
        return RestaurantJobsTest.find(mApp.activity().getSupportFragmentManager(), type);
    }

    private void tapRow(ListView list, int position, Class<?> opens) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        SignedInApp.idleUntil(() -> page(opens) != null && ((Fragment) page(opens)).isResumed());
    }

    @Test
    public void everySectionAndPeripheralPageOpens() throws Exception {
        mApp = SignedInApp.signIn();
        RestaurantJobsTest.openModule(mApp, "Settings");
        SignedInApp.idleUntil(() -> page(SettingsMasterFragment.class) != null);
        ListView sections = page(SettingsMasterFragment.class).getView().findViewById(R.id.list_view);

        for (SettingsSubPageType type : SettingsSubPageType.values()) {
            tapRow(sections, type.ordinal(), type.fragmentClass);
        }

        ListView devices = page(PeripheralDevicesFragment.class).getView().findViewById(R.id.listView);
        int row = 0;
        for (PeripheralDevicesSettingsSubPage subPage : PeripheralDevicesSettingsSubPage.getAvailableSubPages()) {
            tapRow(devices, row++, subPage.getFragmentClass());
            assertNotNull(subPage.name(), page(subPage.getFragmentClass()));
        }
        assertTrue(row >= 4);
    }
}
