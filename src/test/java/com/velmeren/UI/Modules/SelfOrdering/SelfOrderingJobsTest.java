package com.velmeren.UI.Modules.SelfOrdering;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The self-ordering kiosk opened on the bistro's register (a food business: the restaurant menu). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SelfOrderingJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void theWelcomeScreenOpensTheRestaurantMenuAndStartOverReturnsToIt() {
        SelfOrderingModuleFragment kiosk = new SelfOrderingModuleFragment();
        mApp.activity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        SignedInApp.idleUntil(() -> find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class) != null);

        find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class).getView().performClick();
        SignedInApp.idleUntil(() -> find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class) != null
                && find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class).isResumed());

        find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class).getView().findViewById(R.id.start_over_button).performClick();
        SignedInApp.idleUntil(() -> find(kiosk.getChildFragmentManager(), RestaurantMenuFragment.class) == null
                && find(kiosk.getChildFragmentManager(), SelfOrderingWelcomeFragment.class) != null);
    }

    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T found = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
