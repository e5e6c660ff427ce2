package com.velmeren.Devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.epson.epos2.discovery.DeviceInfo;
import com.velmeren.DB.DateTypeSerializer;
import com.velmeren.DB.JSONObjectTypeSerializer;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Printing an order's receipt in line mode on an Epson printer: the lines reach the printer
 * stand-in, which writes them where the test reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    @Rule
    public TemporaryFolder mOutput = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("velmeren.printer.dir", mOutput.getRoot().getPath());
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_12_v32.db")
                .addModelClasses(DBPinPadDevice.class, DBOrder.class, DBOrderItem.class, DBReceiptDesignerSettings.class)
                .addTypeSerializer(DateTypeSerializer.class).addTypeSerializer(JSONObjectTypeSerializer.class)
                .create(), false);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    private static Printer epsonPrinter() {
        Printer.PrinterProperties properties = new Printer.PrinterProperties();
        properties.setRecoveryData(new DeviceInfo(1, "TCP:127.0.0.1", "TM-T88VI", "127.0.0.1", "00:00:00:00:00:01", ""));
        Printer printer = Printer.Type.Epson.restoreInstance(RuntimeEnvironment.getApplication(), properties);
        printer.open();
        return printer;
    }

    private String waitForTicket() throws Exception {
        for (int i = 0; i < 50; i++) {
            File[] tickets = mOutput.getRoot().listFiles((dir, name) -> name.endsWith(".txt"));
            if (tickets != null && tickets.length > 0) {
                return new String(Files.readAllBytes(tickets[0].toPath()), StandardCharsets.UTF_8);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void printingAnOrderReceiptSendsItsLinesToThePrinter() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem item = new DBOrderItem();
        item.name = "Espresso";
        item.quantity = 2;
        item.price = 3;
        item.total = 6;
        order.addItem(item, false);

        epsonPrinter().printReceipt(new ReceiptBuilder(order, new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT)));

        String ticket = waitForTicket();
        assertNotNull("nothing reached the printer", ticket);
        assertTrue(ticket, ticket.contains("2 x Espresso"));
        assertTrue(ticket, ticket.contains("[cut]"));
    }

    @Test
    public void withNoPrinterSetUpThereIsNoDefaultPrinter() {
        DeviceManager.disconnectPrinters();
        assertNull(DeviceManager.getDefaultPrinter());
    }
}
