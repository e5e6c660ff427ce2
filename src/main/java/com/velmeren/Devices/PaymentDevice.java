/*
 * Adapts a PaymentDeviceController to the app's listeners. The controller reports account, device,
 * operation and transaction events through PaymentDeviceListener, and this class turns them into
 * calls on the pin pad transaction, operation and event listeners. A payment needs connect first,
 * which registers this object with the controller. Once the controller reports
 * DeviceStatus.INITIALIZED, the ready flag is set and any pending sale, refund or void is sent.
 * mIsTransactionInProgress blocks a second request until a completion or recovery callback clears
 * it. Subclasses supply the controller through getDeviceController and may override the empty hook
 * methods.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PaymentDevice implements PaymentDeviceController.PaymentDeviceListener {

    /**
     * App-facing callbacks for pin pad state, results and prompts; they are only called while
     * mTransactionListener is set, and disconnect clears it.
     */
    public interface PinPadTransactionListener {
        void onPinPadConnected();
        void onPinPadDisconnected();
        void onPinPadError(String message);
        void onPinPadReady();
        void onPinPadTransactionCompleted(TransactionInfo transactionInfo);
        void onPinPadTransactionRecovered(TransactionInfo transactionInfo, DBCustomer customer);
        void onPinPadSignatureRequested();
        void onPinPadMessageReceived(String message, boolean immediate);
    }

    /**
     * The PinPadOperationListener interface defines an asynchronous callback which must be called
     * when the pin pad operation has been completed
     */
    public interface PinPadOperationListener {
        /**
         * This callback must be called when the pin pad operation has been completed
         * @param success true for a successful operation
         * @param errorMessage error message to be shown if the operation failed
         * @param result response details if available
         */
        void onPinPadOperationCompleted(boolean success, String errorMessage, Object result);
    }

    /**
     * The PinPadEventListener interface defines an asynchronous callback which must be called
     * when a corresponding pin pad event has occurred
     */
    public interface PinPadEventListener {
        /**
         * This callback must be called when the ongoing pin pad operation has been cancelled
         * @param success true for a successful operation
         */
        void onPinPadOperationCanceled(boolean success);
    }

    protected Context mContext;
    protected PinPadTransactionListener mTransactionListener;
    protected PinPadOperationListener mOperationListener;
    protected PinPadEventListener mEventListener;
    /**
     * Set when a sale, refund or void is requested, and cleared on completion, recovery, a zero
     * amount or disconnect; while set, new requests are ignored.
     */
    protected boolean mIsTransactionInProgress;
    /**
     * Set only by a DeviceStatus.INITIALIZED report and cleared by connect and disconnect;
     * processTransaction sends nothing until it is true.
     */
    protected boolean mIsReadyForTransaction;
    /**
     * Signed amount in whole currency units: positive means sale, negative means refund, and zero
     * is rejected by processTransaction.
     */
    protected double mPaymentAmount;
    /**
     * Transaction being refunded or voided; null for a plain sale or a refund made without an
     * original.
     */
    protected TransactionInfo mOriginalTransactionInfo;
    /**
     * Receipt data from the latest signature request, handed back to the controller by
     * confirmSignature.
     */
    protected TransactionReceiptData mReceiptData;

    private PaymentMethod mPaymentMethod;
    private PaymentContext mPaymentContext;

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod pm) {
        mPaymentMethod = pm;
    }

    public void setContext(Context context){
        LogManager.log("Setting payment device context to: %s", context);
        mContext = context;
    }

    public void setPaymentContext(PaymentContext ctx) {
        mPaymentContext = ctx;
    }

    public PaymentDeviceController.CardType getAllowedCardType() {
        PaymentDeviceController deviceController = getDeviceController();
        return deviceController.getAllowedCardType();
    }

    public void setAllowedCardType(PaymentDeviceController.CardType cardType) {
        PaymentDeviceController deviceController = getDeviceController();
        deviceController.setAllowedCardType(cardType);
    }

    public boolean canPrintReceipts() {
        return false;
    }

    public void finishPaymentByReceiptData(DBPayment.PaymentInProgressInfo details, String receiptData) {
        // needs to be overridden in subclasses to optionally implement custom behavior for payments redemption
    }

    /**
     * Returns the controller that every call delegates to; it is first called from this class's
     * constructor, so it must work before the subclass constructor body has run.
     */
    protected abstract PaymentDeviceController getDeviceController();

    public boolean isRetryNeeded(){
        return getDeviceController().isRetryNeeded();
    }

    public void clearSettings(){
        // needs to be overridden in subclasses to optionally implement settings clearing
    }

    /**
     * Always throws, so a device can only be built with a context.
     */
    public PaymentDevice(){
        throw new RuntimeException("Use custom constructor PaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported)");
    }

    /**
     * Passes an empty merchant id and a null password, so the log file name gets an empty merchant
     * part.
     */
    public PaymentDevice(Context context) throws PaymentDeviceController.ActivationFailedException {
        this(context, "", null, false);
    }

    public PaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported) throws PaymentDeviceController.ActivationFailedException {

        mContext = context;

        PaymentDeviceController deviceController = getDeviceController();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String companyId = String.format(Locale.US, "cid%d", UserSession.getInstance().getCurrentCompanyId());
        // Only the part of merchantId before the first colon is used, e.g. merchantId "m1:x" with
        // company id 7 gives "iCR_m1_cid7_" followed by today's yyyy-MM-dd date and ".txt".
        String fileName =  String.format(Locale.US, "iCR_%s_%s_%s.txt", merchantId.split(":")[0], companyId, dateFormat.format(new Date()));

        // The logger is static on the controller class, so each new device replaces the log file
        // for all controllers.
        PaymentDeviceController.setFileLogger(new FileLogger(fileName));

        // An ActivationFailedException propagates out of the constructor; the controller only
        // re-activates when its account is NOT_INITIALIZED or ERROR.
        deviceController.activateWithCredentials(merchantId, merchantPassword, context, gratuitySupported);
    }

    public void setTransactionListener(PinPadTransactionListener transactionListener){
        mTransactionListener = transactionListener;
    }

    public void setOperationListener(PinPadOperationListener operationListener) {
        mOperationListener = operationListener;
    }

    public void setEventListener(PinPadEventListener eventListener) {
        mEventListener = eventListener;
    }

    public void close(){
        PaymentDeviceController deviceController = getDeviceController();
        deviceController.deactivate();
    }

    public boolean isOperationSupported(PaymentDeviceController.DeviceOperation operation){
        PaymentDeviceController deviceController = getDeviceController();
        return deviceController.isOperationSupported(operation);
    }

    public boolean isAvailable() {
        return true;
    }

    public int getPaymentAmountInCents(double amount){
        // The sign is dropped, e.g. -12.50 and 12.50 both give 1250, so the direction of a request
        // is decided from the sign of mPaymentAmount in processTransaction.
        return (int) Money.roundToCents(Math.abs(amount) * 100);
    }

    /**
     * Resets per-transaction state here and in the controller; it runs before each new request so
     * stale receipt data or an old original transaction cannot carry over.
     */
    public void clearTransactionData() {
        mReceiptData = null;
        mOriginalTransactionInfo = null;
        mPaymentAmount = 0;

        PaymentDeviceController deviceController = getDeviceController();
        deviceController.clearTransactionData();
    }

    // Start Device Operation
    public void connect(){
        // Cleared first so no request is sent until the controller reports INITIALIZED again after
        // this connect.
        mIsReadyForTransaction = false;

        // Without a transaction listener nothing is connected, since results would have nowhere to
        // go.
        if(mTransactionListener == null){
            return;
        }

        PaymentDeviceController deviceController = getDeviceController();

        // Registers this object for controller callbacks; disconnect removes it again.
        deviceController.setDeviceListener(this);
        deviceController.setPaymentMethod(getPaymentMethod());
        deviceController.connect();
    }

    public void disconnect(){
        mIsReadyForTransaction = false;
        mIsTransactionInProgress = false;
        clearTransactionData();

        // Listeners are dropped and the controller listener is nulled before the controller
        // disconnects, so any status it reports while disconnecting is not forwarded.
        setTransactionListener(null);
        setOperationListener(null);

        PaymentDeviceController deviceController = getDeviceController();

        deviceController.setDeviceListener(null);
        deviceController.disconnect();
    }

    public void deauthorize(Callback<Object> callback) {
        PaymentDeviceController deviceController = getDeviceController();
        deviceController.deauthorize(callback);
    }

    // Start User Operation
    public void beginTransactionWithAmount(double amount){
        // A request made while another is in progress is dropped without notice.
        if(mIsTransactionInProgress){
            return;
        }

        clearTransactionData();
        mIsTransactionInProgress = true;

        mPaymentAmount = amount;
        // If the device is not yet ready this sends nothing; the request stays pending until the
        // INITIALIZED status calls processTransaction again.
        processTransaction();
    }

    public void voidTransaction(TransactionInfo ti, double paymentAmount) {
        if (mIsTransactionInProgress) {
            return;
        }

        // Marks the caller's TransactionInfo, which processTransaction checks to send a void
        // instead of a refund.
        ti.isVoid = true;

        // Zero means the full approved amount, e.g. an approved 25.00 becomes the void amount.
        if (paymentAmount == 0) {
            paymentAmount = ti.mApprovedAmount;
        }

        returnTransactionById(ti, paymentAmount);
    }

    public void returnTransactionById(TransactionInfo ti, double paymentAmount){
        if(mIsTransactionInProgress){
            return;
        }

        clearTransactionData();
        mIsTransactionInProgress = true;

        mOriginalTransactionInfo = ti;
        mPaymentAmount = paymentAmount;
        processTransaction();
    }

    /**
     * Sends only when a request is in progress and the device is ready; it is called both by the
     * request methods and by the INITIALIZED status, so whichever comes last actually sends.
     */
    protected void processTransaction(){
        if(mTransactionListener == null){
            return;
        }

        if(mIsTransactionInProgress && mIsReadyForTransaction){

            // A zero amount is reported as an error and no request is sent;
            // mIsTransactionInProgress is cleared.
            if(mPaymentAmount == 0){
                mIsTransactionInProgress = false;
                mTransactionListener.onPinPadError(LocalizationManager.getString(R.string.payment_amount_cannot_be_negative));
                return;
            }

            PaymentDeviceController deviceController = getDeviceController();
            deviceController.setPaymentContext(mPaymentContext);

            // Converted to positive cents, e.g. -12.50 becomes 1250 and is sent to
            // beginRefundWithAmount because mPaymentAmount is negative.
            int amount = getPaymentAmountInCents(mPaymentAmount);

            // proceed with a void request
            if (mOriginalTransactionInfo != null && mOriginalTransactionInfo.isVoid) {
                deviceController.beginVoidWithAmount(amount, mOriginalTransactionInfo);
                return;
            }

            mTransactionListener.onPinPadReady();

            // proceed with a sale or refund request
            if (mPaymentAmount > 0) {
                deviceController.beginSaleWithAmount(amount);
            } else {
                // mOriginalTransactionInfo is null for a negative amount started by
                // beginTransactionWithAmount; the controller then receives a null transaction id.
                deviceController.beginRefundWithAmount(amount, mOriginalTransactionInfo);
            }
        }
    }

    public void cancelTransaction(){
        PaymentDeviceController deviceController = getDeviceController();
        deviceController.cancelTransaction();
    }

    public void cancelOperation(PaymentDeviceController.DeviceOperation operation) {
        PaymentDeviceController deviceController = getDeviceController();
        // Re-registers this object, since disconnect may have removed it and the result arrives
        // through onOperationCanceled.
        deviceController.setDeviceListener(this);
        deviceController.cancelOperation(operation);
    }

    public void performOperation(PaymentDeviceController.DeviceOperation operation, Object param) {
        PaymentDeviceController deviceController = getDeviceController();
        // Re-registers this object, since disconnect may have removed it and the result arrives
        // through onOperationCompleted.
        deviceController.setDeviceListener(this);
        deviceController.performOperation(operation, param);
    }

    public void confirmSignature(String hexSignature) {
        PaymentDeviceController deviceController = getDeviceController();
        // Uses the receipt data stored by onTransactionSignatureRequested; it is null if none
        // arrived since the last clearTransactionData.
        deviceController.acceptSignature(hexSignature, mReceiptData);
    }

    @Override
    public void onAccountStatusChanged(PaymentDeviceController.AccountStatus accountStatus, String statusMessage) {
        if(mTransactionListener == null){
            return;
        }

        // An account error stops here, and no connect is attempted.
        if(accountStatus == PaymentDeviceController.AccountStatus.ERROR){
            mTransactionListener.onPinPadError(statusMessage);
            return;
        }

        if(!TextUtils.isEmpty(statusMessage)){
            mTransactionListener.onPinPadMessageReceived(statusMessage, false);
        }

        // Account readiness leads to a device connect; the device's own INITIALIZED status later
        // enables transactions.
        if(accountStatus == PaymentDeviceController.AccountStatus.INITIALIZED){
            PaymentDeviceController deviceController = getDeviceController();
            deviceController.connect();
        }
    }

    @Override
    public void onDeviceStatusChanged(PaymentDeviceController.DeviceStatus deviceStatus, String statusMessage) {
        if(mTransactionListener == null){
            return;
        }

        if(deviceStatus == PaymentDeviceController.DeviceStatus.ERROR){
            mTransactionListener.onPinPadError(statusMessage);
        } else if(deviceStatus == PaymentDeviceController.DeviceStatus.DISCONNECTED){
            // A disconnect is reported both as disconnected and as an error carrying the same
            // message.
            mTransactionListener.onPinPadDisconnected();
            mTransactionListener.onPinPadError(statusMessage);
        } else {
            // ALERT messages are shown immediately and leave readiness unchanged.
            if(deviceStatus == PaymentDeviceController.DeviceStatus.ALERT) {
                if(!TextUtils.isEmpty(statusMessage)){
                    mTransactionListener.onPinPadMessageReceived(statusMessage, true);
                }
            } else {
                if(!TextUtils.isEmpty(statusMessage)){
                    mTransactionListener.onPinPadMessageReceived(statusMessage, false);
                }

                PaymentDeviceController.DeviceStatus oldDeviceStatus = PaymentDeviceController.DeviceStatus.CONNECTING;

                if(deviceStatus == PaymentDeviceController.DeviceStatus.CONNECTED){
                    mTransactionListener.onPinPadConnected();
                }

                // Marks the device ready and sends any request made before it was ready.
                if(deviceStatus == PaymentDeviceController.DeviceStatus.INITIALIZED){
                    mIsReadyForTransaction = true;
                    processTransaction();
                }
            }
        }
    }

    @Override
    public void onOperationCompleted(boolean success, String errorMessage, Object result) {
        if (mOperationListener != null) {
            mOperationListener.onPinPadOperationCompleted(success, errorMessage, result);
        }
    }

    @Override
    public void onOperationCanceled(boolean success) {
        if (mEventListener != null) {
            mEventListener.onPinPadOperationCanceled(success);
        }
    }

    @Override
    public void onTransactionCompleted(TransactionInfo ti, String errorMessage) {
        if (ti == null) {
            if (mTransactionListener != null) {
                String error = "No transaction info received after transaction completed.";
                // A supplied errorMessage replaces the default text.
                if (errorMessage != null) {
                    error = errorMessage;
                }
                mTransactionListener.onPinPadError(error);
            }
            return;
        }

        if (mTransactionListener != null){
            // Refunds and voids may come back without card details; a masked PAN with no digits or
            // an empty card type is taken from the original transaction.
            if (mOriginalTransactionInfo != null) {
                if (TextUtils.isEmpty(LocalizationManager.getNumericString(ti.mMaskedPan))) {
                    ti.mMaskedPan = mOriginalTransactionInfo.mMaskedPan;
                }
                if (TextUtils.isEmpty(ti.mCardType)) {
                    ti.mCardType = mOriginalTransactionInfo.mCardType;
                }
            }

            if (ti.mIsSuccessful) {
                mTransactionListener.onPinPadTransactionCompleted(ti);
            } else {
                // If errorMessage provided use it instead of ti.mResultMessage
                mTransactionListener.onPinPadError(errorMessage != null ? errorMessage : ti.mResultMessage);
            }
        }

        // Cleared whether or not a listener is set, allowing the next request.
        mIsTransactionInProgress = false;
    }

    @Override
    public void onTransactionRecovered(TransactionInfo ti, DBCustomer customer) {
        if(ti == null){
            if(mTransactionListener != null){
                mTransactionListener.onPinPadError("No transaction info received after transaction completed.");
            }

            return;
        }

        if(mTransactionListener != null){
            if(ti.mIsSuccessful){
                mTransactionListener.onPinPadTransactionRecovered(ti, customer);
            } else {
                mTransactionListener.onPinPadError(ti.mResultMessage);
            }
        }

        mIsTransactionInProgress = false;
    }

    @Override
    public void onTransactionSignatureRequested(TransactionReceiptData receiptData, boolean promptUser) {
        // Kept even when the user is not prompted, so a later confirmSignature can still pass it
        // to the controller.
        mReceiptData = receiptData;

        if (promptUser && mTransactionListener != null) {
            mTransactionListener.onPinPadSignatureRequested();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        PaymentDeviceController deviceController = getDeviceController();
        // The base controller ignores activity results unless a subclass overrides
        // onActivityResult.
        deviceController.onActivityResult(requestCode, resultCode, data);
    }
}
