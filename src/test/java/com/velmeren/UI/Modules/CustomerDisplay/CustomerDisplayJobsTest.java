package com.velmeren.UI.Modules.CustomerDisplay;

import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.find;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.openModule;
import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import android.view.Display;
import android.view.View;

import com.velmeren.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The register's customer display: a presentation on a second screen, fed over loopback by the
 * register's customer display server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class CustomerDisplayJobsTest {
    private SignedInApp mApp;
    private ServiceController<DisplayNetworkingService> mService;

    @Before
    public void signIn() throws Exception {
        // Robolectric starts no service on bindService: the display's networking service is
        // created here and handed to whoever binds to it, as the system would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayNetworkingService.class);
        mService = Robolectric.buildService(DisplayNetworkingService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), DisplayNetworkingService.class), mService.get().onBind(intent));
        // The second screen is plugged in before the register signs in, as on a store's register:
        // the display server starts only on a register that has one.
        ShadowDisplayManager.addDisplay("w1280dp-h800dp-land", Display.TYPE_EXTERNAL);
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
        mApp.syncNow();
    }

    @After
    public void stop() {
        mApp.stop();
        mService.destroy();
    }

    @Test
    public void theDisplayMirrorsTheRegistersCart() {
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), CustomerDisplayFragment.class) != null);
        CustomerDisplayPresentation presentation = find(mApp.activity().getSupportFragmentManager(), CustomerDisplayPresentation.class);

        openModule(mApp, "Register");
        View screen = mApp.activity().getWindow().getDecorView();
        SignedInApp.idleUntil(() -> findText(screen, "Tomato soup") != null);
        tap(screen, "Tomato soup");

        View display = presentation.getDialog().getWindow().getDecorView();
        SignedInApp.idleUntil(() -> findText(display, "Tomato soup") != null);
    }
}
