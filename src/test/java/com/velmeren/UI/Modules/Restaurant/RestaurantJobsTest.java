package com.velmeren.UI.Modules.Restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesPopupFragment;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


/**
 * The restaurant register of the bistro (seed company 2) as its server uses it: the menu, an item
 * with a required modifier, and the kitchen ticket printed by the Epson stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class RestaurantJobsTest {
    private SignedInApp mApp;

    @Before
    public void signIn() throws Exception {
        mApp = SignedInApp.signIn("server@velmeren.test", "server123", 2);
        // The first sync is planned before the location's business type is known, so it leaves
        // out the menus: the server syncs again, as the sync button does.
        mApp.activity().findViewById(R.id.syncButton).performClick();
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isInProgress());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
        openModule(mApp, "Register");
        SignedInApp.idleUntil(() -> findText(screen(), "Steak frites") != null);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    /** Taps the row of the module list showing the title. */
    public static void openModule(SignedInApp app, String title) {
        android.widget.ListView list = app.moduleList().getListView();
        for (int row = 0; row < list.getChildCount(); row++) {
            if (findText(list.getChildAt(row), title) != null) {
                int position = list.getFirstVisiblePosition() + row;
                list.performItemClick(list.getChildAt(row), position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the module list");
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T find(FragmentManager manager, Class<T> type) {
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

    private View screen() {
        return mApp.activity().getWindow().getDecorView();
    }

    private DBOrder currentOrder() {
        return find(mApp.activity().getSupportFragmentManager(), RestaurantFragment.class).getOrder();
    }




    @Test
    public void menuItemWithARequiredModifierGoesToTheCartWithIt() {
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class) != null);
        AttributesPopupFragment popup = find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class);
        View popupView = popup.getDialog().getWindow().getDecorView();

        tap(popupView, "Save");
        assertTrue("the doneness is required", popup.isAdded());
        tap(popupView, "Medium");
        tap(popupView, "Save");
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class) == null);

        DBOrder order = currentOrder();
        assertEquals(1, order.getItems().size());
        assertEquals("Steak frites", order.getItems().get(0).name);
        assertTrue(order.getItems().get(0).getMenuModifiersAsString().contains("Medium"));
        assertEquals(24.0, order.getItems().get(0).price, 0.001);
    }

    @Test
    public void sendToKitchenHoldsTheOrderAndPrintsTheKitchenTicket() throws Exception {
        File printerDir = Files.createTempDirectory("printer").toFile();
        System.setProperty("velmeren.printer.dir", printerDir.getPath());
        // The Epson stand-in, found by the printers' discovery and set as a kitchen printer.
        DeviceManager.startPrintersDiscovery(new PrinterDiscoveryHandler.DiscoveryListener() {
            @Override
            public void onPrintersFound(Printer.Type type, List<Printer> printers) {
            }

            @Override
            public void onDiscoveryFinished(PrinterDiscoveryHandler handler) {
            }
        });
        SignedInApp.idleUntil(() -> !DeviceManager.getConnectedPrinters().isEmpty());
        Printer printer = DeviceManager.getConnectedPrinters().get(0);
        printer.setEnabled(true);
        printer.setKitchenPrinter(true);
        printer.saveDeviceProperties();
        tap(screen(), "Steak frites");
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class) != null);
        View popupView = find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class).getDialog().getWindow().getDecorView();
        tap(popupView, "Medium");
        tap(popupView, "Save");
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), AttributesPopupFragment.class) == null);
        DBOrder order = currentOrder();

        mApp.activity().findViewById(R.id.sendOrderToKitchenButton).performClick();
        try {
            SignedInApp.idleUntil(() -> printerDir.list().length > 0);
            DBOrder held = new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
            assertTrue(held.isOnHold);
            String ticket = new String(Files.readAllBytes(printerDir.listFiles()[0].toPath()));
            assertTrue(ticket, ticket.toLowerCase().contains("steak frites"));
        } finally {
            DeviceManager.disconnectPrinters();
            System.clearProperty("velmeren.printer.dir");
        }
    }
}
