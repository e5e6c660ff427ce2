/*
 * Base for payment terminal drivers. Subclasses implement connect, disconnect and the sale, refund
 * and void requests, and report progress through setAccountStatus, setDeviceStatus and the
 * listener's completion callbacks. Activation stores the merchant credentials and runs
 * initializeAccount, which by default marks the account INITIALIZED at once. Each instance keeps
 * its account and device status, allowed card type, payment context and retry flag, while one
 * static FileLogger is shared by all instances. The defaults here report operations as
 * unsupported, refuse cancellation with an alert and accept any credentials.
 */
package com.velmeren.Devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.LocalizationManager;

import org.json.JSONObject;

public abstract class PaymentDeviceController {
    public static final int DEFAULT_PIN_PAD_TIMEOUT = 60;
    public static final int DEFAULT_PIN_PAD_OPERATION_TIMEOUT = 20;
    public static final String PIN_PAD_TIMEOUT = "PAX_PINPAD_TIMEOUT_KEY";
    public static final String PIN_PAD_OPERATION_TIMEOUT = "PAX_PINPAD_OPERATION_TIMEOUT_KEY";
    public static final String GIFT_CARD_SUPPORT_KEY = "GIFT_CARD_SUPPORT_KEY";
    public static final int PIN_PAD_MAX_LINE_LENGTH = 30;

    /**
     * Each card type carries an upper-case code string, read through getCode.
     */
    public enum CardType {
        Credit("CREDIT"),
        Debit("DEBIT"),
        Gift("GIFT"),
        Ebt("EBT");

        private final String mCode;

        public String getCode() {
            return mCode;
        }

        private CardType(String code) {
            mCode = code;
        }
    }

    public enum AccountStatus {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ERROR,
    }

    public enum DeviceStatus {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        PROGRESS,
        ERROR,
        ALERT,
    }

    public enum DeviceOperation {
        DEVICE_CHECK,
        BATCH_CLOSE,
        TIP_REQUEST,
        DISPLAY_MESSAGE,
        GIFT_CARD_ACTIVATE,
        GIFT_CARD_DEACTIVATE,
        GIFT_CARD_BALANCE,
        FORCE_AUTH,
        ADJUST_TIP,
        TOKENIZE,
        VOID_RETURN,
        PRINT,
        READ_CARD_INFO;

        public static class TokenizationParams {
            public DBCustomer customer;
            public boolean isManualEntry;

            public TokenizationParams(DBCustomer customer, boolean isManualEntry) {
                this.customer = customer;
                this.isManualEntry = isManualEntry;
            }
        }
    }

    public static class ActivationFailedException extends Exception {}

    public static class TipAdjustOperationRequest {
        public String transactionId;
        public int newTipAmount;
    }

    public interface PaymentDeviceListener {
        void onAccountStatusChanged(AccountStatus accountStatus, String statusMessage);
        void onDeviceStatusChanged(DeviceStatus deviceStatus, String statusMessage);
        void onOperationCompleted(boolean success, String errorMessage, Object result);
        void onOperationCanceled(boolean success);
        void onTransactionCompleted(TransactionInfo transactionInfo, String errorMessage);
        void onTransactionRecovered(TransactionInfo transactionInfo, DBCustomer customer);
        void onTransactionSignatureRequested(TransactionReceiptData receiptData, boolean promptUser);
    }

    /**
     * Shared by every controller; PaymentDevice's constructor replaces it, and log writes nothing
     * while it is null.
     */
    private static FileLogger sFileLogger;

    private PaymentMethod mPaymentMethod;
    private PaymentContext mPaymentContext;

    protected AccountStatus mAccountStatus = AccountStatus.NOT_INITIALIZED;
    protected DeviceStatus mDeviceStatus = DeviceStatus.NOT_INITIALIZED;
    protected String mMerchantId;
    protected String mMerchantPassword;
    protected boolean mGratuitySupported = false;
    /**
     * Set true on activation and whenever company data changes.
     */
    protected boolean mCredentialsChanged = false;
    protected PaymentDeviceListener mDeviceListener;
    protected TransactionReceiptData mReceiptData;

