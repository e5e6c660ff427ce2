/*
 * The terminal id is read from and written to the current company. The timeouts go through
 * NetworkPinPadSettings under the EMONEY prefix.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import com.velmeren.DB.Models.DBCompany;

/**
 * Emoney terminal settings: the terminal id the company sends with each payment (kept by
 * DBCompany) and the connection timeouts.
 */
public class EMoneyPinPadSettingsFragment extends PinPadSettingsFragment {

    @Override
    protected void modelToForm() {
        DBCompany company = DBCompany.currentCompany();
        // Without a company, the id field shows empty.
        mTerminalIdItem.setValue(company != null ? company.getEMoneyTerminalId() : "");
        NetworkPinPadSettings.load(this, "EMONEY");
    }

    @Override
    protected void updateItemsVisibility() {
        // Address, port and signature are hidden here, though load and save still handle them.
        NetworkPinPadSettings.showOnly(this, mTerminalIdItem, mTimeoutNumberItem, mOperationTimeoutNumberItem);
    }

    @Override
    protected boolean onSave() {
        // The base checks run first; if they fail, nothing is stored.
        if (!super.onSave()) {
            return false;
        }
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            // Without a company the id is dropped, but the timeouts below are still saved.
            company.setEMoneyTerminalId(mTerminalIdItem.getValue());
        }
        NetworkPinPadSettings.save(this, "EMONEY");
        return true;
    }
}
