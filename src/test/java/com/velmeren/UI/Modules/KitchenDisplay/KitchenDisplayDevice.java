package com.velmeren.UI.Modules.KitchenDisplay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The kitchen display device of KitchenDisplayJobsTest, which runs it in a process of its own (its
 * own files and database, as a second device has): the display module pointed at the register's
 * server on this machine's own address (as NetworkHelper reports it: the register knows a display
 * by the address it connects from), port -Dkds.port. It bumps each order that arrives with the
 * order's Complete button, and prints "kds: bumped <order>" and "kds: name <name>" when the
 * register renames it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenDisplayDevice {

    /** The Complete button of the first order box on screen. */
    private static View completeButton(View view) {
        if (view.getId() == R.id.complete_button && view.isShown() && view.getTag() instanceof OrderInfo) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = completeButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("velmeren.log")) {
            ShadowLog.stream = System.out;
        }
        // The display device of the register's company (-Dkds.company), set up with the register's address.
        UserSession.getInstance().setCurrentCompanyId(Integer.getInteger("kds.company"));
        DBKitchenDisplay.setServerName(NetworkHelper.getIPAddress(true), "Bistro register");
        DBKitchenDisplay settings = DBKitchenDisplay.currentDisplay();
        settings.serverPort = Integer.getInteger("kds.port");
        settings.saveWithoutRelations();
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        KitchenDisplayFragment display = new KitchenDisplayFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, display).commitNow();

        Set<String> bumped = new HashSet<>();
        String name = null;
        for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View complete = completeButton(display.getView());
            if (complete != null && bumped.isEmpty()) {
                SignedInApp.screenshot(display.getView(), "kitchen_display", List.of());
            }
            if (complete != null && bumped.add(((OrderInfo) complete.getTag()).getOrderId())) {
                complete.performClick();
                System.out.println("kds: bumped " + ((OrderInfo) complete.getTag()).getOrderId());
            }
            if (!Objects.equals(name, DBKitchenDisplayDevice.currentDisplayDevice().name)) {
                name = DBKitchenDisplayDevice.currentDisplayDevice().name;
                System.out.println("kds: name " + name);
            }
        }
    }
}
