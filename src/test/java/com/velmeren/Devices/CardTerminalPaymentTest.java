/*
 * Drives a card sale through the register's terminal page from start to finish. Each test saves a
 * currency and a company row whose card provider and encrypted merchant id pick the terminal,
 * builds an order, and attaches a PinPadPaymentFragment wired to a recording listener. It then
 * polls the main looper until the page reports a payment or an error. The listener's two fields
 * carry the outcome to the assertions, and JUnit builds a fresh instance per test, so both start
 * null each time. tearDown closes devices, clears tax caches, resets the company id and disposes
 * the database so the next setUp reconnects anew.
 */
package com.velmeren.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.fenvevo.tapi.sdk.data.model.Item;
import com.pax.poslink.PosLink;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Card payments on the terminal the company's card settings select (PAX, or the tap SDK): the
 * register's terminal page (PinPadPaymentFragment) takes DeviceManager's payment device, runs the
 * sale on the SDK stand-in and hands the approved payment to the payments list, or shows the
 * terminal's error.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTerminalPaymentTest {

    /**
     * The payment the page hands back when it finishes; it stays null when the sale fails or never
     * completes, which the decline and no-terminal tests assert.
     */
    private DBPayment mPayment;
    /**
     * The message from the page's error callback, kept apart from the text the page shows in its
     * own error view (read by shownError).
     */
    private String mPageError;

    /**
     * Only the finish and error callbacks record anything; a sale that ends through tips, charity,
     * cancel, retry or completion leaves both fields null, and the polling loop then runs to its
     * limit.
     */
    private final PaymentMethodPageFragment.EventListener mPaymentsList = new PaymentMethodPageFragment.EventListener() {
        public void onTipsReceived(double tipAmount) { }
        public void onCharityReceived(double amount) { }
        public void onPaymentMethodPageCompletedPayments() { }
        public void onPaymentMethodPageCancelledPayment(DBPayment payment) { }
        public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean confirmed) { mPayment = payment; }
        public void onPaymentMethodPagePaymentError(String message) { mPageError = message; }
        public void onPaymentMethodPagePaymentRetry() { }
    };

    @Before
    public void setUp() {
        DBManager.connectToCompanyDB(0);
        // The terminal address is set for company 0 too, so the no-terminal case fails for lack of
        // a card provider, not of an address.
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Closes the devices DeviceManager opened for the page before the database they were
        // configured from is disposed.
        DeviceManager.closePeripherals();
        // The tax caches are cleared so rates saved in the tap-terminal tax test cannot reach a
        // later test.
        DBTax.clearCache();
        DBTaxCategory.clearCache();
        UserSession.getInstance().setCurrentCompanyId(0);
        // Disposed last, after the company id is reset, so the next setUp connects to a fresh
        // company database.
        ActiveAndroid.dispose();
    }

    // The company's card settings as the server sends them (PAX with a merchant id), and the
    // terminal's address as the pin pad settings page keeps it for the company.
    private static void selectPaxInTheCompanySettings() {
        selectInTheCompanySettings(DBCompany.MerchantType.PAX, "PX:merchant:1");
    }

    /**
     * Saves currency 1 (USD) and company 1 pointing at it, with the provider id and the merchant
     * id encrypted with AES-256 and Base64-encoded as the company row holds it, then makes company
     * 1 current.
     */
    private static void selectInTheCompanySettings(DBCompany.MerchantType provider, String merchantId) {
        DBCurrency dollar = new DBCurrency();
        dollar.id = 1;
        dollar.currencyCode = "USD";
        dollar.save();
        DBCompany company = new DBCompany();
        company.id = 1;
        company.currencyId = 1;
        company.creditCardProvider = provider.getProviderId();
        company.encryptedCreditCardMerchantId = CryptographyManager.aes256EncryptToBase64(merchantId, "ENCRYPTION_KEY_PLACEHOLDER");
        company.save();
        UserSession.getInstance().setCurrentCompanyId(1);
        // Set again now that company 1 is current, because setUp stored it while company 0 was.
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
    }

    /**
     * Builds a one-line order of the given amount, attaches the page to a new activity and waits
     * for the outcome; the page is returned so callers can read its error view.
     */
    private PinPadPaymentFragment payOnTheTerminal(double amount) throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem item = new DBOrderItem();
        item.name = "Espresso";
        item.quantity = 1;
        item.price = amount;
        item.total = amount;
        order.addItem(item, false);

        PinPadPaymentFragment page = new PinPadPaymentFragment();
        // The requested amount and the rest to pay are both the full order amount, so the terminal
        // is asked for the whole sale, e.g. 12.34 in the PAX test.
        page.setOrder(order);
        page.setPaymentMethod(PaymentMethod.getPaymentMethodWithType(PaymentMethod.Type.CreditCard));
        page.setRequestedPaymentAmount(amount);
        page.setRestToPay(amount);
        page.setListener(mPaymentsList);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the page synchronously, so its view exists when shownError reads it
        // in the loop condition.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Waits at most about 5 seconds (100 passes of 50 ms), running queued main-thread work
        // each pass, and stops as soon as a payment, an error callback or shown error text
        // appears.
        for (int i = 0; i < 100 && mPayment == null && mPageError == null && shownError(page).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle flushes work posted after the last check, such as the text of the error
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * An empty string means the page shows no error yet.
     */
    private static String shownError(PinPadPaymentFragment page) {
        return ((TextView) page.getView().findViewById(R.id.errorMessageTextView)).getText().toString();
    }

    @Test
    public void cardSaleOnTheTerminalRecordsTheApprovedAmount() throws Exception {
        selectPaxInTheCompanySettings();

        payOnTheTerminal(12.34);

        assertNotNull("no payment came back from the terminal", mPayment);
        // The approved amount must match the requested 12.34 to within 0.001.
        assertEquals(12.34, mPayment.getApprovedAmount(), 0.001);
        // Passing the payment's toString as the message prints the payment when the masked card
        // number check fails.
        assertTrue(mPayment.toString(), mPayment.getPaymentTransactionInfo().mMaskedPan.endsWith("4111"));
    }

    // The tap terminal (SumUp's SDK) as the register starts it once the company selects it.
    @Test
    public void cardSaleOnTheTapTerminalRecordsTheApprovedAmount() throws Exception {
        selectInTheCompanySettings(DBCompany.MerchantType.SumUpTerminal, "SUT:software-1");
        // The terminal id is saved before start so the manager finds it when it starts.
        Settings.putString(SumUpManager.SUMUP_TERMINAL_ID_KEY, "terminal-1");
        SumUpManager.start(RuntimeEnvironment.getApplication());
        try {
            payOnTheTerminal(7.50);
        } finally {
            // Stopped in finally so a failed sale does not leave the manager running into the next
            // test.
            SumUpManager.stop();
        }

        assertNotNull("no payment came back from the tap terminal", mPayment);
        assertEquals(7.50, mPayment.getApprovedAmount(), 0.001);
    }

    // The cart's lines as the register sends them to the tap terminal: each line carries its tax
    // rate in hundredths of a percent (8.25% as 825), not the product's cost.
    @Test
    public void theTapTerminalGetsEachLinesTaxRate() throws Exception {
        selectInTheCompanySettings(DBCompany.MerchantType.SumUpTerminal, "SUT:software-1");
        DBTaxCategory category = new DBTaxCategory();
        category.id = 1;
        category.saveWithoutRelations();
        DBTax tax = new DBTax();
        tax.id = 1;
        tax.name = "Sales tax";
        // An 8.25% percentage tax on the 4.00 sandwich is 0.33, which the line reports as 33 in
        // cents.
        tax.rate = 8.25;
        tax.isTaxPercentage = true;
        tax.taxCategoryId = 1;
        tax.saveWithoutRelations();
        DBProductService sandwich = new DBProductService();
        sandwich.id = 1;
        sandwich.name = "Sandwich";
        sandwich.price = 4.00;
        // The cost differs from the price: 8.25% of 1.50 would give 12, not 33.
        sandwich.cost = 1.50;
        sandwich.taxCategoryId = 1;
        sandwich.saveWithoutRelations();
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(sandwich, true);

        // The order model is built straight from the order, with no page; its first item is the
        // sandwich line.
        Item line = SumUpManager.inProgressOrderModelFrom(order).getItems().get(0);

        assertEquals(33, line.getTotalItemTaxAmount());
        assertEquals(825, line.getTaxPercentage());
    }

    @Test
    public void declinedSaleShowsTheTerminalErrorAndRecordsNoPayment() throws Exception {
        selectPaxInTheCompanySettings();
        // The next sale is answered with a decline carrying the text DECLINED, which must reach
        // both the listener and the page's error view.
        PosLink.declineNextTransaction("DECLINED");

        PinPadPaymentFragment page = payOnTheTerminal(5.00);

        assertNull(mPayment);
        assertTrue(mPageError, mPageError.contains("DECLINED"));
        assertTrue(shownError(page).contains("DECLINED"));
    }

    @Test
    public void withNoTerminalSetUpThePageShowsProcessingUnavailable() throws Exception {
        // No company settings are saved here, so company 0 has no card provider and the page
        // cannot pick a terminal.
        PinPadPaymentFragment page = payOnTheTerminal(5.00);

        assertNull(mPayment);
        assertEquals("Credit card payment processing unavailable", shownError(page));
    }
}
