/*
 * Shows a status form for a cash machine's bill acceptor, bill dispenser and coin dispenser, and
 * forwards three machine commands from its buttons to the fragment's listener. init and
 * displayConfiguration can be called before or after the view exists: each stores its argument and
 * touches the views only once they are bound, and onCreateView then replays whatever was stored.
 * init hides the dispenser rows and two of the buttons for Cashless devices. Values go through
 * type-specific helpers: a Boolean becomes Yes or No, a Double becomes currency, a String is shown
 * as is, and null becomes empty text.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CashMachineConfigurationFragment extends FormFragment {

    /**
     * Device from the last init call, null until then; onCreateView uses it to apply the
     * device-type visibility once the views exist.
     */
    private DBKioskDevice mDevice;
    /**
     * Configuration from the last displayConfiguration call, which may be null; onCreateView
     * replays it into freshly bound fields.
     */
    private BillsMachine.MachineConfiguration mConfiguration;

    private TextViewFormItem mBillAcceptorConnected;
    private TextViewFormItem mBillAcceptorCashBoxAttached;
    private TextViewFormItem mBillAcceptorDeviceFailure;
    private TextViewFormItem mBillAcceptorDeviceJammed;
    private TextViewFormItem mBillAcceptorEnableAcceptance;
    private TextViewFormItem mBillAcceptorCashBoxFull;
    private TextViewFormItem mBillAcceptorCashBoxTotal;
    private TextViewFormItem mBillAcceptorSerialNumber;

    private TextViewFormItem mBillDispenserConnected;
    private TextViewFormItem mBillDispenserIsSensorAlarm;
    private TextViewFormItem mBillDispenserIsInconsistencyDetected;
    private TextViewFormItem mBillDispenserIsCassetteNotReady;
    private TextViewFormItem mBillDispenserIsPaperJam;
    private TextViewFormItem mBillDispenserIsDeviceNotReady;
    private TextViewFormItem mBillDispenserCassette1Empty;
    private TextViewFormItem mBillDispenserCassette2Empty;

    private TextViewFormItem mCoinDispenserConnected;
    private TextViewFormItem mCoinDispenserLowCoinStatus;
    private TextViewFormItem mCoinDispenserMachineError;
    private TextViewFormItem mCoinDispenserSensorActiveStatus;

    /**
     * Each button maps to one MachineCommand; only the clear-cash-box button stays visible for
     * Cashless devices.
     */
    private Button mUpdateLowBinStatusButton;
    private Button mResetMachineStatusButton;
    private Button mClearCashBoxTotalButton;

    public CashMachineConfigurationFragment() {
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment machinery attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_cash_machine_configuration, container, false);

        // These casts require the layout to declare each id as a TextViewFormItem; any other view
        // type throws ClassCastException here.
        mBillAcceptorConnected = (TextViewFormItem) view.findViewById(R.id.billAcceptorConnected);
        mBillAcceptorCashBoxAttached = (TextViewFormItem) view.findViewById(R.id.billAcceptorCashBoxAttached);
        mBillAcceptorDeviceFailure = (TextViewFormItem) view.findViewById(R.id.billAcceptorDeviceFailure);
        mBillAcceptorDeviceJammed = (TextViewFormItem) view.findViewById(R.id.billAcceptorDeviceJammed);
        mBillAcceptorEnableAcceptance = (TextViewFormItem) view.findViewById(R.id.billAcceptorEnableAcceptance);
        mBillAcceptorCashBoxFull = (TextViewFormItem) view.findViewById(R.id.billAcceptorCashBoxFull);
        mBillAcceptorCashBoxTotal = (TextViewFormItem) view.findViewById(R.id.billAcceptorCashBoxTotal);
        mBillAcceptorSerialNumber = (TextViewFormItem) view.findViewById(R.id.billAcceptorSerialNumber);

        mBillDispenserConnected = (TextViewFormItem) view.findViewById(R.id.billDispenserConnected);
        mBillDispenserIsSensorAlarm = (TextViewFormItem) view.findViewById(R.id.billDispenserIsSensorAlarm);
        mBillDispenserIsInconsistencyDetected = (TextViewFormItem) view.findViewById(R.id.billDispenserIsInconsistencyDetected);
        mBillDispenserIsCassetteNotReady = (TextViewFormItem) view.findViewById(R.id.billDispenserIsCassetteNotReady);
        mBillDispenserIsPaperJam = (TextViewFormItem) view.findViewById(R.id.billDispenserIsPaperJam);
        mBillDispenserIsDeviceNotReady = (TextViewFormItem) view.findViewById(R.id.billDispenserIsDeviceNotReady);
        mBillDispenserCassette1Empty = (TextViewFormItem) view.findViewById(R.id.billDispenserCassette1Empty);
        mBillDispenserCassette2Empty = (TextViewFormItem) view.findViewById(R.id.billDispenserCassette2Empty);

        mCoinDispenserConnected = (TextViewFormItem) view.findViewById(R.id.coinDispenserConnected);
        mCoinDispenserLowCoinStatus = (TextViewFormItem) view.findViewById(R.id.coinDispenserLowCoinStatus);
        mCoinDispenserMachineError = (TextViewFormItem) view.findViewById(R.id.coinDispenserMachineError);
        mCoinDispenserSensorActiveStatus = (TextViewFormItem) view.findViewById(R.id.coinDispenserSensorActiveStatus);

        mUpdateLowBinStatusButton = (Button) view.findViewById(R.id.updateLowBinStatusButton);
        mResetMachineStatusButton = (Button) view.findViewById(R.id.resetMachineStatusButton);
        mClearCashBoxTotalButton = (Button) view.findViewById(R.id.clearCashBoxTotalButton);

        // The handlers only forward a command through triggerDeviceCommand; nothing in this
        // fragment talks to the machine directly.
        mUpdateLowBinStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerDeviceCommand(BillsMachine.MachineCommand.UpdateLowBinStatus);
            }
        });

        mResetMachineStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerDeviceCommand(BillsMachine.MachineCommand.ResetMachineStatus);
            }
        });

        mClearCashBoxTotalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerDeviceCommand(BillsMachine.MachineCommand.ClearCashBoxTotal);
            }
        });

        // Replays state set before the view existed; init needs a non-null device, so it runs only
        // when one was stored, while displayConfiguration accepts null and just stores it again.
        if (mDevice != null) init(mDevice);
        displayConfiguration(mConfiguration);

        return view;
    }

    /**
     * A null check on one view stands in for "views are bound". Without views, the device is only
     * stored. The device must be non-null; onCreateView passes the stored one back in once set.
     */
    public void init(DBKioskDevice device) {
        // Example: a Cashless device gives GONE for all twelve dispenser rows and both buttons
        // below, and any other type gives VISIBLE, so a later init with another device type
        // reverses it.
        if (mBillDispenserConnected != null) {
            int dispensersFieldsVisibility = (device.getDeviceType() == DBKioskDevice.DeviceType.Cashless) ? View.GONE : View.VISIBLE;
            mBillDispenserConnected.setVisibility(dispensersFieldsVisibility);
            mBillDispenserIsSensorAlarm.setVisibility(dispensersFieldsVisibility);
            mBillDispenserIsInconsistencyDetected.setVisibility(dispensersFieldsVisibility);
            mBillDispenserIsCassetteNotReady.setVisibility(dispensersFieldsVisibility);
            mBillDispenserIsPaperJam.setVisibility(dispensersFieldsVisibility);
            mBillDispenserIsDeviceNotReady.setVisibility(dispensersFieldsVisibility);
            mBillDispenserCassette1Empty.setVisibility(dispensersFieldsVisibility);
            mBillDispenserCassette2Empty.setVisibility(dispensersFieldsVisibility);

            mCoinDispenserConnected.setVisibility(dispensersFieldsVisibility);
            mCoinDispenserLowCoinStatus.setVisibility(dispensersFieldsVisibility);
            mCoinDispenserMachineError.setVisibility(dispensersFieldsVisibility);
            mCoinDispenserSensorActiveStatus.setVisibility(dispensersFieldsVisibility);

            // The clear-cash-box button is left alone here, so it stays visible for every device
            // type.
            mUpdateLowBinStatusButton.setVisibility(dispensersFieldsVisibility);
            mResetMachineStatusButton.setVisibility(dispensersFieldsVisibility);
        }
        // Stored whether or not views were bound, so onCreateView can apply it later.
        mDevice = device;
    }

    /**
     * Fields are written only when views are bound and the configuration is non-null, so a null
     * configuration leaves the values already shown in place; it is still stored, and the latest
     * value is what onCreateView replays.
     */
    public void displayConfiguration(BillsMachine.MachineConfiguration configuration) {
        if (mBillAcceptorConnected != null && configuration != null) {
            // The overload used for each call follows the static type of the configuration field,
            // and a null field value shows as empty text.
            displayConfigurationValue(mBillAcceptorConnected, configuration.billAcceptorConnected);
            displayConfigurationValue(mBillAcceptorCashBoxAttached, configuration.billAcceptorCashBoxAttached);
            displayConfigurationValue(mBillAcceptorDeviceFailure, configuration.billAcceptorDeviceFailure);
            displayConfigurationValue(mBillAcceptorDeviceJammed, configuration.billAcceptorDeviceJammed);
            displayConfigurationValue(mBillAcceptorEnableAcceptance, configuration.billAcceptorEnableAcceptance);
            displayConfigurationValue(mBillAcceptorCashBoxFull, configuration.billAcceptorCashBoxFull);
            displayConfigurationValue(mBillAcceptorCashBoxTotal, configuration.billAcceptorCashBoxTotal);
            displayConfigurationValue(mBillAcceptorSerialNumber, configuration.billAcceptorSerialNumber);

            displayConfigurationValue(mBillDispenserConnected, configuration.billDispenserConnected);
            displayConfigurationValue(mBillDispenserIsSensorAlarm, configuration.billDispenserIsSensorAlarm);
            displayConfigurationValue(mBillDispenserIsInconsistencyDetected, configuration.billDispenserIsInconsistencyDetected);
            displayConfigurationValue(mBillDispenserIsCassetteNotReady, configuration.billDispenserIsCassetteNotReady);
            displayConfigurationValue(mBillDispenserIsPaperJam, configuration.billDispenserIsPaperJam);
            displayConfigurationValue(mBillDispenserIsDeviceNotReady, configuration.billDispenserIsDeviceNotReady);
            displayConfigurationValue(mBillDispenserCassette1Empty, configuration.billDispenserCassette1Empty);
            displayConfigurationValue(mBillDispenserCassette2Empty, configuration.billDispenserCassette2Empty);

            displayConfigurationValue(mCoinDispenserConnected, configuration.coinDispenserConnected);
            displayConfigurationValue(mCoinDispenserLowCoinStatus, configuration.coinDispenserLowCoinStatus);
            displayConfigurationValue(mCoinDispenserMachineError, configuration.coinDispenserMachineError);
            displayConfigurationValue(mCoinDispenserSensorActiveStatus, configuration.coinDispenserSensorActiveStatus);
        }

        mConfiguration = configuration;
    }

    /**
     * A boxed Boolean lets a missing reading appear blank instead of as No: true gives "Yes",
     * false gives "No", null gives "".
     */
    private void displayConfigurationValue(TextViewFormItem field, Boolean value) {
        if (value != null) {
            field.setValue(value ? "Yes" : "No");
        } else {
            field.setValue("");
        }
    }

    /**
     * Null becomes empty text, which also clears any value the field showed before.
     */
    private void displayConfigurationValue(TextViewFormItem field, String value) {
        field.setValue(value == null ? "" : value);
    }

    /**
     * Non-null amounts go through Money.formatCurrency; null gives empty text rather than a zero
     * amount.
     */
    private void displayConfigurationValue(TextViewFormItem field, Double value) {
        if (value != null) {
            field.setValue(Money.formatCurrency(value));
        } else {
            field.setValue("");
        }
    }

    /**
     * Contract for this fragment's listener; triggerDeviceCommand casts getListener() to this
     * type, and the popup fragment registers itself as an implementation.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTriggerCommand(BillsMachine.MachineCommand command);
    }

    /**
     * With no listener the command is dropped silently; a listener that does not implement
     * EventListener throws ClassCastException at the cast.
     */
    private void triggerDeviceCommand(BillsMachine.MachineCommand command) {
        if (getListener() != null) {
            ((EventListener) getListener()).onTriggerCommand(command);
        }
    }
}
