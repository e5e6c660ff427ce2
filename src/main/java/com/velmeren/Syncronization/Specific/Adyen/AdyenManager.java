package com.velmeren.Syncronization.Specific.Adyen;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The Adyen card terminal as the location's payment provider: whether it is the provider, the
 * kind of terminal in use (ADYEN_DEVICE_TYPE_KEY) and its on-device options.
 */
public class AdyenManager {

    public static final String DEVICE_TYPE_KEY = "ADYEN_DEVICE_TYPE_KEY";
    public static final String TIPS_ON_DEVICE_KEY = "ADYEN_TIPS_ON_DEVICE";
    public static final String DISPLAY_LINE_ITEMS_KEY = "ADYEN_DISPLAY_LINE_ITEMS";
    public static final String POI_ID_KEY = "ADYEN_POI_ID";
    public static final String REASSIGNMENT_DEVICE_KEY = "ADYEN_REASSIGNMENT_DEVICE";

    /** Where a card payment was taken when not on the terminal: the letter starts its reference. */
    public enum SourceType {
        Web("W"),
        Token("T");

        private final String mPrefix;

        SourceType(String prefix) {
            mPrefix = prefix;
        }
    }

    private static String sTransactionReferenceCache;

    /** The terminal kinds: a countertop terminal, or the payment app on a mobile device. */
    public enum DeviceType {
        VERIFONE_P630,
        ADYEN_NYC1
    }

    public static boolean isPaymentProvider() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.getCreditCardProvider() == DBCompany.MerchantType.AdyenTerminal;
    }

    public static DeviceType getDeviceType() {
        try {
            return DeviceType.valueOf(Settings.getString(DEVICE_TYPE_KEY, DeviceType.VERIFONE_P630.name()));
        } catch (IllegalArgumentException e) {
            return DeviceType.VERIFONE_P630;
        }
    }

    /** Surcharges can be shown and taken on the countertop terminal only. */
    public static boolean isTerminalFeeSupported() {
        return isPaymentProvider() && getDeviceType() == DeviceType.VERIFONE_P630;
    }

    /** Keyed card entry is offered on the countertop terminal only. */
    public static boolean isTerminalManualEntrySupported() {
        return getDeviceType() == DeviceType.VERIFONE_P630;
    }

    public static void setTipsOnDevice(boolean enabled) {
        Settings.putBool(TIPS_ON_DEVICE_KEY, enabled);
    }

    public static void setDisplayLineItems(boolean enabled) {
        Settings.putBool(DISPLAY_LINE_ITEMS_KEY, enabled);
    }

    /** The reference of a payment taken outside the terminal: the source's letter, then the order's reference. */
    public static String generateTransactionRefNum(SourceType sourceType, String orderReference) {
        return sourceType.mPrefix + (orderReference != null ? orderReference : "");
    }

    public static void seTransactionReferenceCache(String reference) {
        sTransactionReferenceCache = reference;
    }

    /** The terminal (POI) this device is boarded to, or null. */
    public static String getPoiId() {
        return Settings.getString(POI_ID_KEY, null);
    }

    /** Whether the back office moved this device's terminal to another device, pending boarding. */
    public static boolean hasReassignmentDevice() {
        return !TextUtils.isEmpty(Settings.getString(REASSIGNMENT_DEVICE_KEY, null));
    }

    public static void setReassignmentDevice(String poiId) {
        if (poiId == null) {
            Settings.removeKey(REASSIGNMENT_DEVICE_KEY);
        } else {
            Settings.putString(REASSIGNMENT_DEVICE_KEY, poiId);
        }
    }

    /** Forgets the boarded terminal and its options. */
    public static void clearData() {
        for (String key : new String[]{POI_ID_KEY, REASSIGNMENT_DEVICE_KEY, TIPS_ON_DEVICE_KEY, DISPLAY_LINE_ITEMS_KEY}) {
            Settings.removeKey(key);
        }
        sTransactionReferenceCache = null;
    }

    /**
     * Boards this device to a terminal through the server (POST pos/adyen/activate {deviceType},
     * answered with data {poiId}); the terminal's id is kept.
     */
    public static void activatePaymentProvider(final Callback<Void> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceType", getDeviceType().name());
        params.put("poiId", getPoiId());
        new AuthenticatedJsonTask(AuthenticatedJsonTask.Method.POST, "pos/adyen/activate", params) {
            private String mPoiId;

            @Override
            protected void processJsonInBackgroundDbTransaction(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                mPoiId = data != null ? data.optString("poiId", null) : null;
            }

            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (!TextUtils.isEmpty(mPoiId)) {
                    Settings.putString(POI_ID_KEY, mPoiId);
                }
                callback.onSuccess(null);
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                super.notifyListenerOfError(e);
                callback.onError(e);
            }
        }.execute();
    }

    /** Sets the boarded terminal up for this location (the same call as the activation). */
    public static void setupPosTerminal(Callback<Void> callback) {
        activatePaymentProvider(callback);
    }

    /**
     * A card payment taken on the terminal: it carries the terminal's transaction data and was not
     * made by web form or token (those carry their web payment type).
     */
    public static boolean isPaymentFromTerminal(DBPayment payment) {
        return payment != null && !TextUtils.isEmpty(payment.externalTransactionData)
                && payment.getCustomAttributes().webPaymentTypeId == 0;
    }

    /**
     * Cancels a refund taken on the terminal (POST pos/adyen/cancel with the payment and the
     * terminal's transaction data).
     */
    public static void requestCancelRefundOrder(DBPayment payment, final Callback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("poiId", getPoiId());
        params.put("paymentId", payment.id);
        params.put("paymentMobileId", payment.mobileId);
        params.put("amount", payment.paymentAmount);
        params.put("transactionData", payment.externalTransactionData);
        new AuthenticatedJsonTask(AuthenticatedJsonTask.Method.POST, "pos/adyen/cancel", params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                callback.onSuccess(null);
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                super.notifyListenerOfError(e);
                callback.onError(e);
            }
        }.execute();
    }
}
