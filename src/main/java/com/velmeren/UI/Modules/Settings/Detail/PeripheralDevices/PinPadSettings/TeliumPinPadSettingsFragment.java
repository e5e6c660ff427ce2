/*
 * Loads and saves the shared network settings under the TELIUM prefix, and shows only the address,
 * port and the two timeouts.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

/**
 * Ingenico Telium terminal on the local network: its address, port and timeouts.
 */
public class TeliumPinPadSettingsFragment extends PinPadSettingsFragment {

    @Override
    protected void modelToForm() {
        NetworkPinPadSettings.load(this, "TELIUM");
    }

    @Override
    protected void updateItemsVisibility() {
        NetworkPinPadSettings.showOnly(this, mIpAddressItem, mPortNumberItem, mTimeoutNumberItem, mOperationTimeoutNumberItem);
    }

    @Override
    protected boolean onSave() {
        // The base save must succeed before the TELIUM keys are written.
        if (!super.onSave()) {
            return false;
        }
        NetworkPinPadSettings.save(this, "TELIUM");
        return true;
    }
}
