/*
 * Drives a PAX terminal through POSLink for sales, refunds, voids, batch close and device check.
 * Each request builds a fresh PosLink from createCommSetting. That reads the connection type,
 * cached statically after the first read from Settings, and the address, port and timeout from
 * Settings. connect and disconnect only report statuses, and the terminal is contacted per
 * request. Payment results reach the listener on the background thread, operation results on the
 * UI thread, and a failed ProcessTrans on a payment becomes an ERROR status instead.
 */
package com.velmeren.Devices.PAX;

import android.text.TextUtils;

import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A PAX terminal reached through POSLink: over the network (IP and port from the pin pad
 * settings), Bluetooth, USB, or the terminal the app runs on. Each request runs on a background
 * thread and its answer comes back through the device listener.
 */
public class PaxDeviceController extends PaymentDeviceController {

    private static final String TAG = "PAX";
    private static final String CONNECTION_TYPE_KEY = "PAX_CONNECTION_TYPE_KEY";
    private static final String LINE_ITEMS_DISPLAY_KEY = "POLE_DISPLAY_KEY";
    /**
     * The result code treated as approved, for payments and for both operations.
     */
    private static final String APPROVED = "000000";
    /**
     * PinPadSocketClient reads the port by this same literal key with the same default, so the key
     * and the default must change together in both places.
     */
    private static final String PIN_PAD_PORT_KEY = "PAX_PINPAD_PORT_KEY";

    /**
     * Each constant carries its POSLink comm type. Its name is what setConnectionType saves and
     * getConnectionType reads back with valueOf, so renaming a constant makes saved choices fall
     * back to the default.
     */
    public enum ConnectionType {
        LAN(CommSetting.TCP),
        Bluetooth(CommSetting.BT),
        USB(CommSetting.USB),
        Standalone(CommSetting.AIDL);

        private final String mCommType;

        ConnectionType(String commType) {
            mCommType = commType;
        }

        public String getCommType() {
            return mCommType;
        }

        // The app runs on the terminal itself.
        public boolean isStandaloneType() {
            return this == Standalone;
        }

        /**
         * Standalone is offered only when the app runs on a PAX smart POS terminal.
         */
        public static List<ConnectionType> getAllAvailable() {
            return ICDevice.isPaxSmartPosTerminal() ? Arrays.asList(values()) : Arrays.asList(LAN, Bluetooth, USB);
        }
    }

    public enum RecoveryMethod {
        None("None"),
        SerialNumber("Serial number");

        private final String mName;

        RecoveryMethod(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Any unknown name, including null, yields None.
         */
        public static RecoveryMethod withName(String name) {
            for (RecoveryMethod method : values()) {
                if (method.mName.equals(name)) {
                    return method;
                }
            }
            return None;
        }

        public static List<String> getAllAvailable() {
            List<String> names = new ArrayList<>();
            for (RecoveryMethod method : values()) {
                names.add(method.mName);
            }
            return names;
        }
    }

    /**
     * This cache is read by getConnectionType; after resetConnectionTypeCache, the next call reads
     * Settings again.
     */
    private static ConnectionType sConnectionType;

    public static synchronized void resetConnectionTypeCache() {
        sConnectionType = null;
    }

    // A saved choice wins; otherwise the terminal the app runs on, or the network.
    public static synchronized ConnectionType getConnectionType() {
        if (sConnectionType == null) {
            String saved = Settings.getString(CONNECTION_TYPE_KEY);
            try {
                // An empty saved value, or one naming no constant such as "WiFi", throws or yields
                // null here, and the device-based default is used.
                sConnectionType = TextUtils.isEmpty(saved) ? null : ConnectionType.valueOf(saved);
            } catch (IllegalArgumentException e) {
                sConnectionType = null;
            }
            if (sConnectionType == null) {
                sConnectionType = ICDevice.isPaxSmartPosTerminal() ? ConnectionType.Standalone : ConnectionType.LAN;
            }
        }
        return sConnectionType;
    }

