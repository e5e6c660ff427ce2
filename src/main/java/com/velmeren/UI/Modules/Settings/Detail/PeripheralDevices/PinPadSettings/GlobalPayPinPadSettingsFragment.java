package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

/**
 * Global Payments terminal on the local network: its address, port, timeouts and whether the
 * customer signs on the terminal.
 */
public class GlobalPayPinPadSettingsFragment extends PinPadSettingsFragment {

    @Override
    protected void modelToForm() {
        NetworkPinPadSettings.load(this, "GLOBAL_PAY");
    }

    @Override
    protected void updateItemsVisibility() {
        NetworkPinPadSettings.showOnly(this, mIpAddressItem, mPortNumberItem, mTimeoutNumberItem,
                mOperationTimeoutNumberItem, mRequestSignatureItem);
    }

    @Override
    protected boolean onSave() {
        if (!super.onSave()) {
            return false;
        }
        NetworkPinPadSettings.save(this, "GLOBAL_PAY");
        return true;
    }
}
