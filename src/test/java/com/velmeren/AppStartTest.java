package com.velmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBEmployee;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start job: the server stand-in, then RootActivity as Android starts it, the login screen
 * (saved as target/screenshots/start.png), a login with the seed credentials, the location and
 * the module list once the register relaunched after its first sync. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SignedInApp.TABLET)
public class AppStartTest {
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    private static String alertMessage() {
        AlertDialog alert = SignedInApp.alert();
        TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void startShowsTheLoginAndTheSeedLoginReachesTheModuleList() throws Exception {
        mApp = new SignedInApp();
        mApp.screenshot("start");

        mApp.logIn(SignedInApp.MANAGER, "manager123");
        // the location list: each row a location's name, address and ID (not a page with its own list)
        SignedInApp.idleUntil(() -> mApp.loginDialog().getView().findViewById(R.id.listView) instanceof ListView
                && mApp.loginDialog().getView().<ListView>findViewById(R.id.listView).getChildCount() > 0);
        ListView locations = mApp.loginDialog().getView().findViewById(R.id.listView);
        assertTrue(SignedInApp.texts(locations).contains("Velmeren Store\n12 Main Street, Springfield\n1\n"));
        assertNull(locations.getChildAt(0).findViewById(R.id.listView));
        mApp.screenshot("locations");
        mApp.pickLocation(1);
        mApp.waitForTheFirstSync();

        UserSession session = UserSession.getInstance();
        assertTrue(session.isOpened());
        assertEquals(1, session.getCurrentCompanyId());
        assertTrue(DBManager.getCurrentDbFileName().startsWith("iConnect_1_"));
        assertEquals(SignedInApp.MANAGER, DBEmployee.getCurrentUser().email);
        // the list is rebuilt on the UI thread once the synced company and permissions arrive
        SignedInApp.idleUntil(() -> Module.getVisibleModulesList().contains(Module.getModuleByType(Module.Type.REGISTER)));
        SignedInApp.idleUntil(() -> mApp.moduleList().getListView().getCount() > Module.getVisibleModulesList().size());
        // relaunched after the first sync: "Restarting…" is gone with the activity that showed it
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        // the drawer's header: the user, the e-mail and the location's ID
        mApp.activity().findViewById(R.id.navigation_drawer_button).performClick();
        SignedInApp.idle(500);
        assertEquals("Location ID: 1", mApp.activity().<TextView>findViewById(R.id.company_id_text_view).getText().toString());
        SignedInApp.screenshot(mApp.activity().getWindow().getDecorView(), "modules", java.util.List.of()); // without the day's alerts over the drawer
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        mApp = new SignedInApp();

        mApp.logIn(SignedInApp.MANAGER, "wrong password");
        SignedInApp.idleUntil(() -> alertMessage() != null);

        assertTrue(alertMessage().endsWith("Invalid e-mail or password."));
        assertFalse(UserSession.getInstance().isOpened());
        assertTrue(mApp.loginDialog().isVisible());
    }
}