    public static synchronized void setConnectionType(ConnectionType connectionType) {
        Settings.putString(CONNECTION_TYPE_KEY, connectionType.name());
        sConnectionType = connectionType;
    }

    public static void setLineItemsDisplayEnabled(boolean enabled) {
        Settings.putBool(LINE_ITEMS_DISPLAY_KEY, enabled);
    }

    private CommSetting createCommSetting() {
        ConnectionType connectionType = getConnectionType();
        CommSetting commSetting = new CommSetting();
        commSetting.setType(connectionType.getCommType());
        // For Bluetooth the MAC address goes into the destination IP field; every other type,
        // Standalone and USB included, gets the saved IP address.
        if (connectionType == ConnectionType.Bluetooth) {
            commSetting.setDestIP(Settings.getString("BT_DEVICE_MAC_ADDRESS_KEY"));
        } else {
            commSetting.setDestIP(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
        }
        // The port defaults to 10009 when none is saved. The timeout setting is in seconds and is
        // sent in milliseconds, so 60 becomes "60000".
        commSetting.setDestPort(String.valueOf(Settings.getInt(PIN_PAD_PORT_KEY, 10009)));
        commSetting.setTimeOut(String.valueOf(Settings.getInt(PIN_PAD_TIMEOUT, DEFAULT_PIN_PAD_TIMEOUT) * 1000));
        return commSetting;
    }

    private PosLink createPosLink() {
        PosLink posLink = new PosLink(getApplicationContext());
        posLink.SetCommSetting(createCommSetting());
        return posLink;
    }

    @Override
    public void connect() {
        // Both statuses are reported at once without contacting the terminal; a bad address only
        // shows up when a request runs.
        setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
        setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
    }

    @Override
    public void disconnect() {
        setDeviceStatus(DeviceStatus.DISCONNECTED, null);
    }

    @Override
    public boolean isOperationSupported(DeviceOperation operation) {
        // Only these two operations are handled here; all others go to the base class in
        // performOperation.
        return operation == DeviceOperation.DEVICE_CHECK || operation == DeviceOperation.BATCH_CLOSE;
    }

    @Override
    public void beginSaleWithAmount(int amount) {
        // The amount is in cents, as the log line in runPayment shows.
        runPayment("SALE", amount, null);
    }

    @Override
    public void beginRefundWithAmount(int amount, String transactionId) {
        runPayment("RETURN", amount, transactionId);
    }

    @Override
    public void beginVoidWithAmount(int amount, String transactionId) {
        runPayment("VOID", amount, transactionId);
    }

    private void runPayment(final String transType, final int amount, final String originalTransactionId) {
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing));
        ThreadsHelper.runOnBackground("PAX:" + transType, () -> {
            PosLink posLink = createPosLink();
            PaymentRequest request = new PaymentRequest();
            // The tender type follows the card type chosen for the current request.
            request.TenderType = request.ParseTenderType(getCardTypeForCurrentRequest().getCode());
            request.TransType = request.ParseTransType(transType);
            request.Amount = String.valueOf(amount);
            // Without a payment context or its reference number, "1" is sent as the ECR reference.
            request.ECRRefNum = getPaymentContext() != null && getPaymentContext().getUserTransactionRefNum() != null
                    ? getPaymentContext().getUserTransactionRefNum() : "1";
            if (originalTransactionId != null) {
                request.OrigRefNum = originalTransactionId;
            }
            // A tip is added only to a sale, and only when it is positive.
            if (getPaymentContext() != null && getPaymentContext().getTipAmount() > 0 && "SALE".equals(transType)) {
                request.TipAmt = String.valueOf(getPaymentContext().getTipAmount());
            }
            posLink.PaymentRequest = request;
            log(TAG, String.format("%s %s cents", transType, amount));

            ProcessTransResult result = posLink.ProcessTrans();
            // When the terminal cannot be reached or the exchange fails, only an ERROR status is
            // set, and onTransactionCompleted is not called.
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                setDeviceStatus(DeviceStatus.ERROR, formattedErrorMessage(result.Msg, null));
                return;
            }

            PaymentResponse response = posLink.PaymentResponse;
            TransactionInfo transactionInfo = new TransactionInfo();
            // Only the exact code "000000" counts as success; any other code turns into an error
            // message built from the result text and code.
            transactionInfo.mIsSuccessful = APPROVED.equals(response.ResultCode);
            transactionInfo.mResultMessage = response.ResultTxt;
            transactionInfo.mRawResponse = String.format("%s %s", response.ResultCode, response.ResultTxt);
            String error = null;
            if (transactionInfo.mIsSuccessful) {
                // The terminal's approved amount is in cents and falls back to the requested
                // amount when empty; "1250" becomes 12.50.
                long approvedCents = TextUtils.isEmpty(response.ApprovedAmount) ? amount : Long.parseLong(response.ApprovedAmount);
                transactionInfo.mApprovedAmount = Money.roundToCents(approvedCents / 100.0);
                transactionInfo.mTransactionId = response.RefNum;
                transactionInfo.mAuthorizationCode = response.AuthCode;
                // The number shown is twelve X characters followed by the terminal's
                // BogusAccountNum.
                transactionInfo.mMaskedPan = "XXXXXXXXXXXX" + response.BogusAccountNum;
                transactionInfo.mCardType = response.CardType;
                transactionInfo.mTransactionTimestamp = response.Timestamp;
            } else {
                error = formattedErrorMessage(response.ResultTxt, response.ResultCode);
            }
            log(TAG, String.format("%s result: %s", transType, transactionInfo.mRawResponse));
            // The listener is called here on the background thread, unlike in performOperation.
            if (mDeviceListener != null) {
                mDeviceListener.onTransactionCompleted(transactionInfo, error);
            }
        });
    }

    @Override
    public void performOperation(final DeviceOperation operation, Object params) {
        // Unsupported operations are passed to the base class, which decides how to answer.
        if (!isOperationSupported(operation)) {
            super.performOperation(operation, params);
            return;
        }
        ThreadsHelper.runOnBackground("PAX:" + operation, () -> {
            PosLink posLink = createPosLink();
            // BATCH_CLOSE sends a BATCHCLOSE batch request; DEVICE_CHECK sends a manage INIT
            // request.
            if (operation == DeviceOperation.BATCH_CLOSE) {
                BatchRequest request = new BatchRequest();
                request.TransType = request.ParseTransType("BATCHCLOSE");
                posLink.BatchRequest = request;
            } else {
                ManageRequest request = new ManageRequest();
                request.TransType = request.ParseTransType("INIT");
                posLink.ManageRequest = request;
            }
            ProcessTransResult result = posLink.ProcessTrans();
            boolean success = result.Code == ProcessTransResult.ProcessTransResultCode.OK;
            // The terminal's result code is read only after a successful exchange, and success
            // then also needs that code to be approved. For example, an OK exchange with code
            // "000100" fails, with an error built from result.Msg and "000100".
            String resultCode = success ? (operation == DeviceOperation.BATCH_CLOSE ? posLink.BatchResponse.ResultCode : posLink.ManageResponse.ResultCode) : null;
            success &= APPROVED.equals(resultCode);
            String error = success ? null : formattedErrorMessage(result.Msg, resultCode);
            // The response object is passed to the listener only on success.
            Object response = operation == DeviceOperation.BATCH_CLOSE ? posLink.BatchResponse : posLink.ManageResponse;
            // The pages that ask for an operation show its answer: it is told on the UI thread.
            final boolean succeeded = success;
            ThreadsHelper.runOnUiThread(() -> {
                if (mDeviceListener != null) {
                    mDeviceListener.onOperationCompleted(succeeded, error, succeeded ? response : null);
                }
            });
        });
    }
}
