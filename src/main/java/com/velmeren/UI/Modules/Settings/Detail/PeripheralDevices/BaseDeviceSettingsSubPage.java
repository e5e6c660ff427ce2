package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.isskit.Helpers.NetworkHelper;

/**
 * Base of the peripheral device pages (printers, pin pads, kitchen and customer displays, EVIM):
 * the company's card processor and a hint for device addresses on this device's network.
 */
public class BaseDeviceSettingsSubPage extends SettingsSubPageFragment {

    /** The company's card processor, Unknown without a company. */
    protected DBCompany.MerchantType getMerchantType() {
        DBCompany company = DBCompany.currentCompany();
        return company != null ? company.getCreditCardProvider() : DBCompany.MerchantType.Unknown;
    }

    /**
     * This device's network with the host part left open, e.g. "192.168.1.x" on 192.168.1.20, so
     * the address of a device on the same network is easy to type.
     */
    protected String getIpAddressPlaceholder() {
        return ipAddressPlaceholder(NetworkHelper.getIPAddress(true));
    }

    static String ipAddressPlaceholder(String ownAddress) {
        int lastDot = ownAddress != null ? ownAddress.lastIndexOf('.') : -1;
        if (TextUtils.isEmpty(ownAddress) || lastDot <= 0) {
            return "192.168.0.x";
        }
        return ownAddress.substring(0, lastDot + 1) + "x";
    }
}
