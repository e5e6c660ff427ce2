/*
 * Settings page that starts and stops the customer display server and edits the settings that
 * server pushes to its clients. A button toggles the singleton CustomerDisplayServer. The start
 * and stop broadcasts call invalidateView, which redraws the button, the status and every form
 * item from DBCustomerDisplay. When a form item changes while the page is resumed, the new value
 * is written to DBCustomerDisplay and connected clients are told the settings changed.
 * onCreateView binds every field before its closing invalidateView call, since that method
 * dereferences them all.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

public class CustomerDisplaySettingsFragment extends BaseDeviceSettingsSubPage {

    private TextViewFormItem mServerIpAddressItem;

    private Button mControlServerButton;
    private TextViewFormItem mServerStatusItem;

    private NumberInputFormItem mLoyaltyDurationItem;
    private OptionFormItem mFontScaleItem;
    private SwitchFormItem mShowPrintReceiptButtonItem;
    private SwitchFormItem mShowLoyaltyPointsBalanceItem;

    /**
     * Registers or unregisters both receivers with the same flag the base class gets, so the
     * server broadcasts redraw the page only while observation is on.
     */
    @Override
    protected void observeBroadcasts(boolean startObservation) {
        super.observeBroadcasts(startObservation);

        BroadcastManager.observeBroadcast(startObservation, "CUSTOMER_DISPLAY_SERVER_DID_START", mCustomerDisplayServerDidStartReceiver);
        BroadcastManager.observeBroadcast(startObservation, "CUSTOMER_DISPLAY_SERVER_DID_STOP", mCustomerDisplayServerDidStopReceiver);
    }

    private BroadcastReceiver mCustomerDisplayServerDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mCustomerDisplayServerDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Branches on the server's current state. Stopping also shuts the external display and records
     * a manual stop. Starting sets the manual-start flag and clears the manual-stop flag before
     * the server starts, then enables the external display. The button text is not changed here;
     * it follows the next invalidateView, such as one triggered by a start or stop broadcast.
     */
    private View.OnClickListener onControlServerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CustomerDisplayServer.getInstance().isRunning()) {
                CustomerDisplayServer.getInstance().stop();

                DeviceManager.stopExternalDisplay(true);

                CustomerDisplayServer.setStoppedManually(true);
            } else {
                CustomerDisplayServer.setStartedManually(true);
                CustomerDisplayServer.setStoppedManually(false);

                CustomerDisplayServer.getInstance().start();

                DeviceManager.setExternalDisplayEnabled(true);
            }
        }
    };

    @Override
    public boolean isDoneButtonVisible() {
        return false;
    }

    /**
     * Reads every value fresh on each call, so it can run from onCreateView and from either
     * broadcast receiver.
     */
    @Override
    protected void invalidateView() {
        boolean isServerRunning = CustomerDisplayServer.getInstance().isRunning();

        int buttonTitle = isServerRunning ? R.string.customer_display_stop_server : R.string.customer_display_start_server;
        int statusTitle = isServerRunning ? R.string.customer_display_server_running : R.string.customer_display_server_stopped;

        mControlServerButton.setText(buttonTitle);
        mServerStatusItem.setValue(LocalizationManager.getString(statusTitle));

        // The duration is stored in milliseconds and edited in seconds: a stored 5000 shows as 5,
        // and onFormItemValueChanged multiplies back by 1000.
        mLoyaltyDurationItem.setValue(DBCustomerDisplay.getLoyaltyDuration() / 1000);
        // The font scale is persisted by id and mapped back to a FontScale option for the
        // OptionFormItem to select.
        mFontScaleItem.setValue(ICAppearanceManager.FontScale.fromId(DBCustomerDisplay.getFontScaleId()));
        mShowPrintReceiptButtonItem.setValue(DBCustomerDisplay.getPrintReceiptButtonEnabled());

        mShowLoyaltyPointsBalanceItem.setValue(DBCustomerDisplay.shouldShowLoyaltyPointsBalance());

        // The balance switch still gets its stored value but stays hidden unless the loyalty
        // program is built in.
        boolean isLoyaltyAvailable = DBLoyaltyProgram.isBuiltIn();
        mShowLoyaltyPointsBalanceItem.setHidden(!isLoyaltyAvailable);

        super.invalidateView();
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_settings, container, false);

        mServerIpAddressItem = view.findViewById(R.id.server_ip_address);

        mControlServerButton = view.findViewById(R.id.control_server_button);
        mServerStatusItem = view.findViewById(R.id.server_status);
        mLoyaltyDurationItem = view.findViewById(R.id.loyalty_duration);
        mFontScaleItem = view.findViewById(R.id.font_scale);
        mShowPrintReceiptButtonItem = view.findViewById(R.id.show_print_receipt_button);
        mShowLoyaltyPointsBalanceItem = view.findViewById(R.id.show_loyalty_points_balance);

        // The address is read once at creation; invalidateView does not refresh it.
        mServerIpAddressItem.setValue(NetworkHelper.getIPAddress(true));

        mControlServerButton.setOnClickListener(onControlServerButtonClickListener);

        mLoyaltyDurationItem.setFragmentManager(getFragmentManager());
        // Options are set here, ahead of the invalidateView call that selects the stored font
        // scale.
        mFontScaleItem.setOptionsModels(ICAppearanceManager.FontScale.getAllAvailable());

        invalidateView();

        return view;
    }

    /**
     * Items are compared by reference, so at most one branch runs. Each branch persists one
     * setting and then calls notifyClientsSettingsDidChange, so connected clients are notified
     * after every single change.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        if (!this.isResumed()) {
            // We should process changes only if this page is open.
            return;
        }

        super.onFormItemValueChanged(item, newValue);

        if (item == mLoyaltyDurationItem) {
            // Entering 7 seconds stores 7000, which invalidateView shows again as 7.
            DBCustomerDisplay.setLoyaltyDuration(((Number)newValue).intValue() * 1000);
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }

        if (item == mFontScaleItem) {
            DBCustomerDisplay.setFontScaleId(((ICAppearanceManager.FontScale)newValue).getId());
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }

        if (item == mShowPrintReceiptButtonItem) {
            DBCustomerDisplay.setPrintReceiptButtonEnabled((boolean)newValue);
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }

        if (item == mShowLoyaltyPointsBalanceItem) {
            DBCustomerDisplay.setShowLoyaltyPointsBalance((boolean)newValue);
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }
    }
}
