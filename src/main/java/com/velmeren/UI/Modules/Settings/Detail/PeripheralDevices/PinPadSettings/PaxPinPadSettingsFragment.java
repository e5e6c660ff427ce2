/*
 * Settings screen for a PAX payment terminal. It loads stored preferences into the inherited form
 * items and rebuilds the input validators whenever the connection type or recovery method changes.
 * It shows or hides items depending on whether the chosen connection is usable, and writes
 * everything back on save. onResume and USB broadcasts both refresh the connection type before
 * recomputing visibility. modelToForm fills the items first and then rebuilds the validators.
 * Saving first runs onAsyncSave, which validates and, for LAN with serial-number recovery, goes
 * through findTerminalIpBySn instead of the base save path, then onSave persists each value.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.MacAddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;

public class PaxPinPadSettingsFragment extends PinPadSettingsFragment {

    /**
     * Reacts to USB permission, attach and detach events by re-reading the connection type and
     * then recomputing visibility on the UI thread, since the visibility check looks up the USB
     * serial device.
     */
    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionType();
                    updateItemsVisibility();
                }
            });
        }
    };

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        // Registered and unregistered together with the base class broadcasts, following the same
        // enable flag.
        BroadcastManager.observeBroadcasts(enable, mUsbStatusReceiver,
                "android.hardware.usb.action.USB_PERMISSION_GRANTED",
                "android.hardware.usb.action.USB_DEVICE_CONNECTED",
                "android.hardware.usb.action.USB_DEVICE_DISCONNECTED");
    }

    /**
     * Falls back to None when there is no current company, so callers can query the provider
     * without a null check.
     */
    private DBCompany.GiftCardProvider getGiftCardProvider() {
        DBCompany company = DBCompany.currentCompany();
        return company != null ? company.getGiftCardProvider() : DBCompany.GiftCardProvider.None;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateConnectionType();
        updateItemsVisibility();
    }
    
    private void updateConnectionType() {
        // Form items are only touched while the fragment has a view; the receiver and onResume can
        // both call this at other times.
        if (getView() == null) {
            return;
        }

        // The cache is reset first so the following read of the connection type is taken again
        // rather than from an earlier call.
        PaxDeviceController.resetConnectionTypeCache();

        mConnectionTypeItem.setValue(PaxDeviceController.getConnectionType());
    }

    @Override
    protected void modelToForm() {
        updateConnectionType();

        // Defaults when nothing is stored: 60 for the timeout, 20 for the operation timeout and
        // 10009 for the port.
        mTimeoutNumberItem.setValue(Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60));
        mOperationTimeoutNumberItem.setValue(Settings.getInt("PAX_PINPAD_OPERATION_TIMEOUT_KEY", 20));
        // A terminal-based gift card provider forces the switch on even if false was stored.
        mGiftCardSupportItem.setValue(Settings.getBool("GIFT_CARD_SUPPORT_KEY", false) || getGiftCardProvider().isTerminalBased());
        mSerialNumberItem.setValue(Settings.getString("SERIAL_NUMBER_KEY"));
        mIpAddressItem.setValue(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
        mMacAddressItem.setValue(Settings.getString("BT_DEVICE_MAC_ADDRESS_KEY"));
        mPortNumberItem.setValue(Settings.getInt("PAX_PINPAD_PORT_KEY", 10009));

        boolean autoRecoveryEnabled = Settings.getBool("AUTO_RECOVERY_KEY", true);

        mNeedToSelectCardTypeItem.setValue(Settings.getBool("ENABLE_DEBIT_PAYMENTS_KEY", false));

        mTokenizationItem.setValue(Settings.getBool("PAX_PINPAD_REQUEST_TOKEN"));

        // With no stored value, signature capture follows the company's own requirement.
        mRequestSignatureItem.setValue(Settings.getBool("REQUEST_SIGNATURE_KEY", DBCompany.requireSignature()));

        // Tips on the device default to on only for an E-series terminal whose model is not E800
        // and when tips are enabled; an E800 with tips enabled therefore defaults to off.
        boolean tipsOnDeviceDefaultValue = ICDevice.isPaxESeriesTerminal() && !"E800".equals(Build.MODEL) && DBTipSettings.currentTipSettings().tipsEnabled;
        boolean tipsOnDevice = Settings.getBool("TIPS_ON_DEVICE_KEY", tipsOnDeviceDefaultValue);
        mTipsOnDeviceItem.setValue(tipsOnDevice);

        mLineItemsDisplayItem.setValue(Settings.getBool("POLE_DISPLAY_KEY"));

        // The older AUTO_RECOVERY_KEY boolean, true by default, only decides the fallback used
        // when no recovery method name is stored: SerialNumber when true, None when false.
        PaxDeviceController.RecoveryMethod defaultValue = autoRecoveryEnabled ?
                PaxDeviceController.RecoveryMethod.SerialNumber :
                PaxDeviceController.RecoveryMethod.None;

        String storedRecoveryMethod = Settings.getString("AUTO_RECOVERY_METHOD_KEY", defaultValue.getName());

        PaxDeviceController.RecoveryMethod recoveryMethod = PaxDeviceController.RecoveryMethod.withName(storedRecoveryMethod);

        // The item holds the method's name string, not the enum, which is why
        // isRecoveryMethodBySerialNumber compares names.
        mAutoRecoveryMethodItem.setValue(recoveryMethod.getName());

        // Must run after the connection type and recovery method items are set, because the
        // validators are chosen from those two values.
        invalidateFieldValidators();
    }

    /**
     * Clears the four address validators first so switching type leaves none behind. USB gets no
     * validators and Bluetooth gets only the MAC check. Every other type gets the IP and port
     * checks, plus a non-empty serial number when recovery is by serial number. For example, LAN
     * with SerialNumber recovery validates IP, port and serial number.
     */
    private void invalidateFieldValidators () {
        PaxDeviceController.ConnectionType connectionType = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();
        boolean bluetoothMode = connectionType == PaxDeviceController.ConnectionType.Bluetooth;
        boolean usbMode = connectionType == PaxDeviceController.ConnectionType.USB;
        boolean serialNumberMode = isRecoveryMethodBySerialNumber();

        mIpAddressItem.resetValidators();
        mPortNumberItem.resetValidators();
        mMacAddressItem.resetValidators();
        mSerialNumberItem.resetValidators();

        if (usbMode) {
            return;
        }

        if (bluetoothMode) {
            mMacAddressItem.addValidator(new MacAddressValidator());
            return;
        }

        mIpAddressItem.addValidator(new IPv4AddressValidator());
        mPortNumberItem.addValidator(new TCPPortValidator());

        if (serialNumberMode) {
            mSerialNumberItem.addValidator(new NonEmptyStringValidator());
        }
    }

    private boolean isRecoveryMethodBySerialNumber() {
        return mAutoRecoveryMethodItem.getValue().toString().equals(PaxDeviceController.RecoveryMethod.SerialNumber.getName());
    }

    @Override
    protected void updateItemsVisibility() {
        if (getView() == null) {
            return;
        }

        // The service may be absent, in which case USB counts as not permitted.
        UsbService usbService = UsbService.getCurrentService();

        boolean serialNumberMode = isRecoveryMethodBySerialNumber();
        boolean ipValid = mIpAddressItem.validateValue();
        boolean snValid = !serialNumberMode || mSerialNumberItem.validateValue();
        boolean macValid = mMacAddressItem.validateValue();
        // USB vendor and product ids of the terminal
        boolean usbIsPermitted = usbService != null && usbService.findSerialPortDevice(4660, 257) != null;

        PaxDeviceController.ConnectionType connectionTypeValue = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();

        boolean lanType = connectionTypeValue == PaxDeviceController.ConnectionType.LAN;
        boolean bluetoothType = connectionTypeValue == PaxDeviceController.ConnectionType.Bluetooth;
        boolean usbType = connectionTypeValue == PaxDeviceController.ConnectionType.USB;
        boolean standAlone = connectionTypeValue.isStandaloneType();

        boolean isSmartPOS = ICDevice.isPaxSmartPosTerminal();
        boolean isPaxE = ICDevice.isPaxESeriesTerminal();

        // The payment options appear only once the connection is usable. A SmartPOS terminal
        // always qualifies. LAN needs a valid IP and, in serial-number mode, a valid serial
        // number. Bluetooth needs a valid MAC, and USB needs the terminal's serial device to be
        // found. For example, LAN with a valid IP and recovery None qualifies, since snValid is
        // then true.
        boolean showOtherItems =
                isSmartPOS ||
                        (lanType && ipValid && snValid) ||
                        (bluetoothType && macValid) ||
                        (usbType && usbIsPermitted);

        boolean shouldShowGiftCardSupportSwitch = getGiftCardProvider().isTerminalBased()
                || getGiftCardProvider().isTerminalProcessingConfigurable();

        boolean cdIsAvailable = DBCustomerDisplay.isAvailable();

        // The tips switch is hidden on SmartPOS terminals unless they are also E-series, and below
        // it is also hidden whenever a customer display is available.
        boolean shouldShowTipsOnDeviceSwitch = !isSmartPOS || isPaxE;

        mConnectionTypeItem.setVisible(true);

        mTimeoutNumberItem.setVisible(true);
        mOperationTimeoutNumberItem.setVisible(true);
        // Tokenization is never shown here, but its loaded value is still written back in onSave.
        mTokenizationItem.setVisible(false);

        mSerialNumberItem.setVisible(lanType);

        mIpAddressItem.setVisible(lanType);
        mPortNumberItem.setVisible(lanType);
        // The on-screen numpad is turned off for the port field.
        mPortNumberItem.setShouldShowNumpad(false);

        mMacAddressItem.setVisible(bluetoothType);

        mAutoRecoveryMethodItem.setVisible(lanType);
        mNeedToSelectCardTypeItem.setVisible(showOtherItems);
        mGiftCardSupportItem.setVisible(showOtherItems && shouldShowGiftCardSupportSwitch);
        mRequestSignatureItem.setVisible(showOtherItems && standAlone);
        mTipsOnDeviceItem.setVisible(showOtherItems && shouldShowTipsOnDeviceSwitch && !cdIsAvailable);
        mLineItemsDisplayItem.setVisible(showOtherItems && standAlone && !cdIsAvailable);

        // The find-by-serial-number action only applies to LAN connections.
        mFindBySNButton.setVisibility(lanType ? View.VISIBLE : View.GONE);

        mTestConnectionButton.setVisibility(View.VISIBLE);
        // The test button stays visible but can only be pressed when the connection checks above
        // pass.
        mTestConnectionButton.setEnabled(showOtherItems);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        super.onFormItemValueChanged(item, newValue);

        // With a terminal-based provider the gift card switch cannot be turned off: the value is
        // set back to true and the item shows its failed-validation state for 1000.
        if (item == mGiftCardSupportItem && getGiftCardProvider().isTerminalBased() && !(Boolean) newValue) {
            mGiftCardSupportItem.setValue(true);
            mGiftCardSupportItem.showFailedValidationState(1000);
        }

        // Only these two items decide which validators apply, so only their changes rebuild them.
        if (item == mConnectionTypeItem || item == mAutoRecoveryMethodItem) {
            invalidateFieldValidators();
        }
    }

    @Override
    protected void onAsyncSave(Callback<Object> callback) {
        // On failed validation the method returns here without calling the callback.
        if (!validateItemValues()) {
            return;
        }

        PaxDeviceController.ConnectionType connectionTypeValue = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();
        // Serial-number mode requires LAN; a SerialNumber recovery value with any other connection
        // type saves through the base path.
        boolean serialNumberMode = connectionTypeValue == PaxDeviceController.ConnectionType.LAN && isRecoveryMethodBySerialNumber();

        if (serialNumberMode) {
            findTerminalIpBySn(callback);
        } else {
            super.onAsyncSave(callback);
        }
    }

    @Override
    protected boolean onSave() {
        // The base save must succeed before any PAX-specific value is written.
        if (!super.onSave()) {
            return false;
        }

        PaxDeviceController.ConnectionType connectionTypeValue = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();
        boolean standAlone = connectionTypeValue.isStandaloneType();

        // The connection type is handed to the controller instead of being written to Settings
        // here.
        PaxDeviceController.setConnectionType(connectionTypeValue);

        PaxDeviceController.setLineItemsDisplayEnabled(mLineItemsDisplayItem.getValue());

        Settings.putBool("GIFT_CARD_SUPPORT_KEY", mGiftCardSupportItem.getValue());
        Settings.putInt("PAX_PINPAD_TIMEOUT_KEY", mTimeoutNumberItem.getValue().intValue());
        Settings.putInt("PAX_PINPAD_OPERATION_TIMEOUT_KEY", mOperationTimeoutNumberItem.getValue().intValue());
        Settings.putString("SERIAL_NUMBER_KEY", mSerialNumberItem.getValue());
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", mIpAddressItem.getValue());
        Settings.putString("BT_DEVICE_MAC_ADDRESS_KEY", mMacAddressItem.getValue());
        Settings.putInt("PAX_PINPAD_PORT_KEY", mPortNumberItem.getValue().intValue());
        // Stored by name, matching how modelToForm reads it back through withName.
        Settings.putString("AUTO_RECOVERY_METHOD_KEY", mAutoRecoveryMethodItem.getValue().toString());
        Settings.putBool("REQUEST_SIGNATURE_KEY", mRequestSignatureItem.getValue());
        Settings.putBool("TIPS_ON_DEVICE_KEY", mTipsOnDeviceItem.getValue());
        Settings.putBool("ENABLE_DEBIT_PAYMENTS_KEY", mNeedToSelectCardTypeItem.getValue());
        // The pole display flag is stored as true only for standalone connection types, even if
        // the hidden switch was left on.
        Settings.putBool("POLE_DISPLAY_KEY", standAlone && mLineItemsDisplayItem.getValue());

        Settings.putBool("PAX_PINPAD_REQUEST_TOKEN", mTokenizationItem.getValue());

        return true;
    }
}
