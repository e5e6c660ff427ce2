/*
 * Prints the way the app does and checks what reaches the printer. setUp points the
 * velmeren.printer.dir system property at a per-test temporary folder, saves company 1 and builds
 * a host activity. setUpEpsonPrinter saves an Epson printer, optionally a kitchen one, as the
 * default and refreshes DeviceManager. Each test prints or opens the drawer and then polls the
 * folder for job files: a .png image and a .txt command log. The receipt's content is read from
 * the list the print dialog builds, caught by a fragment lifecycle callback registered before
 * printing.
 */
package com.velmeren.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.ActiveAndroid;
import com.epson.epos2.discovery.DeviceInfo;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;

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
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Receipts, kitchen tickets and the cash drawer through the app's print path: an Epson printer
 * saved and selected as the settings page does, picked up by DeviceManager, and the order printed
 * by OrderDetailsDialog; the printer stand-in writes each job where the test reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptPrintingTest {

    /**
     * A new folder for each test, deleted afterwards, so each test's job files are the only ones
     * waitForJob and the empty-folder check see.
     */
    @Rule
    public TemporaryFolder mOutput = new TemporaryFolder();

    private FragmentActivity mActivity;

    // The store as the current company (its receipt header and totals need it).
    @Before
    public void setUp() {
        // Set before any printer is created, so the printer writes its jobs into this test's
        // folder.
        System.setProperty("velmeren.printer.dir", mOutput.getRoot().getPath());
        DBManager.connectToCompanyDB(0);
        DBCompany store = new DBCompany();
        store.id = 1;
        store.name = "Velmeren Store";
        store.save();
        UserSession.getInstance().setCurrentCompanyId(1);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DeviceManager.disconnectPrinters();
        // Removing the saved default keeps one test's printer from being the default in the next,
        // which the no-printer test relies on.
        Settings.removeKey(Printer.DEFAULT_PRINTER_ID_KEY);
        System.clearProperty("velmeren.printer.dir");
        UserSession.getInstance().setCurrentCompanyId(0);
        ActiveAndroid.dispose();
    }

    // The printer settings page saves the printer's choices and marks the default one.
    public static void setUpEpsonPrinter(boolean kitchen) {
        Printer.PrinterProperties properties = new Printer.PrinterProperties();
        properties.setRecoveryData(new DeviceInfo(1, "TCP:127.0.0.1", "TM-T88VI", "127.0.0.1", "00:00:00:00:00:01", ""));
        Printer printer = Printer.Type.Epson.restoreInstance(RuntimeEnvironment.getApplication(), properties);
        printer.setKitchenPrinter(kitchen);
        // Saved before refreshPrinters, since DeviceManager reloads the printers from what is
        // saved.
        printer.saveDeviceProperties();
        Printer.updateDefaultPrinter(true, printer);
        // After the reload, getDefaultPrinter and getEnabledKitchenPrinters return this printer.
        DeviceManager.refreshPrinters();
    }

    /**
     * Two espressos at 3 and a croissant at 4 make 2 × 3 + 1 × 4 = 10, which the receipt test
     * finds as 10.0.
     */
    private static DBOrder orderWithEspresso() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        order.addItem(item("Espresso", 2, 3));
        order.addItem(item("Croissant", 1, 4));
        return order;
    }

    private static DBOrderItem item(String name, int quantity, double price) {
        DBOrderItem item = new DBOrderItem();
        item.name = name;
        item.quantity = quantity;
        item.price = price;
        // The line total is quantity times price, e.g. 2 × 3 = 6 for the espressos.
        item.total = quantity * price;
        return item;
    }

    /**
     * Polls the output folder up to 100 times at 50 ms (about 5 seconds), idling the main looper
     * each pass so posted print work runs, and returns the first file whose name ends with the
     * suffix, or null if none appears.
     */
    private File waitForJob(String suffix) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            File[] files = mOutput.getRoot().listFiles((dir, name) -> name.endsWith(suffix));
            if (files != null && files.length > 0) {
                // The extra 100 ms gives the printer time to finish writing the file before it is
                // read.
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

    // The receipt list the print dialog renders, caught when its view is made.
    private ListView[] watchReceiptList() {
        // A one-element array holds the list because the anonymous callback can only capture
        // effectively final locals; it stays null until the dialog's view is created.
        ListView[] list = new ListView[1];
        // Registered with recursive true, so fragments in child fragment managers are seen too; it
        // has to be registered before printing starts.
        mActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, android.os.Bundle state) {
                if (f instanceof OrderDetailsFragment) {
                    list[0] = v.findViewById(R.id.listView);
                }
            }
        }, true);
        return list;
    }

    // The texts of every row of the list, as ReceiptPrinting draws them into the printed image.
    private static String rowsText(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter rows = list.getAdapter();
        // Each row is built through the adapter with no recycled view, so every row is inflated
        // even if the list never laid it out.
        for (int i = 0; i < rows.getCount(); i++) {
            collectTexts(rows.getView(i, null, list), texts);
        }
        // One line per TextView found, in row order.
        return String.join("\n", texts);
    }

    /**
     * Walks the view tree depth first in child order; views that are neither TextView nor
     * ViewGroup add nothing, while Buttons count as TextViews.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void printingAnOrderReceiptSendsTheRenderedReceiptToTheDefaultPrinter() throws Exception {
        setUpEpsonPrinter(false);
        ListView[] receiptList = watchReceiptList();

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(),
                new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY),
                mActivity.getSupportFragmentManager());

        File image = waitForJob(".png");
        assertNotNull("nothing reached the printer", image);
        // The text log of the same job must record a paper cut.
        assertTrue(read(waitForJob(".txt")).contains("[cut]"));
        BufferedImage receipt = ImageIO.read(image);
        // The rendered receipt is 512 pixels wide.
        assertEquals(512, receipt.getWidth());
        boolean hasInk = false;
        for (int y = 0; y < receipt.getHeight() && !hasInk; y++) {
            for (int x = 0; x < receipt.getWidth() && !hasInk; x++) {
                // getRGB returns ARGB, so the low byte is the blue channel; under 128 counts as
                // ink, e.g. black 0xFF000000 gives 0 and white gives 255. Both loops stop at the
                // first inked pixel.
                hasInk = (receipt.getRGB(x, y) & 0xff) < 128;
            }
        }
        assertTrue("the receipt image is blank", hasInk);
        // The texts come from the list the dialog rendered, not from the image.
        String receiptText = rowsText(receiptList[0]);
        assertTrue(receiptText, receiptText.contains("Espresso"));
        assertTrue(receiptText, receiptText.contains("Velmeren Store"));
        assertTrue(receiptText, receiptText.contains("Croissant"));
        assertTrue("no order total", receiptText.contains("10.0"));
    }

    @Test
    public void kitchenTicketGoesToTheKitchenPrinterAsText() throws Exception {
        setUpEpsonPrinter(true);

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.KITCHEN_PRINT,
                mActivity.getSupportFragmentManager());

        File ticket = waitForJob(".txt");
        assertNotNull("nothing reached the kitchen printer", ticket);
        String text = read(ticket);
        // The kitchen ticket puts the quantity before the name, as 2 x Espresso for the two
        // espressos.
        assertTrue(text, text.contains("2 x Espresso"));
        assertTrue(text, text.contains("[cut]"));
    }

    @Test
    public void aKitchenTicketIsCutAfterItsLastItemsNote() throws Exception {
        setUpEpsonPrinter(true);
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem croissant = item("Croissant", 1, 4);
        croissant.setNotes("Warm it up");
        order.addItem(croissant);

        OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT,
                mActivity.getSupportFragmentManager());

        File ticket = waitForJob(".txt");
        assertNotNull("nothing reached the kitchen printer", ticket);
        String text = read(ticket);
        assertTrue(text, text.contains("Warm it up"));
        // The note has to come before the last cut, and after trimming the ticket must end with
        // that cut, so nothing prints after the final cut.
        assertTrue(text, text.indexOf("Warm it up") < text.lastIndexOf("[cut]"));
        assertTrue(text, text.trim().endsWith("[cut]"));
    }

    @Test
    public void cashDrawerKicksThroughTheDefaultPrinter() throws Exception {
        setUpEpsonPrinter(false);

        // The drawer is opened through the default printer, whose job log records a kick on drawer
        // 0.
        DeviceManager.getDefaultPrinter().openCashDrawer();

        File job = waitForJob(".txt");
        assertNotNull(job);
        assertTrue(read(job).contains("[drawer 0]"));
    }

    @Test
    public void withNoPrinterSetUpPrintingShowsTheMissingPrinterMessages() throws Exception {
        // No printer is saved in this test; disconnecting makes sure DeviceManager holds none
        // either.
        DeviceManager.disconnectPrinters();

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.RECEIPT_PRINT,
                mActivity.getSupportFragmentManager());
        // Idling lets the toast posted on the main thread appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No default printer is set.", ShadowToast.getTextOfLatestToast());

        OrderDetailsDialog.printReceiptForOrder(orderWithEspresso(), ReceiptSettings.RenderMode.KITCHEN_PRINT,
                mActivity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No kitchen printers are assigned.", ShadowToast.getTextOfLatestToast());
        // Neither attempt may write a job file.
        assertEquals(0, mOutput.getRoot().listFiles().length);
    }

    @Test
    public void kitchenTicketWithASummaryPrinterButNoScreenShowsTheErrorInsteadOfCrashing() throws Exception {
        setUpEpsonPrinter(true);
        Printer printer = DeviceManager.getEnabledKitchenPrinters().get(0);
        // The kitchen printer becomes a summary printer that takes items tagged Coffee.
        printer.setSummaryPrinter(true);
        printer.setAvailableItemTags(List.of("Coffee"));
        DBProductService latte = new DBProductService();
        latte.id = 1;
        latte.name = "Latte";
        latte.price = 4.0;
        latte.tags = "Coffee";
        latte.saveWithoutRelations();
        DBOrder order = orderWithEspresso();
        DBOrderItem item = item("Latte", 1, 4);
        // productId links the order line to the saved Latte product, whose Coffee tag matches the
        // printer's tags.
        item.productId = 1;
        order.addItem(item);

        // A null fragment manager leaves no screen for the summary; the call must end in the error
        // toast.
        OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error: unable to send order to printer", ShadowToast.getTextOfLatestToast());
    }
}
