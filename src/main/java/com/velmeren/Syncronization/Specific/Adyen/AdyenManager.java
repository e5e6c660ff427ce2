package com.velmeren.Syncronization.Specific.Adyen;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;

/**
 * The Adyen card terminal as the location's payment provider: whether it is the provider, the
 * kind of terminal in use (ADYEN_DEVICE_TYPE_KEY) and its on-device options.
 */
public class AdyenManager {

    public static final String DEVICE_TYPE_KEY = "ADYEN_DEVICE_TYPE_KEY";
    public static final String TIPS_ON_DEVICE_KEY = "ADYEN_TIPS_ON_DEVICE";
    public static final String DISPLAY_LINE_ITEMS_KEY = "ADYEN_DISPLAY_LINE_ITEMS";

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
}
