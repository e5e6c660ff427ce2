/*
 * load fills the page's items from Settings keys built as prefix plus a fixed suffix, and save
 * writes the same items back under the same keys. The two calls must therefore use the same
 * prefix. showOnly sets which of the page's items are visible.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Forms.FormItem;

import java.util.Arrays;
import java.util.List;

/**
 * The settings the network pin pads (Telium, Global Payments, Emoney) share, stored under
 * "<prefix>_PINPAD_..." keys, and the choice of the items their page shows.
 */
class NetworkPinPadSettings {

    /**
     * Example: prefix "TELIUM" reads "TELIUM_PINPAD_PORT_KEY". When a key is unset, the defaults
     * are port 10009, timeout 60, operation timeout 20, and the company's signature requirement.
     */
    static void load(PinPadSettingsFragment page, String prefix) {
        page.mIpAddressItem.setValue(Settings.getString(prefix + "_PINPAD_IP_ADDRESS_KEY"));
        page.mPortNumberItem.setValue(Settings.getInt(prefix + "_PINPAD_PORT_KEY", 10009));
        page.mTimeoutNumberItem.setValue(Settings.getInt(prefix + "_PINPAD_TIMEOUT_KEY", 60));
        page.mOperationTimeoutNumberItem.setValue(Settings.getInt(prefix + "_PINPAD_OPERATION_TIMEOUT_KEY", 20));
        page.mRequestSignatureItem.setValue(Settings.getBool(prefix + "_PINPAD_REQUEST_SIGNATURE_KEY", DBCompany.requireSignature()));
    }

    /**
     * Writes all five values, including items the page hides, which keep what load put in them.
     */
    static void save(PinPadSettingsFragment page, String prefix) {
        Settings.putString(prefix + "_PINPAD_IP_ADDRESS_KEY", page.mIpAddressItem.getValue());
        Settings.putInt(prefix + "_PINPAD_PORT_KEY", page.mPortNumberItem.getValue().intValue());
        Settings.putInt(prefix + "_PINPAD_TIMEOUT_KEY", page.mTimeoutNumberItem.getValue().intValue());
        Settings.putInt(prefix + "_PINPAD_OPERATION_TIMEOUT_KEY", page.mOperationTimeoutNumberItem.getValue().intValue());
        Settings.putBool(prefix + "_PINPAD_REQUEST_SIGNATURE_KEY", page.mRequestSignatureItem.getValue());
    }

    /** Shows the given items and hides the page's other items. */
    static void showOnly(PinPadSettingsFragment page, FormItem... shown) {
        // contains compares with equals, so only the listed items match.
        List<FormItem> visible = Arrays.asList(shown);
        // Items missing from this array keep their visibility, and a listed item missing here is
        // never made visible.
        FormItem[] all = {page.mConnectionTypeItem, page.mSerialNumberItem, page.mIpAddressItem, page.mMacAddressItem,
                page.mPortNumberItem, page.mTimeoutNumberItem, page.mOperationTimeoutNumberItem, page.mAutoRecoveryItem,
                page.mAutoRecoveryMethodItem, page.mTerminalIdItem, page.mRequestSignatureItem, page.mTipsOnDeviceItem,
                page.mNeedToSelectCardTypeItem, page.mLineItemsDisplayItem, page.mGiftCardSupportItem, page.mTokenizationItem};
        for (FormItem item : all) {
            item.setVisible(visible.contains(item));
        }
    }
}
