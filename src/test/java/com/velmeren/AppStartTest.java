package com.velmeren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.RootPage.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start job: the server stand-in, then RootActivity as Android starts it, the login screen
 * (saved as target/screenshots/start.png), a login with the seed credentials, the location and
 * the module list. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private ServerStandIn mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new ServerStandIn();
        Settings.putString("END_POINT_DOMAIN_KEY", "127.0.0.1:" + mServer.port);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginDialogFragment loginDialog(RootActivity activity) {
        return (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
    }

    private static void logIn(LoginDialogFragment dialog, String email, String password) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) view.findViewById(R.id.passwordEditText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
    }

    private static void screenshot(RootActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(path);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void startShowsTheLoginAndTheSeedLoginReachesTheModuleList() throws Exception {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitFor(() -> loginDialog(activity) != null);
        LoginDialogFragment dialog = loginDialog(activity);
        assertNotNull(dialog);
        screenshot(activity, "target/screenshots/start.png");

        logIn(dialog, "manager@velmeren.test", "manager123");
        ListView locations = dialog.getView().findViewById(R.id.listView);
        waitFor(() -> locations.getCount() > 0);
        locations.performItemClick(locations.getChildAt(0), 0, locations.getItemIdAtPosition(0));

        waitFor(() -> loginDialog(activity) == null && !Module.getVisibleModulesList().isEmpty());
        assertTrue(UserSession.getInstance().isOpened());
        assertFalse(Module.getVisibleModulesList().isEmpty());
        screenshot(activity, "target/screenshots/modules.png");
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitFor(() -> loginDialog(activity) != null);

        logIn(loginDialog(activity), "manager@velmeren.test", "wrong password");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Invalid e-mail or password"));
        assertFalse(UserSession.getInstance().isOpened());
    }
}
