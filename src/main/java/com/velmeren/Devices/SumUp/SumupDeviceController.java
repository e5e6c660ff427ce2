/*
 * Drives card sales, refunds, voids and cancellations through SumUpManager and reports each
 * outcome to the device listener as a TransactionInfo. Every sale is tied to a POS checkout id,
 * which is a random UUID kept per transaction ref num and persisted in settings by
 * CheckoutIdStorage. Because of this, a sale retried for the same ref num first asks SumUpManager
 * whether that checkout already exists before a new one is started. A successful sale drops the
 * stored id, and certain lookup errors also drop it so the retry gets a fresh id. Refunds target
 * either one original transaction id or, when none is given, the credit card payments of the order
 * being returned.
 */
package com.velmeren.Devices.SumUp;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentContext;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.fenvevo.tapi.sdk.domain.model.TransactionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SumupDeviceController extends PaymentDeviceController {
    /**
     * Checkout id of the latest transaction built by startTransaction, shared by all instances;
     * cancelTransaction reads it, and it stays empty until a first start.
     */
    private static String sCurrentPosCheckoutId = "";
    public static final String TAG = "SUMUP_DEVICE";
    /**
     * Key added to the sale response map so the raw response stored on TransactionInfo records the
     * POS checkout id.
     */
    public static final String SUMUP_POS_CHECKOUT_ID_KEY = "sumupPosCheckoutID";
    /**
     * Response key whose Boolean value is copied into TransactionInfo.mIsOffline.
     */
    public static final String SUMUP_DEFERRED_KEY = "deferred";
    /**
     * Static, so every controller shares one store, loaded from settings when the class is
     * initialized.
     */
    private static final CheckoutIdStorage sCheckoutIdStorage = new CheckoutIdStorage();

    @Override
    public void connect() {
        // No pairing happens here: the device is reported connected and then initialized at once,
        // in that order.
        setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
        setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
    }

    @Override
    public void disconnect() { }

    /**
     * True when an id was stored earlier for this ref num, meaning an earlier sale attempt may
     * already exist on the service side.
     */
    private boolean isCheckoutIdRegistered(String refNum) {
        return sCheckoutIdStorage.get(refNum) != null;
    }

    /**
     * Returns the stored id or creates, persists and returns a random UUID, so repeated calls for
     * one ref num give the same id until it is removed.
     */
    public String checkoutIdFromRefNum(String refNum) {
        String currentPosCheckoutId = sCheckoutIdStorage.get(refNum);

        if(currentPosCheckoutId == null) {
            currentPosCheckoutId = UUID.randomUUID().toString();
            sCheckoutIdStorage.put(refNum, currentPosCheckoutId);
        }

        return currentPosCheckoutId;
    }

    private static void removeCheckoutId(String transactionRefNum) {
        sCheckoutIdStorage.removeByKey(transactionRefNum);
    }

    @Override
    public void beginSaleWithAmount(final int amountInCents) {
        log(TAG, "----------------------------------");
        log(TAG, String.format(Locale.US, "New sale with cents: %d", amountInCents));
        log(TAG, "----------------------------------");

        final PaymentContext paymentContext = getPaymentContext();

        // Both a context and a non-empty ref num are required, since checkout ids are keyed by the
        // ref num.
        if (paymentContext == null) {
            setDeviceStatus(DeviceStatus.ERROR, "No payment context");
            return;
        }

        final String transactionRefNum = paymentContext.getUserTransactionRefNum();

        if (TextUtils.isEmpty(transactionRefNum)) {
            setDeviceStatus(DeviceStatus.ERROR, "No transaction ref num has been provided");
            return;
        }

        // Read before checkoutIdFromRefNum, because that call registers an id and would make every
        // ref num look registered.
        boolean isTransactionRefNumRegistered = isCheckoutIdRegistered(transactionRefNum);
        final String currentPosCheckoutId = checkoutIdFromRefNum(transactionRefNum);

        log(TAG, String.format("beginSaleWithAmount: transactionRefNum: %s, currentPosCheckoutId: %s", transactionRefNum, currentPosCheckoutId));

        // Final handler for both the direct start and the lookup path; it turns the response map
        // into a TransactionInfo for the listener.
        final Callback<Map<String, Object>> transactionCallback = new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> checkoutData) {
                log(TAG, String.format("transactionCallback.onSuccess: %s", checkoutData));

                if (checkoutData == null) {
                    setDeviceStatus(DeviceStatus.ERROR, "No response data");
                    return;
                }

                // The ref num is finished once a checkout succeeds, so its id is dropped and a
                // later sale with the same ref num gets a new checkout id.
                removeCheckoutId(transactionRefNum);

                TransactionInfo transactionInfo = new TransactionInfo();
                transactionInfo.mIsSuccessful = true;

                Object authcode = checkoutData.get("checkout_reference");
                if (authcode != null) {
                    transactionInfo.mAuthorizationCode = authcode.toString();
                }

                // Set transaction id to the checkout reference
                transactionInfo.mTransactionId = transactionInfo.mAuthorizationCode;

                Object last4 = checkoutData.get("last_4");
                if (last4 != null) {
                    transactionInfo.mMaskedPan = TransactionReceiptData.formattedMaskedPan(last4.toString());
                }

                Object cardType = checkoutData.get("card_type");
                if (cardType != null) {
                    transactionInfo.mCardType = cardType.toString();
                }

                // The cast requires a Long value or null; cents become currency units, for example
                // 1250 becomes 12.5.
                Long amountCents = (Long)checkoutData.get("amount");
                if (amountCents != null) {
                    transactionInfo.mApprovedAmount = Money.roundToCents(amountCents / 100.0);
                }

                // Converted the same way as the amount, for example a tip of 200 cents becomes
                // 2.0.
                Long tipCents = (Long)checkoutData.get("tip");
                if (tipCents != null) {
                    transactionInfo.mTipAmount = Money.roundToCents(tipCents / 100.0);
                }

                Boolean isOffline = (Boolean) checkoutData.get(SUMUP_DEFERRED_KEY);
                if (isOffline != null) {
                    transactionInfo.mIsOffline = isOffline;
                }

                // Added before serialization so mRawResponse shows which POS checkout id produced
                // this result.
                checkoutData.put(SUMUP_POS_CHECKOUT_ID_KEY, currentPosCheckoutId);

                // A mapping is recorded only when the context still holds an order.
                if (getPaymentContext() != null && getPaymentContext().getOrder() != null) {
                    DBExternalMapping.createForSumUpOrder(UUID.randomUUID().toString(), getPaymentContext().getOrder().mobileId);
                }

                transactionInfo.mRawResponse = JsonParser.toJson(checkoutData);

                // With no listener attached, the result is only logged.
                if (mDeviceListener != null) {
                    mDeviceListener.onTransactionCompleted(transactionInfo, null);
                }
            }

            @Override
            public void onProgress(Object data) {
                // Only String progress data is shown as status; other data is ignored.
                if (data instanceof String) {
                    String message = (String) data;
                    log(TAG, String.format("transactionCallback.onProgress: %s", message));
                    setDeviceStatus(DeviceStatus.PROGRESS, String.format("Device status: %s", message));
                }
            }

            @Override
            public void onError(Exception exception) {
                // A null exception is reported as "Unknown error".
                String errorMessage = exception == null ? "Unknown error" : exception.getMessage();
                log(TAG, String.format("transactionCallback.onError: %s", errorMessage));
                setDeviceStatus(DeviceStatus.ERROR, errorMessage);
            }
        };

        // Used only when an id was already registered: a found checkout completes as a normal
        // success, and three known error messages fall back to starting a new transaction.
        Callback<Map<String, Object>> findTransactionCallback = new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> checkoutData) {
                log(TAG, String.format("findTransactionCallback.onSuccess: %s", checkoutData));
                transactionCallback.onSuccess(checkoutData);
            }

            @Override
            public void onProgress(Object data) {
                log(TAG, String.format("findTransactionCallback.onProgress: %s", data));
                transactionCallback.onProgress(data);
            }

            @Override
            public void onError(Exception exception) {
                String errorMessage = exception == null ? "Unknown error" : exception.getMessage();
                log(TAG, String.format("findTransactionCallback.onError: %s", errorMessage));

                boolean isTransactionNotFound = TextUtils.equals("not_found", errorMessage);
                boolean isTransactionFoundNotSuccessful = TextUtils.equals("SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL", errorMessage);
                boolean isGettingCheckoutNotSupported = TextUtils.equals("SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED", errorMessage);

                // For a failed or unsupported lookup the old id is removed first, so
                // startTransaction generates a new one; for not_found the existing id is kept and
                // reused.
                if (isTransactionFoundNotSuccessful || isGettingCheckoutNotSupported) {
                    log(TAG, String.format("findTransactionCallback.onError: invalidating POS checkout id for transactionRefNum %s", transactionRefNum));
                    removeCheckoutId(transactionRefNum);
                }

                // Any other error message ends the sale with ERROR and starts nothing.
                if (isTransactionNotFound || isTransactionFoundNotSuccessful || isGettingCheckoutNotSupported) {
                    startTransaction(amountInCents, transactionCallback, transactionRefNum);
                } else {
                    setDeviceStatus(DeviceStatus.ERROR, errorMessage);
                }
            }
        };

        setDeviceStatus(DeviceStatus.PROGRESS, LocalizationManager.getString(R.string.sumup_searching_transaction, transactionRefNum));

        // Example: the first attempt for ref num A is unregistered and starts directly; a retry of
        // A before success looks up the stored id first.
        if (isTransactionRefNumRegistered) {
            log(TAG, String.format("Checking if checkout exists: transactionRefNum: %s, currentPosCheckoutId: %s", transactionRefNum, currentPosCheckoutId));
            SumUpManager.findTransaction(currentPosCheckoutId, findTransactionCallback);
        } else {
            startTransaction(amountInCents, transactionCallback, transactionRefNum);
        }
    }

    /**
     * Repeats the context and ref num checks because it is also reached from the lookup error
     * path, and additionally requires an order id.
     */
    private void startTransaction(final int amountInCents, Callback<Map<String, Object>> transactionCallback, String transactionRefNum) {
        final PaymentContext paymentContext = getPaymentContext();
        if (paymentContext == null) {
            setDeviceStatus(DeviceStatus.ERROR, "No payment context");
            return;
        }

        if (TextUtils.isEmpty(transactionRefNum)) {
            setDeviceStatus(DeviceStatus.ERROR, "No transaction ref num has been provided");
            return;
        }

        final String orderId = paymentContext.getOrderId();

        if (TextUtils.isEmpty(orderId)) {
            setDeviceStatus(DeviceStatus.ERROR, "No order id has been provided");
            return;
        }

        // Reuses the id kept for the ref num, or a new one if it was removed, and makes it the one
        // cancelTransaction will target.
        sCurrentPosCheckoutId = checkoutIdFromRefNum(transactionRefNum);
        log(TAG, String.format("startTransaction: transactionRefNum: %s, currentPosCheckoutId: %s", transactionRefNum, sCurrentPosCheckoutId));
        final String customerAccount = paymentContext.getExternalCustomerId();
        final Set<String> pendingDiscounts = paymentContext.getCustomStringSet();

        final DBOrder order = paymentContext.getOrder();

        log(TAG, String.format("transactionRefNum: %s, checkoutId: %s", transactionRefNum, sCurrentPosCheckoutId));

        // Checkout part of the request; its flags come from the payment context, with skip_tip
        // being the inverse of shouldEnableTips.
        SumUpManager.ObjectsMap checkoutData = new SumUpManager.ObjectsMap(){{
            put("pos_checkout_id", sCurrentPosCheckoutId);
            put("type", TransactionType.CREDIT.INSTANCE);
            put("total", amountInCents);
            put("customer_account_uid", customerAccount);
            // A null discount set becomes an empty list; otherwise the set is copied into a list.
            put("discounts_applied", pendingDiscounts == null ? new ArrayList<String>() : new ArrayList<>(pendingDiscounts));
            put("skip_tip", !paymentContext.shouldEnableTips());
            put("skip_signin", paymentContext.shouldSkipSignIn());
            put("skip_reward_notification", SumUpManager.shouldSkipRewardNotification());
        }};

        // Order part of the request; the subtotal equals the charged total and the product list is
        // empty.
        SumUpManager.ObjectsMap orderData = new SumUpManager.ObjectsMap(){{
            put("currency", paymentContext.getCurrencyCode());
            put("pos_order_id", orderId);
            put("products", new ArrayList<>());
            put("subtotal", amountInCents);
            // Tax is sent in cents, for example a tax amount of 1.23 becomes 123.0; with no order
            // it is 0.0.
            put("tax", order != null ? Money.roundToCents(order.getTaxAmount() * 100.0) : 0.0);
        }};

        SumUpManager.ObjectsMap transactionData = new SumUpManager.ObjectsMap() {{
            put("checkout", checkoutData);
            put("order", orderData);
        }};

        setDeviceStatus(DeviceStatus.PROGRESS, LocalizationManager.getString(R.string.sumup_initiating_new_transaction));

        // The outcome is delivered through transactionCallback.
        SumUpManager.startTransaction(transactionData, transactionCallback);
    }

    /**
     * Concrete map type so JsonParser.fromJson has a class to deserialize into.
     */
    public static class StringsMap extends HashMap<String, String> {};

    // Persists POS checkout ids keyed by transaction ref num in settings
    static class CheckoutIdStorage {
        private static final String SUMUP_REF_NUM_STORE_KEY = "SUMUP_REF_NUM_STORE_KEY";
        /**
         * In-memory copy of the stored map; each put or remove writes the whole map back to
         * settings.
         */
        private StringsMap mMap;

        public CheckoutIdStorage() {
            load();
        }

        void load() {
            // With no stored value the map starts empty.
            if (!Settings.hasKey(SUMUP_REF_NUM_STORE_KEY)) {
                mMap = new StringsMap();
                return;
            }

            String jsonString = Settings.getString(SUMUP_REF_NUM_STORE_KEY);
            mMap = JsonParser.fromJson(jsonString, StringsMap.class);
        }

        /**
         * Stores the whole map as a single JSON string under one settings key.
         */
        void save() {
            String jsonString = JsonParser.toJson(mMap);
            Settings.putString(SUMUP_REF_NUM_STORE_KEY, jsonString);
        }

        String get(String key) {
            return mMap.get(key);
        }

        void put(String key, String value) {
            mMap.put(key, value);
            save();
        }

        /**
         * Linear scan that returns the first key, in map iteration order, whose value matches; a
         * null value matches nothing.
         */
        String getKeyByValue(String value) {
            if (value == null) {
                return null;
            }

            for (Map.Entry<String, String> entry : mMap.entrySet()) {
                if (value.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }

            return null;
        }

        /**
         * Removes only the first matching entry, and nothing is saved when the value is absent.
         */
        void removeByValue(String value) {
            String key = getKeyByValue(value);
            if (key == null) {
                return;
            }
            removeByKey(key);
        }

        void removeByKey(String key) {
            mMap.remove(key);
            save();
        }
    }

    @Override
    public void beginRefundWithAmount(final int amountInCents, String originalTransactionId) {
        // Without an original transaction id, the refund is driven by the payments of the returned
        // order instead.
        if (originalTransactionId == null) {
            refundByOriginalPayments();
            return;
        }

        SumUpManager.refund(amountInCents, originalTransactionId, new Callback<SumUpManager.ObjectsMap>() {
            @Override
            public void onSuccess(SumUpManager.ObjectsMap data) {
                TransactionInfo transactionInfo = new TransactionInfo();
                transactionInfo.mIsSuccessful = true;
                // The approved amount repeats the requested amount, for example 500 cents is
                // reported as 5.0; the response map is not read.
                transactionInfo.mApprovedAmount = Money.roundToCents(amountInCents / 100.0);

                if (mDeviceListener != null) {
                    mDeviceListener.onTransactionCompleted(transactionInfo, null);
                }
            }

            @Override
            public void onProgress(Object data) {
                if (data instanceof String) {
                    String message = (String) data;
                    setDeviceStatus(DeviceStatus.PROGRESS, message);
                }
            }

            @Override
            public void onError(Exception exception) {
                setDeviceStatus(DeviceStatus.ERROR, exception == null ? "Unknown error" : exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Requires the current order to point to a returned order that holds at least one credit card
     * payment.
     */
    private void refundByOriginalPayments() {
        PaymentContext paymentContext = getPaymentContext();

        if (paymentContext == null) {
            setDeviceStatus(DeviceStatus.ERROR, "No payment context");
            return;
        }

        DBOrder order = paymentContext.getOrder();
        DBOrder originalOrder = order == null ? null : order.getReturnedOrder();
        if (originalOrder == null) {
            setDeviceStatus(DeviceStatus.ERROR, "The original order not found");
            return;
        }

        final List<DBPayment> cardPayments = originalOrder.getPaymentsOfType(PaymentMethod.Type.CreditCard);
        if (cardPayments.isEmpty()) {
            setDeviceStatus(DeviceStatus.ERROR, "No credit card payments in the original order");
            return;
        }

        // The callback maps each refunded payment to either a response map or an Exception.
        SumUpManager.refund(cardPayments, new Callback<Map<DBPayment, Object>>() {
            @Override
            public void onSuccess(Map<DBPayment, Object> paymentResults) {
                if (paymentResults == null) {
                    setDeviceStatus(DeviceStatus.ERROR, "No response data");
                    return;
                }

                // Only payments with a response map add their approvedAmount, with null counted as
                // 0, and any Exception marks the result unsuccessful while the loop goes on; for
                // example, payments of 10.0 and 5.0 where the second fails give 10.0 and
                // mIsSuccessful false.
                double approvedAmount = 0;
                StringBuilder rawResponse = new StringBuilder();
                boolean isSuccessful = true;

                for (DBPayment payment : paymentResults.keySet()) {
                    Object result = paymentResults.get(payment);

                    if (result instanceof SumUpManager.ObjectsMap) {
                        approvedAmount += payment.approvedAmount == null ? 0 : payment.approvedAmount;
                        rawResponse.append(result + "\n\n");
                    } else if (result instanceof Exception) {
                        rawResponse.append("Payment " + payment + " failed to refund: " + result + "\n\n");
                        markOrderAsCashPaymentEligible();
                        isSuccessful = false;
                    } else {
                        // An unexpected result type aborts with ERROR, and no TransactionInfo is
                        // sent.
                        setDeviceStatus(DeviceStatus.ERROR, "Wrong response type");
                        return;
                    }
                }

                String responseString = rawResponse.toString();

                TransactionInfo transactionInfo = new TransactionInfo();
                transactionInfo.mIsSuccessful = isSuccessful;
                transactionInfo.mApprovedAmount = approvedAmount;
                transactionInfo.mRawResponse = responseString;

                if (mDeviceListener != null) {
                    // Unlike the sale path, the raw response text is also passed as the second
                    // argument.
                    mDeviceListener.onTransactionCompleted(transactionInfo, responseString);
                }
            }

            @Override
            public void onProgress(Object data) {

            }

            @Override
            public void onError(Exception e) {
                setDeviceStatus(DeviceStatus.ERROR, e == null ? "Unknown error" : e.getLocalizedMessage());
                markOrderAsCashPaymentEligible();
            }

            private void markOrderAsCashPaymentEligible() {
            }
        });
    }

    /**
     * Voids take exactly the refund path.
     */
    @Override
    public void beginVoidWithAmount(final int amountInCents, String originalTransactionId) {
        beginRefundWithAmount(amountInCents, originalTransactionId);
    }

    @Override
    public void cancelTransaction() {
        // Targets the id set by the latest startTransaction; nothing is sent when no transaction
        // has been started.
        if (TextUtils.isEmpty(sCurrentPosCheckoutId)) {
            setDeviceStatus(DeviceStatus.ERROR, "There is no current transaction to cancel");
            return;
        }

        SumUpManager.cancelTransaction(sCurrentPosCheckoutId, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                setDeviceStatus(DeviceStatus.ERROR, data == null ? "Unknown error" : data.toString());
            }

            @Override
            public void onError(Exception e) {
                setDeviceStatus(DeviceStatus.PROGRESS, "Failed to cancel payment: " + (e == null ? "Unknown error" : e.getLocalizedMessage()));
            }
        });
    }
}
