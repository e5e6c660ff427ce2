/*
 * Reads the printer passed in mUserData into the name field and the enabled and default switches.
 * onSave writes the values back: name and enabled go on the printer and are saved, then the
 * default choice is handed to Printer.updateDefaultPrinter.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.R;

/**
 * A system (Android print service) printer's settings: its name, whether it is used, and
 * whether it is the default receipt printer. Saved with Apply.
 */
public class SystemPrinterSettingsFragment extends BaseDeviceSettingsSubPage {

    private Printer mPrinter;
    private EditText mNameEditText;
    private CompoundButton mEnabledSwitch;
    private CompoundButton mDefaultSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_system_printer, container, false);
        mNameEditText = view.findViewById(R.id.printer_name_edit_text);
        mEnabledSwitch = view.findViewById(R.id.printer_enabled_switch);
        mDefaultSwitch = view.findViewById(R.id.printer_default_switch);

        // When mUserData is not a Printer, the controls keep their layout defaults and onSave
        // fails.
        if (mUserData instanceof Printer) {
            mPrinter = (Printer) mUserData;
            mNameEditText.setText(mPrinter.getName());
            mEnabledSwitch.setChecked(mPrinter.isEnabled());
            // isDefaultPrinter gives a Boolean, and null counts as not default.
            mDefaultSwitch.setChecked(Boolean.TRUE.equals(mPrinter.isDefaultPrinter()));
        }
        return view;
    }

    @Override
    protected boolean onSave() {
        if (mPrinter == null) {
            return false;
        }
        String name = mNameEditText.getText().toString().trim();
        // A blank or whitespace-only name is stored as null.
        mPrinter.setName(TextUtils.isEmpty(name) ? null : name);
        mPrinter.setEnabled(mEnabledSwitch.isChecked());
        mPrinter.saveDeviceProperties();
        // Called with the switch state whether it is on or off, so turning it off is passed on
        // too.
        Printer.updateDefaultPrinter(mDefaultSwitch.isChecked(), mPrinter);
        return true;
    }
}
