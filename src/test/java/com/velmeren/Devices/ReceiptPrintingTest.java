package com.velmeren.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.epson.epos2.discovery.DeviceInfo;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Receipts, kitchen tickets and the cash drawer through the app's print path: an Epson printer
 * saved and selected as the settings page does, picked up by DeviceManager, and the order printed
 * by OrderDetailsDialog; the printer stand-in writes each job where the test reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptPrintingTest {

    @Rule
    public TemporaryFolder mOutput = new TemporaryFolder();

    private FragmentActivity mActivity;

    @Before
    public void setUp() {
        System.setProperty("velmeren.printer.dir", mOutput.getRoot().getPath());
        DBManager.connectToCompanyDB(0);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DeviceManager.disconnectPrinters();
        Settings.removeKey(Printer.DEFAULT_PRINTER_ID_KEY);
        System.clearProperty("velmeren.printer.dir");
        ActiveAndroid.dispose();
    }

    // The printer settings page saves the printer's choices and marks the default one.
    private static void setUpEpsonPrinter(boolean kitchen) {
        Printer.PrinterProperties properties = new Printer.PrinterProperties();
        properties.setRecoveryData(new DeviceInfo(1, "TCP:127.0.0.1", "TM-T88VI", "127.0.0.1", "00:00:00:00:00:01", ""));
        Printer printer = Printer.Type.Epson.restoreInstance(RuntimeEnvironment.getApplication(), properties);
        printer.setKitchenPrinter(kitchen);
        printer.saveDeviceProperties();
        Printer.updateDefaultPrinter(true, printer);
        DeviceManager.refreshPrinters();
    }

    private static DBOrder orderWithEspresso() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem item = new DBOrderItem();
        item.name = "Espresso";
        item.quantity = 2;
        item.price = 3;
        item.total = 6;
        order.addItem(item, false);
        return order;
    }

    private File waitForJob(String suffix) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            File[] files = mOutput.getRoot().listFiles((dir, name) -> name.endsWith(suffix));
            if (files != null && files.length > 0) {
                Thread.sleep(100);
                return files[0];
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void printingAnOrderReceiptSendsTheRenderedReceiptToTheDefaultPrinter() throws Exception {
        setUpEpsonPrinter(false);

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(),
                new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY),
                mActivity.getSupportFragmentManager());

        File image = waitForJob(".png");
        assertNotNull("nothing reached the printer", image);
        assertTrue(read(waitForJob(".txt")).contains("[cut]"));
        BufferedImage receipt = ImageIO.read(image);
        assertEquals(512, receipt.getWidth());
        boolean hasInk = false;
        for (int y = 0; y < receipt.getHeight() && !hasInk; y++) {
            for (int x = 0; x < receipt.getWidth() && !hasInk; x++) {
                hasInk = (receipt.getRGB(x, y) & 0xff) < 128;
            }
        }
        assertTrue("the receipt image is blank", hasInk);
    }

    @Test
    public void kitchenTicketGoesToTheKitchenPrinterAsText() throws Exception {
        setUpEpsonPrinter(true);

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.KITCHEN_PRINT,
                mActivity.getSupportFragmentManager());

        File ticket = waitForJob(".txt");
        assertNotNull("nothing reached the kitchen printer", ticket);
        String text = read(ticket);
        assertTrue(text, text.contains("2 x Espresso"));
        assertTrue(text, text.contains("[cut]"));
    }

    @Test
    public void cashDrawerKicksThroughTheDefaultPrinter() throws Exception {
        setUpEpsonPrinter(false);

        DeviceManager.getDefaultPrinter().openCashDrawer();

        File job = waitForJob(".txt");
        assertNotNull(job);
        assertTrue(read(job).contains("[drawer 0]"));
    }

    @Test
    public void withNoPrinterSetUpPrintingShowsTheMissingPrinterMessages() throws Exception {
        DeviceManager.disconnectPrinters();

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.RECEIPT_PRINT,
                mActivity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No default printer", ShadowToast.getTextOfLatestToast());

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.KITCHEN_PRINT,
                mActivity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No assigned kitchen printers", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mOutput.getRoot().listFiles().length);
    }
}
