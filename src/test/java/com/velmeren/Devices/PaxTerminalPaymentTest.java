package com.velmeren.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.PosLink;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Helpers.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A card sale on the PAX terminal path: the device connects, sends the sale in cents and
 * reports what the terminal answered through its transaction listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PaxTerminalPaymentTest {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private TransactionInfo mCompleted;
    private String mError;

    private final PaymentDevice.PinPadTransactionListener mListener = new PaymentDevice.PinPadTransactionListener() {
        public void onPinPadConnected() { }
        public void onPinPadDisconnected() { }
        public void onPinPadError(String message) { mError = message; mDone.countDown(); }
        public void onPinPadReady() { }
        public void onPinPadTransactionCompleted(TransactionInfo transactionInfo) { mCompleted = transactionInfo; mDone.countDown(); }
        public void onPinPadTransactionRecovered(TransactionInfo transactionInfo, DBCustomer customer) { }
        public void onPinPadSignatureRequested() { }
        public void onPinPadMessageReceived(String message, boolean immediate) { }
    };

    @Before
    public void setUp() {
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
    }

    private PaymentDevice connectedTerminal() throws Exception {
        PaymentDevice device = new PaxPaymentDevice(RuntimeEnvironment.getApplication(), "PX:merchant:1", "secret", false);
        device.setTransactionListener(mListener);
        device.connect();
        return device;
    }

    @Test
    public void cardSaleCompletesWithTheApprovedAmount() throws Exception {
        connectedTerminal().beginTransactionWithAmount(12.34);

        assertTrue(mDone.await(5, TimeUnit.SECONDS));
        assertNull(mError);
        assertTrue(mCompleted.mIsSuccessful);
        assertEquals(12.34, mCompleted.mApprovedAmount, 0.001);
        assertTrue(mCompleted.mMaskedPan.endsWith("4111"));
    }

    @Test
    public void declinedSaleTakesTheErrorPath() throws Exception {
        PosLink.declineNextTransaction("DECLINED");
        connectedTerminal().beginTransactionWithAmount(5.00);

        assertTrue(mDone.await(5, TimeUnit.SECONDS));
        assertNull(mCompleted);
        assertTrue(mError, mError.contains("DECLINED"));
    }

    @Test
    public void terminalWithoutAddressReportsTheConnectionError() throws Exception {
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "");
        connectedTerminal().beginTransactionWithAmount(5.00);

        assertTrue(mDone.await(5, TimeUnit.SECONDS));
        assertNull(mCompleted);
        assertTrue(mError, mError.contains("CONNECT ERROR"));
    }
}
