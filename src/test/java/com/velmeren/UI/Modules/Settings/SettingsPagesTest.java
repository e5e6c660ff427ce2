/*
 * Robolectric tests that sign into the app on a tablet configuration, open the Settings module,
 * move through its master list and the peripheral devices list by tapping rows, and check what
 * each page changes in stored settings, the database, the local server or the connected devices.
 * Every test first stores the signed-in app in mApp, and stop() shuts that app down after the
 * test. Navigation always runs through page, tapRow, openSection and openDevicePage:
 * openDevicePage opens the Settings section, taps the device row and returns the page once it is
 * resumed. Tests that start printers, peripherals or servers release them in a finally block,
 * whatever the outcome.
 */
package com.velmeren.UI.Modules.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.Configuration.Module;
import com.velmeren.UI.Modules.Register.RegisterCheckoutTest;
import com.velmeren.UI.Modules.Register.RegisterDrawerAndTicketsTest;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Invoice.InvoiceDetailsDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.SystemPrinterSettingsFragment;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.ReceiptPrintingTest;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UserSession;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesGeneralFragment;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine.CashMachineConfigurationFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine.CashMachineConfigurationPopupFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CustomerDisplaySettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.EVIMSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PaxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesSettingsSubPage;
import com.velmeren.UI.Modules.Settings.Detail.PrintersFragment;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.Settings.Master.SettingsMasterFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings module of the store's manager: each section of the master list and each page of
 * the peripheral devices opens, and each page's job runs from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class SettingsPagesTest {
    /**
     * The app signed in by the running test; stop() and every navigation helper read it, so each
     * test must assign it first.
     */
    private SignedInApp mApp;

    /**
     * Runs after each test and stops the app that test signed in.
     */
    @After
    public void stop() {
        mApp.stop();
    }

    /**
     * Looks up the shown instance of the given type through the app; callers treat null as not
     * shown yet and wait on it.
     */
    private <T> T page(Class<T> type) {
        return mApp.find(type);
    }

    /**
     * performItemClick needs the row's child view, whose index is the adapter position minus the
     * first visible position: position 5 with row 2 first on screen is child 3. The main looper is
     * idled so the click's posted work runs, and the wait then holds until a fragment of the class
     * opens exists and is resumed, so its view is ready for findViewById.
     */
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

        // Each section's enum ordinal is used as its row, so the master list must be in the same
        // order as SettingsSubPageType.
        for (SettingsSubPageType type : SettingsSubPageType.values()) {
            tapRow(sections, type.ordinal(), type.fragmentClass);
        }

        // The peripheral devices page opened during the loop above is still found here; its list
        // uses the id listView, not the master list's list_view.
        ListView devices = page(PeripheralDevicesFragment.class).getView().findViewById(R.id.listView);
        int row = 0;
        // row advances in step with getAvailableSubPages, so device rows must be listed in that
        // order.
        for (PeripheralDevicesSettingsSubPage subPage : PeripheralDevicesSettingsSubPage.getAvailableSubPages()) {
            tapRow(devices, row++, subPage.getFragmentClass());
            assertNotNull(subPage.name(), page(subPage.getFragmentClass()));
        }
        // At least four device pages must be offered.
        assertTrue(row >= 4);
    }

    /**
     * Opens the module again each time, so it works from whatever page is currently shown.
     */
    private void openSection(SettingsSubPageType type) {
        RestaurantJobsTest.openModule(mApp, "Settings");
        SignedInApp.idleUntil(() -> page(SettingsMasterFragment.class) != null);
        tapRow(page(SettingsMasterFragment.class).getView().findViewById(R.id.list_view), type.ordinal(), type.fragmentClass);
    }

    @SuppressWarnings("unchecked")
    private <T> T openDevicePage(PeripheralDevicesSettingsSubPage subPage) {
        openSection(SettingsSubPageType.PeripheralDevices);
        tapRow(page(PeripheralDevicesFragment.class).getView().findViewById(R.id.listView),
                PeripheralDevicesSettingsSubPage.getAvailableSubPages().indexOf(subPage), subPage.getFragmentClass());
        return (T) page(subPage.getFragmentClass());
    }

    /**
     * Sets the text and then calls the field's own focus listener with hasFocus false, as leaving
     * the field would, so whatever the form item does on blur runs; a field without a focus
     * listener throws NullPointerException here.
     */
    private static void type(TextInputFormItem item, String text) {
        item.getEditText().setText(text);
        item.getEditText().getOnFocusChangeListener().onFocusChange(item.getEditText(), false);
    }

    /**
     * Closes every dialog Robolectric recorded as shown, so an alert left from earlier steps is
     * out of the way before a button that answers with an alert is tapped.
     */
    private static void dismissAlerts() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /**
     * Waits for an alert, then reads its message; String.valueOf turns a missing message into the
     * text "null" instead of throwing.
     */
    private static String shownMessage() {
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null);
        return String.valueOf(shadowOf(SignedInApp.alert()).getMessage());
    }

    @Test
    public void featureSwitchesAreKeptOnThisDevice() throws Exception {
        mApp = SignedInApp.signIn();
        openSection(SettingsSubPageType.Features);
        SignedInApp.idleUntil(() -> page(FeaturesGeneralFragment.class) != null && page(FeaturesGeneralFragment.class).isResumed());
        View general = page(FeaturesGeneralFragment.class).getView();
        SwitchFormItem autoPrint = general.findViewById(R.id.auto_print_receipt);
        // The starting value is read rather than assumed, so the check below expects its opposite
        // whatever the default is.
        boolean wasOn = Settings.getBool("autoPrintReceipt");

        autoPrint.getSwitch().performClick();
        ((SwitchFormItem) general.findViewById(R.id.require_simple_discount_reason)).getSwitch().performClick();
        // Lets the work posted by both switch clicks finish before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!wasOn, Settings.getBool("autoPrintReceipt"));
        // The discount-reason switch is clicked once and expected on, so it must start off.
        assertTrue(Settings.getBool("REQUIRE_SIMPLE_DISCOUNT_REASON"));
        assertEquals(!wasOn, autoPrint.getValue()); // the form, rebuilt from what was kept
    }

    @Test
    public void theWebShopSwitchIsKeptByTheServer() throws Exception {
        mApp = SignedInApp.signIn();
        openSection(SettingsSubPageType.OnlineOrdering);
        OnlineOrderFragment first = page(OnlineOrderFragment.class);
        // The switch is clicked only after the progress bar is gone, once the page has finished
        // loading.
        SignedInApp.idleUntil(() -> first.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        ((SwitchFormItem) first.getView().findViewById(R.id.enable_ecommerce_online_ordering)).getSwitch().performClick();
        // Waits for the company row in the local database to report the new value before the
        // server is asked.
        SignedInApp.idleUntil(() -> DBCompany.currentCompany().onlineOrderingEnabled);

        // (?s) lets the dot match line breaks in the JSON body, and " ?" accepts the value with or
        // without a space after the colon.
        assertTrue(locationsOnTheServer().matches("(?s).*\"onlineOrderingEnabled\": ?true.*"));
    }

    /**
     * Sends a GET to the local server's locations endpoint with the session key as a header and
     * returns the whole body as UTF-8; getInputStream throws IOException on an error status.
     */
    private String locationsOnTheServer() throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(mApp.server.getApiUrl() + "/v1/locations").openConnection();
        call.setRequestProperty("SessionKey", UserSession.getInstance().getClearSessionKey());
        return new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aPrinterAddedByItsAddressIsListedAndItsKitchenModeKept() throws Exception {
        mApp = SignedInApp.signIn();
        try {
            PrintersFragment printers = openDevicePage(PeripheralDevicesSettingsSubPage.Printers);
            // Discover with every brand checked (the settings' Save): the search ends and finds the Epson stand-in.
            printers.getNavigationItem().getRightButton().performClick();
            // The navigation button opens a popup window whose buttons are reached through
            // Robolectric's latest popup; the discovery settings dialog opens from it.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.settings_button).performClick();
            SignedInApp.idleUntil(() -> page(DiscoveryPrinterSettingsDialog.class) != null && page(DiscoveryPrinterSettingsDialog.class).getView() != null);
            page(DiscoveryPrinterSettingsDialog.class).getView().findViewById(R.id.save_button).performClick();
            printers.getNavigationItem().getRightButton().performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.discover_button).performClick();
            // Both conditions are needed: the list may hold rows before discovery ends, and
            // discovery may end with nothing found.
            SignedInApp.idleUntil(() -> !DeviceManager.isPrinterDiscoveryInProgress() && ((ListView) printers.getView().findViewById(R.id.listView)).getCount() > 0);

            printers.getNavigationItem().getRightButton().performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_manually_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The manual-add prompt is expected to be the latest alert; its first child view is
            // the address field.
            AlertDialog prompt = SignedInApp.alert();
            ((EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setText("192.0.2.10");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ListView list = printers.getView().findViewById(R.id.listView);
            int row = 0;
            // Stops at the first row whose printer address equals the typed address.
            while (row < list.getCount() && !"192.0.2.10".equals(((Printer) list.getItemAtPosition(row)).getAddress())) {
                row++;
            }
            // The printer object is kept so the assertions read the same instance the settings
            // page changed.
            Printer printer = (Printer) list.getItemAtPosition(row);
            tapRow(list, row, PrinterSettingsFragment.class);
            PrinterSettingsFragment settings = page(PrinterSettingsFragment.class);
            ((SwitchFormItem) settings.getView().findViewById(R.id.enable_kitchen_mode_form_item)).getSwitch().performClick();
            // The right navigation button saves the printer settings.
            settings.getNavigationItem().getRightButton().performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(printer.isKitchenPrinter());
            // A manually added printer is expected to have its own key in Settings, named by
            // getManuallyAddedPrinterKey.
            assertTrue(Settings.hasKey(DeviceManager.getManuallyAddedPrinterKey(printer)));
            assertNotNull(page(PeripheralDevicesFragment.class)); // saved, back on the device list
        } finally {
            DeviceManager.disconnectPrinters();
        }
    }

    /** Opens the printer's page from the printers list. */
    private PrinterSettingsFragment openPrinter(Printer printer) {
        // Opens the section and the device page again on every call, so it can be used after a
        // printer page was saved and left. The row is found with Printer.equals on each list item.
        ListView list = ((PrintersFragment) openDevicePage(PeripheralDevicesSettingsSubPage.Printers)).getView().findViewById(R.id.listView);
        int row = 0;
        while (!printer.equals(list.getItemAtPosition(row))) {
            row++;
        }
        tapRow(list, row, PrinterSettingsFragment.class);
        return page(PrinterSettingsFragment.class);
    }

    @Test
    public void withThePrintQueueOnAReceiptIsKeptUntilPrintedAndTheHeaderShowsTheQueue() throws Exception {
        mApp = SignedInApp.signIn();
        try {
            // Sets up the default receipt printer through ReceiptPrintingTest, whose id is read
            // back next.
            ReceiptPrintingTest.setUpEpsonPrinter(false); // the store's receipt printer, found by discovery
            Printer printer = DeviceManager.getDefaultPrinter();
            openSection(SettingsSubPageType.Features);
            SignedInApp.idleUntil(() -> page(FeaturesGeneralFragment.class) != null && page(FeaturesGeneralFragment.class).isResumed());
            ((SwitchFormItem) page(FeaturesGeneralFragment.class).getView().findViewById(R.id.enable_print_queue)).getSwitch().performClick();
            PrinterSettingsFragment settings = openPrinter(printer);
            ((SwitchFormItem) settings.getView().findViewById(R.id.enable_print_queue)).getSwitch().performClick();
            settings.getNavigationItem().getRightButton().performClick();
            shadowOf(Looper.getMainLooper()).idle();

            openPrinter(printer).getView().findViewById(R.id.print_sample_receipt_button).performClick();
            // Waits for exactly two completed print tasks for this printer; the id is bound to the
            // placeholder, and isCompleted is stored as the integer 1.
            SignedInApp.idleUntil(() -> new Select().from(DBPrintTask.class).where("printerId = ? AND isCompleted = 1", printer.getPrinterId()).count() == 2);
            SignedInApp.idleUntil(() -> mApp.activity().findViewById(R.id.printerManagerContainer).getVisibility() == View.VISIBLE);
            mApp.activity().findViewById(R.id.printerManagerButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The queue alert reads the printer's name with location, a colon and the count
            // waiting; with both tasks completed the count is 0.
            assertEquals(printer.getNameWithLocation() + ": 0 waiting", String.valueOf(shadowOf(SignedInApp.alert()).getMessage()));
        } finally {
            DeviceManager.disconnectPrinters();
            // Removes the default printer id the setup stored, along with disconnecting the
            // printers.
            Settings.removeKey(Printer.DEFAULT_PRINTER_ID_KEY);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSystemPrinterTurnedOnOnThePrintersPageOffersTheInvoiceCopyOfASale() throws Exception {
        // Native graphics mode gives real layout and drawing, which assertShownWhole and the
        // screenshots use.
        mApp = SignedInApp.signIn();
        try {
            ListView list = ((PrintersFragment) openDevicePage(PeripheralDevicesSettingsSubPage.Printers)).getView().findViewById(R.id.listView);
            int row = list.getCount() - 1; // the system printer, after any found
            assertEquals(Printer.Type.System, ((Printer) list.getItemAtPosition(row)).getType());
            // The system printer's row must be fully visible on screen, not clipped.
            SignedInApp.assertShownWhole(list.getChildAt(row - list.getFirstVisiblePosition()));
            mApp.screenshot("printers-system-printer");
            tapRow(list, row, SystemPrinterSettingsFragment.class);
            SystemPrinterSettingsFragment settings = page(SystemPrinterSettingsFragment.class);
            SignedInApp.tapWhereItShows(settings.getView().findViewById(R.id.printer_enabled_switch));
            settings.getNavigationItem().getRightButton().performClick(); // Done: saved
            shadowOf(Looper.getMainLooper()).idle();
            // Restarting the app and then reading the system printer checks that the Done button
            // stored the switch, not only the page.
            mApp.restart();
            assertTrue("kept on after a restart", DeviceManager.getSystemPrinter().isEnabled());

            RegisterFragment register = (RegisterFragment) mApp.open(Module.Type.REGISTER);
            SignedInApp.idleUntil(() -> mApp.find(InventoryItemsFragment.class) != null);
            RegisterCheckoutTest.tapProduct(mApp, "Conditioner");
            RegisterCheckoutTest.pickCustomer(mApp, "Bob Baker");
            // The register's order is taken before payment and given to done, which returns the
            // finished sale for the ticket and the total.
            DBOrder order = register.getOrder();
            RegisterCheckoutTest.charge(mApp, 5);
            RegisterCheckoutTest.pay(mApp, "", "Cash");
            RegisterCheckoutTest.complete(mApp);
            DBOrder sale = RegisterCheckoutTest.done(mApp, order);
            // Opens the sale's ticket and picks its print invoice copy action.
            RegisterDrawerAndTicketsTest.action(mApp, RegisterDrawerAndTicketsTest.openTicket(mApp, sale), R.string.print_invoice_copy);
            SignedInApp.idleUntil(() -> mApp.find(InvoiceDetailsDialog.class) != null && mApp.find(InvoiceDetailsDialog.class).getView() != null);
            View invoice = mApp.find(InvoiceDetailsDialog.class).getView();
            // Waits a fixed time before the screenshot so the dialog has finished drawing.
            SignedInApp.idle(300);
            mApp.screenshot("invoice-copy");
            for (int id : new int[]{R.id.customer_text_view, R.id.items_text_view, R.id.total_text_view, R.id.close_button, R.id.print_button}) {
                SignedInApp.assertShownWhole(invoice.findViewById(id));
            }
            String shown = SignedInApp.texts(invoice);
            // The failure message is the dialog's whole text, and the total is formatted with
            // Money.formatCurrency as the app shows it.
            assertTrue(shown, shown.contains("Bob Baker") && shown.contains("Conditioner") && shown.contains(Money.formatCurrency(sale.getTotal())));
            // Print hands the invoice to Android's print framework, which this device lacks
            SignedInApp.tapWhereItShows(invoice.findViewById(R.id.print_button));
            // Passes once anything is logged under the PrintManager tag after Print is tapped.
            SignedInApp.idleUntil(() -> !ShadowLog.getLogsForTag("PrintManager").isEmpty());
        } finally {
            DeviceManager.disconnectPrinters();
        }
    }

    /** The location's card processing as the server sends it: PAX with a merchant id. */
    private static DBCompany usePax() throws Exception {
        // Sets the current company's card provider and stores its merchant id encrypted to Base64
        // with aes256EncryptToBase64.
        DBCompany company = DBCompany.currentCompany();
        company.creditCardProvider = DBCompany.MerchantType.PAX.getProviderId();
        company.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        // Saved so the settings pages, which read the company from the database, see this
        // provider; the company is returned so a caller can change it again.
        company.save();
        return company;
    }

    @Test
    public void thePaxPinPadAddressIsKeptAndTheTerminalAnswersTheConnectionTest() throws Exception {
        mApp = SignedInApp.signIn();
        usePax();
        try {
            PaxPinPadSettingsFragment pinPad = openDevicePage(PeripheralDevicesSettingsSubPage.PinPad);
            View view = pinPad.getView();
            ((OptionFormItem) view.findViewById(R.id.autoRecoveryMethodItem)).setValue(PaxDeviceController.RecoveryMethod.None.getName());
            // The address is typed after the recovery method is set, and the test button must be
            // enabled once an address is present.
            type(view.findViewById(R.id.ipAddressItem), "127.0.0.1");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(view.findViewById(R.id.testConnectionButton).isEnabled());

            // Earlier alerts are closed so shownMessage waits for the answer to this connection
            // test.
            dismissAlerts();
            view.findViewById(R.id.testConnectionButton).performClick();

            assertEquals(LocalizationManager.getString(R.string.connection_established), shownMessage());
            assertEquals("127.0.0.1", Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
            // No port was typed, yet the page is expected to store this one; the 0 fallback makes
            // a missing key fail rather than match.
            assertEquals(10009, Settings.getInt("PAX_PINPAD_PORT_KEY", 0));
        } finally {
            DeviceManager.closePeripherals();
        }
    }

    @Test
    public void theEvimLinkIsKeptAndAnswersTheConnectionTest() throws Exception {
        mApp = SignedInApp.signIn();
        int posPort;
        // Port 0 asks the system for any free port; the socket is closed right away by
        // try-with-resources, leaving the number for the POS port field.
        try (ServerSocket free = new ServerSocket(0)) {
            posPort = free.getLocalPort();
        }
        try {
            EVIMSettingsFragment evim = openDevicePage(PeripheralDevicesSettingsSubPage.EVIM);
            View view = evim.getView();
            type(view.findViewById(R.id.ipAddressItem), "127.0.0.1");
            ((NumberInputFormItem) view.findViewById(R.id.portNumberItem)).onNumpadValueChanged(null, mApp.server.port);
            ((NumberInputFormItem) view.findViewById(R.id.posPortNumberItem)).onNumpadValueChanged(null, posPort);
            type(view.findViewById(R.id.outletCodeTextItem), "OUT-1");
            type(view.findViewById(R.id.etnApiUrlTextItem), "etn");

            dismissAlerts();
            view.findViewById(R.id.testConnectionButton).performClick();

            assertEquals(LocalizationManager.getString(R.string.communication_succeeded), shownMessage());
            assertEquals("OUT-1", EZLinksSyncManager.getOutletCode());
            // A session id stored after the test shows the link answered; the null default makes a
            // missing key fail.
            assertNotNull(Settings.getString("EVIM_SESSION_ID", null));
        } finally {
            // Resets the POS server port and restarts the HTTP server so later tests do not keep
            // the port chosen here.
            EZLinksSyncManager.setPosServerPort(0);
            EZLinksSyncManager.restartHttpServer();
        }
    }

    @Test
    public void theCustomerDisplayServerStartsAndStopsAndItsOptionIsKept() throws Exception {
        mApp = SignedInApp.signIn();
        // The location's customer display as the back office sends it (location/poledisplays).
        DBCustomerDisplay display = new DBCustomerDisplay();
        // The display row is saved as enabled for the company before the page opens.
        display.companyId = 1;
        display.isEnabled = true;
        display.save();
        try {
            View view = this.<CustomerDisplaySettingsFragment>openDevicePage(PeripheralDevicesSettingsSubPage.CustomerDisplay).getView();
            Button control = view.findViewById(R.id.control_server_button);

            // The same button starts and stops the server, and its label tells which it will do
            // next.
            control.performClick();
            // the button follows the server's broadcast, posted after its socket opens or closes
            SignedInApp.idleUntil(() -> LocalizationManager.getString(R.string.customer_display_stop_server).equals(control.getText().toString()));
            assertTrue(CustomerDisplayServer.getInstance().isRunning());

            ((SwitchFormItem) view.findViewById(R.id.show_print_receipt_button)).getSwitch().performClick();
            // One click must turn the print-receipt option off, so it starts on.
            assertFalse(DBCustomerDisplay.getPrintReceiptButtonEnabled());

            control.performClick();
            SignedInApp.idleUntil(() -> LocalizationManager.getString(R.string.customer_display_start_server).equals(control.getText().toString()));
            // Equivalent to assertFalse: the server must be stopped after the second click.
            assertTrue(!CustomerDisplayServer.getInstance().isRunning());
        } finally {
            // Stops the server and the external display whatever the outcome.
            CustomerDisplayServer.getInstance().stop();
            DeviceManager.stopExternalDisplay(false);
        }
    }

    @Test
    public void theCashMachinePopupShowsTheMachinesStateAndPassesItsCommandsOn() throws Exception {
        // No page of this build opens it: it belongs to a self-checkout kiosk with a cash machine,
        // whose driver is the hardware. Shown over the signed-in app as that kiosk would.
        mApp = SignedInApp.signIn();
        DBKioskDevice kiosk = new DBKioskDevice();
        // A cashless kiosk, for which the dispenser rows are expected to be hidden.
        kiosk.deviceTypeId = DBKioskDevice.DeviceType.Cashless.getId();
        BillsMachine.MachineConfiguration state = new BillsMachine.MachineConfiguration();
        state.billAcceptorConnected = true;
        // Collects each command the popup hands to the listener; onClose and
        // onConfigurationRequested are ignored.
        List<BillsMachine.MachineCommand> sent = new ArrayList<>();
        CashMachineConfigurationPopupFragment popup = new CashMachineConfigurationPopupFragment();
        // The kiosk and the machine state are given to the popup before it is shown.
        popup.init(kiosk);
        popup.displayConfiguration(state);
        popup.setListener(new CashMachineConfigurationPopupFragment.EventListener() {
            public void onClose() { }
            public void onConfigurationRequested() { }
            public void onTriggerCommand(BillsMachine.MachineCommand command) { sent.add(command); }
        });
        PopupFragment.show(mApp.activity().getSupportFragmentManager(), popup);
        // The popup holds a CashMachineConfigurationFragment, whose view carries the rows checked
        // below.
        SignedInApp.idleUntil(() -> page(CashMachineConfigurationFragment.class) != null && page(CashMachineConfigurationFragment.class).getView() != null);
        View view = page(CashMachineConfigurationFragment.class).getView();

        assertEquals("Yes", ((TextViewFormItem) view.findViewById(R.id.billAcceptorConnected)).getValue());
        assertEquals(View.GONE, view.findViewById(R.id.billDispenserConnected).getVisibility()); // cashless: no dispensers
        view.findViewById(R.id.clearCashBoxTotalButton).performClick();
        // List.equals compares elements in order, so one click must pass on exactly one
        // ClearCashBoxTotal command.
        assertEquals(Collections.singletonList(BillsMachine.MachineCommand.ClearCashBoxTotal), sent);
    }

    @Test
    public void theKitchenDevicesItemGroupingSwitchIsKeptAndShownAgain() throws Exception {
        mApp = SignedInApp.signIn();
        KitchenDevicesFragment first = openDevicePage(PeripheralDevicesSettingsSubPage.KitchenDisplays);
        ((SwitchFormItem) first.getView().findViewById(R.id.items_grouping_form_item)).getSwitch().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The kitchen display row must hold the switch's value right after the click.
        assertTrue(DBKitchenDisplay.currentDisplay().itemGroupingEnabled);

        KitchenDevicesFragment again = openDevicePage(PeripheralDevicesSettingsSubPage.KitchenDisplays);
        // A different instance proves the value shown below comes from a rebuilt page, not the
        // same views.
        assertTrue(again != first);
        assertEquals(true, ((SwitchFormItem) again.getView().findViewById(R.id.items_grouping_form_item)).getValue());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void findBySerialNumberAndScanNetworkFindTheTerminalAndKeepItsAddress() throws Exception {
        mApp = SignedInApp.signIn();
        usePax();
        // Taken before the page opens; the found address is compared with this value.
        String terminal = NetworkHelper.getIPAddress(true); // where the start's PAX terminal listens (README)
        try {
            View view = this.<PaxPinPadSettingsFragment>openDevicePage(PeripheralDevicesSettingsSubPage.PinPad).getView();
            type(view.findViewById(R.id.serialNumberItem), "PAX0000002");
            dismissAlerts();
            RestaurantJobsTest.tap(view, "Find by serial number");
            // An unknown serial number must end in the connection-failed message.
            assertEquals(LocalizationManager.getString(R.string.pinpad_connection_failed), shownMessage());
            dismissAlerts();

            type(view.findViewById(R.id.serialNumberItem), "PAX0000001");
            RestaurantJobsTest.tap(view, "Find by serial number");
            // A known serial number must store the terminal's address in Settings.
            SignedInApp.idleUntil(() -> terminal.equals(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY")));
            dismissAlerts();
            mApp.screenshot("pax-pin-pad-found");

            ((OptionFormItem) view.findViewById(R.id.autoRecoveryMethodItem)).setValue(PaxDeviceController.RecoveryMethod.None.getName());
            // The field is emptied and the key removed, so the waits below pass only once the scan
            // has stored the address again.
            type(view.findViewById(R.id.ipAddressItem), "");
            Settings.removeKey("PAX_PINPAD_IP_ADDRESS_KEY");
            RestaurantJobsTest.tap(view, "Scan network");
            SignedInApp.idleUntil(() -> terminal.equals(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY")));
            // The scan must also put the address back in the form field.
            assertEquals(terminal, ((TextInputFormItem) view.findViewById(R.id.ipAddressItem)).getValue());
        } finally {
            DeviceManager.closePeripherals();
        }
    }

    // The PIN pad's Bluetooth search lists each device found (a row: its name and address); the tap terminal's page reads.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBluetoothSearchListsTheDevicesFoundAndTheTapTerminalsPageReads() throws Exception {
        mApp = SignedInApp.signIn();
        DBCompany company = usePax();
        // Grants the Bluetooth scan and connect permissions and marks the shadow adapter on before
        // discovery is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        try {
            View view = this.<PaxPinPadSettingsFragment>openDevicePage(PeripheralDevicesSettingsSubPage.PinPad).getView();
            ((OptionFormItem) view.findViewById(R.id.connectionTypeItem)).setValue(PaxDeviceController.ConnectionType.Bluetooth);
            view.findViewById(R.id.discoverBluetoothButton).performClick();
            SignedInApp.idleUntil(() -> page(com.velmeren.UI.Shared.Components.Bluetooth.BluetoothDevicesFragment.class) != null && page(com.velmeren.UI.Shared.Components.Bluetooth.BluetoothDevicesFragment.class).getView() != null);
            android.bluetooth.BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(reader).setName("Card reader");
            // A device-found broadcast carries the device in EXTRA_DEVICE, as Android sends during
            // discovery; it is sent only after the list page's view exists.
            RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, reader));
            ListView devices = page(com.velmeren.UI.Shared.Components.Bluetooth.BluetoothDevicesFragment.class).getView().findViewById(R.id.listView);
            // Waits for exactly one row, so the found device is listed once.
            SignedInApp.idleUntil(() -> devices.getChildCount() == 1);
            // The row's texts are its name and its address, each followed by a line break.
            assertEquals("Card reader\n00:11:22:33:44:55\n", SignedInApp.texts(devices));
            mApp.screenshot("bluetooth_devices");
            dismissAlerts();
        } finally {
            DeviceManager.closePeripherals();
        }

        // The company from usePax is switched to another provider after the PIN pad's peripherals
        // were closed.
        company.creditCardProvider = DBCompany.MerchantType.SumUpTerminal.getProviderId();
        company.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64("SUT:software-1", "ENCRYPTION_KEY_PLACEHOLDER");
        company.save();
        // The same device row is opened again, cast only to Fragment since the page's class is not
        // assumed for this provider.
        View tapTerminal = ((Fragment) openDevicePage(PeripheralDevicesSettingsSubPage.PinPad)).getView();
        assertEquals("Test connection", ((Button) tapTerminal.findViewById(R.id.testConnectionButton)).getText().toString());
        mApp.screenshot("sumup_settings");
    }
}