    private boolean mIsRetryNeeded = false;
    /**
     * Null means no restriction; getCardTypeForCurrentRequest then falls back to Credit.
     */
    private CardType mAllowedCardType = null;

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod pm) {
        mPaymentMethod = pm;
    }

    public CardType getAllowedCardType() {
        return mAllowedCardType;
    }

    public void setAllowedCardType(CardType cardType) {
        mAllowedCardType = cardType;
    }

    protected CardType getCardTypeForCurrentRequest() {
        if (getAllowedCardType() != null) {
            return getAllowedCardType();
        }

        return CardType.Credit;
    }

    public Context getApplicationContext() {
        return ICDevice.getApplicationContext();
    }

    protected PaymentContext getPaymentContext() {
        return mPaymentContext;
    }

    protected void setPaymentContext(PaymentContext ctx) {
        mPaymentContext = ctx;
    }

    public static FileLogger getFileLogger() {
        return sFileLogger;
    }

    public static void setFileLogger(FileLogger fileLogger) {
        sFileLogger = fileLogger;
    }

    /**
     * Broadcast event listeners
     */

    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        // Closing the session deactivates, which sets the account NOT_INITIALIZED so the next
        // activation runs again; any exception from it is caught.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                deactivate();
            } catch (Exception e) {
                
            }
        }
    };

    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCredentialsChanged = true;
        }
    };

    /**
     * Each instance registers both receivers when it is created.
     */
    public PaymentDeviceController() {
        BroadcastManager.observeBroadcast(true, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(true, "SESSION_CLOSE_EVENT", mSessionCloseReceiver);
    }

    public void setDeviceListener(PaymentDeviceListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    protected void setAccountStatus(AccountStatus accountStatus, String statusMessage){
        mAccountStatus = accountStatus;

        if(mDeviceListener != null){
            mDeviceListener.onAccountStatusChanged(accountStatus, statusMessage);
        }
    }

    protected String getLocalizedString(int resourceId){
        return LocalizationManager.getString(resourceId);
    }

    protected void setDeviceStatus(DeviceStatus deviceStatus, String statusMessage){
        // ALERT is forwarded to the listener but not stored, so a passing alert does not replace
        // the current device status.
        if(deviceStatus != DeviceStatus.ALERT){
            mDeviceStatus = deviceStatus;
        }

        if(mDeviceListener != null){
            mDeviceListener.onDeviceStatusChanged(deviceStatus, statusMessage);
        }
    }

    public void activate(Context context) throws ActivationFailedException {
        this.activateWithCredentials(null, null, context, false);
    }

    public void activateWithCredentials(String merchantId, String merchantPassword, Context context, boolean gratuitySupported) throws ActivationFailedException {
        // Only a NOT_INITIALIZED or ERROR account is activated; while INITIALIZING or INITIALIZED,
        // the call keeps the old credentials and does nothing.
        if (mAccountStatus == AccountStatus.NOT_INITIALIZED || mAccountStatus == AccountStatus.ERROR) {
            mMerchantId = merchantId;
            mMerchantPassword = merchantPassword;
            mGratuitySupported = gratuitySupported;
            mCredentialsChanged = true;

            this.initializeAccount();
        }
    }

    /**
     * Returning to NOT_INITIALIZED re-enables activateWithCredentials.
     */
    public void deactivate(){
        setAccountStatus(AccountStatus.NOT_INITIALIZED, getLocalizedString(R.string.pinpad_account_not_initialized));
    }

    public void deauthorize(Callback<Object> callback) {
        // needs to be overridden in subclasses to properly implement deauthorization for supported payment devices
        if (callback != null) {
            // By default this reports success with a null result.
            callback.onSuccess(null);
        }
    }

    /**
     * Synchronized on the class, so log calls from different threads or instances are serialized
     * on the shared logger.
     */
    protected static synchronized void log(String logtag, String message) {
        FileLogger fl = getFileLogger();
        if (fl == null) return;

        fl.log(logtag, message);
    }

    public abstract void connect();

    public abstract void disconnect();

    /**
     * Subclasses may return an asset name, without the .json extension, for a JSON object mapping
     * error codes to reasons.
     */
    protected String getResponseCodesJsonFileName() {
        return null;
    }

    /**
     * E.g. message "Declined" with code "05" gives "Declined, error code: 05.", plus " \nReason:
     * X." when the JSON maps "05" to X; without a code it gives "Declined."; a null message uses
     * the localized unknown-error text.
     */
    protected String formattedErrorMessage(String message, String errorCode) {
        if (message == null) {
            message = getLocalizedString(R.string.error_unknown);
        }

        if (!TextUtils.isEmpty(errorCode)) {
            String errorDetails = null;

            if (!TextUtils.isEmpty(getResponseCodesJsonFileName())) {
                JSONObject responseCodes = AssetManager.loadJSONObject(getResponseCodesJsonFileName() + ".json");
                if (responseCodes != null) {
                    errorDetails = responseCodes.optString(errorCode, null);
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s, error code: %s.", message, errorCode));

            if (!TextUtils.isEmpty(errorDetails)) {
                sb.append(String.format(" \nReason: %s.", errorDetails));
            }

            return sb.toString();
        }

        if (!message.endsWith(".")) {
            message += ".";
        }
        return message;
    }

    protected String formattedErrorMessage(String message, int errorCode) {
        String code = null;
        // Zero and negative codes count as no code, e.g. 0 yields only the message with a trailing
        // period.
        if (errorCode > 0) {
            code = String.valueOf(errorCode);
        }
        return formattedErrorMessage(message, code);
    }

    public abstract void beginRefundWithAmount(int amount, String transactionId);

    public void beginRefundWithAmount(int amount, TransactionInfo originalTransactionInfo) {
        // A null original gives a null transaction id to the subclass.
        String transactionId = originalTransactionInfo != null ? originalTransactionInfo.mTransactionId : null;
        this.beginRefundWithAmount(amount, transactionId);
    }

    public void beginVoidWithAmount(int amount, TransactionInfo originalTransactionInfo) {
        String transactionId = originalTransactionInfo != null ? originalTransactionInfo.mTransactionId : null;
        this.beginVoidWithAmount(amount, transactionId);
    }

    public abstract void beginVoidWithAmount(int amount, String transactionId);

    public abstract void beginSaleWithAmount(int amount);

    public void clearTransactionData() {
        mReceiptData = null;
    }

    public void setRetryNeeded(boolean needed){
        mIsRetryNeeded = needed;
    }

    public boolean isRetryNeeded(){
        return mIsRetryNeeded;
    }

    /**
     * False by default, so performOperation reports the operation as not supported.
     */
    public boolean isOperationSupported(DeviceOperation operation) {
        return false;
    }

    public void performOperation(DeviceOperation operation, Object params) {
        if (mDeviceListener == null) return;

        // An operation that claims support but is not overridden gets the not-implemented text;
        // either way this default reports failure.
        int stringId = isOperationSupported(operation) ? R.string.pinpad_operation_not_implemented : R.string.pinpad_operation_not_supported;

        String errorMessage = getLocalizedString(stringId);

        mDeviceListener.onOperationCompleted(false, errorMessage, null);
    }

    public void cancelTransaction(){
        // Cancellation is refused by default with an ALERT, which PaymentDevice shows immediately,
        // and the stored status is left unchanged.
        setDeviceStatus(DeviceStatus.ALERT, getLocalizedString(R.string.pinpad_processing_cannot_cancel));
    }

    public void cancelOperation(DeviceOperation operation) {
        cancelTransaction();

        if (mDeviceListener == null) return;

        // Reported as not cancelled.
        mDeviceListener.onOperationCanceled(false);
    }

    public void acceptSignature(String hexSignature, TransactionReceiptData receiptData) {
        // not supported by default, needs to be overridden in subclasses for those that support and require it
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * By default any credentials are accepted by calling back with true.
     */
    protected void validateCredentials(Callback<Boolean> callback) {
        // needs to be overridden in subclasses to validate credentials if supported or required

        callback.onSuccess(true);
    }

    /**
     * By default this completes at once: setting INITIALIZED notifies the listener, and
     * PaymentDevice answers that by calling connect.
     */
    protected void initializeAccount() {
        // needs to be overridden in subclasses to initialize account if supported or required
        setAccountStatus(AccountStatus.INITIALIZED, getLocalizedString(R.string.pinpad_account_initialized));
    }
}
